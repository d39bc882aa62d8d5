/*
 * Activate button of the unviewable-status alert. It marks the chosen status active and every
 * other entry in StatusFragment.statuses inactive, matching by name. It then calls
 * StatusStepsFragment.useStatus with the fragment's activity and dismisses the alert.
 */
package unnamed;

import android.content.DialogInterface;

public class DetailActivateListener implements DialogInterface.OnClickListener {
	public final StatusDetailClickListener detailListener;
	
	public DetailActivateListener(StatusDetailClickListener detailListener) {
		this.detailListener = detailListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		for (int i = 0 ;i<StatusFragment.statuses.size();i++) {
			// Entries are matched by name, so every entry sharing the chosen name becomes active.
			if (StatusFragment.statuses .get(i).name.equals(detailListener.status.name))
				StatusFragment.statuses.get(i).active = "yes";
			else
				StatusFragment.statuses.get(i).active= "no";

		}
		detailListener.status.active  = "yes";        						        						
		StatusStepsFragment.useStatus(detailListener.adapter.fragment.getActivity());
		dialog.dismiss();
	}
}
