/*
 * Reacts to the detail button of one status row. A viewable status is loaded into the shared
 * Status fields as an existing status, and the steps screen is opened. Otherwise an alert explains
 * why the status can't be viewed and offers only the actions its flags allow. Each action goes to
 * a Detail listener that reaches back through this object to the status and adapter.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import welsanor.com.root.R;

import org.linphone.FragmentsAvailable;
import org.linphone.RootMainActivity;

public class StatusDetailClickListener implements View.OnClickListener {
	public final StatusFragment.StatusAdapter adapter;
	public final  MyStatus status  ;
	
	public StatusDetailClickListener(StatusFragment.StatusAdapter adapter,
									MyStatus status) {
		super();
		this.adapter = adapter;
		this.status = status;
	}

	@Override
	public void onClick(View convertView) {
		// viewable, active and removable are compared case-insensitively with "yes"; any other
		// value counts as no.
		if (status.viewable .equalsIgnoreCase("yes")){
			Status.isExistingStatus = true;
			Status.isNewStatus  = false;
			Status.currentStatusName = status.name ;     				
			Status.currentStatus = status;
			Status.currentSteps = status.steps ;
			if (((RootMainActivity) adapter.fragment.getActivity()).isTablet())
				((RootMainActivity) adapter.fragment.getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null,false);

			((RootMainActivity) adapter.fragment.getActivity()).switchFragment(FragmentsAvailable.STEPSACTIVITY, null,false);
		}
		else {
			AlertDialog alertDialog = new AlertDialog.Builder(adapter.fragment.getActivity()).create();
			alertDialog.setCancelable(false);
			// The extra hint is appended only for an inactive status, and it mentions deletion
			// only when that status is also removable.
			alertDialog.setMessage(adapter.fragment.getString(R.string.status_unviewable) + (status.active .equalsIgnoreCase("yes")?  
					"" : adapter.fragment.getString(status.removable .equalsIgnoreCase("yes")? R.string.status_unviewable_activate_or_delete : R.string.status_unviewable_activate )));
			// This button reads OK for an active status and Cancel otherwise, because an active
			// status gets no activate button below.
			alertDialog.setButton2(status.active .equalsIgnoreCase("yes") ?  adapter.fragment.getString(R.string.ok) : adapter.fragment.getString(R.string.cancel), new DetailCancelListener(this));
			if (!status.active.equalsIgnoreCase("yes"))
				alertDialog.setButton(adapter.fragment.getString(R.string.activate), new DetailActivateListener(this));
			
			if (status.removable.equalsIgnoreCase("yes"))
				alertDialog.setButton3(adapter.fragment.getString(R.string.delete), new DetailDeleteListener(this));
			alertDialog.show();
		}
	}
}
