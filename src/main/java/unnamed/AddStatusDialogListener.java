/*
 * Handles the confirming button of the new-status name dialog. A blank name sets nameError and
 * shows a non-cancelable alert whose OK button reopens the name dialog. A valid name becomes a
 * fresh MyStatus with an empty step list, which is appended to StatusFragment.statuses and marked
 * in the shared Status fields as new. The steps screen is then opened.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import welsanor.com.root.R;

import java.util.ArrayList;

import org.linphone.FragmentsAvailable;
import org.linphone.RootMainActivity;
import org.linphone.StatusStep;

public class AddStatusDialogListener implements DialogInterface.OnClickListener {
	public final AddStatusListener addListener;   
	public AddStatusDialogListener(AddStatusListener addListener) {
		this.addListener = addListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Trimming makes a name of only spaces count as empty, e.g. "  " trims to length 0.
		if(addListener.nameInput.getText().toString().trim().length()<1) {
			addListener.nameError = true;
			AlertDialog alertDialog = new AlertDialog.Builder(addListener.fragment.getActivity()).create();
			alertDialog.setCancelable(false);
			alertDialog.setMessage(addListener.fragment.getString(R.string.enter_a_valid_status_name));
			alertDialog.setButton(addListener.fragment.getString(R.string.ok), new RetryAddListener(this));
			alertDialog.show();
		}

		// nameError is cleared only when AddStatusListener opens the dialog again, so after an
		// invalid name nothing is added until the user retries.
		if(addListener.nameError) return;
		// currentStatus and newStatus refer to the same object, so the name and step list set
		// below are seen through both.
		Status.currentStatus = Status.newStatus  = new MyStatus();	  
		Status.newStatus .name = addListener.nameInput.getText().toString().trim();
		StatusFragment.statuses.add(Status.currentStatus );
		Status.currentStatusName = addListener.nameInput.getText().toString().trim();
		Status.currentSteps = new ArrayList<StatusStep>();
		Status.newStatus .steps = Status.currentSteps; 
		Status.isNewStatus  = true;
		Status.isExistingStatus = false;
		// On tablets the status manager is switched in first; the steps screen is opened in both
		// cases.
		if (((RootMainActivity) addListener.fragment.getActivity()).isTablet())
			((RootMainActivity) addListener.fragment.getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null,false);
		((RootMainActivity) addListener.fragment.getActivity()).switchFragment(FragmentsAvailable.STEPSACTIVITY, null,false);

	} 
}
