/*
 * Delete button of the unviewable-status alert. It calls StatusStepsFragment.removeStatus with the
 * list fragment's activity, then dismisses the alert; no status is passed in.
 */
package unnamed;

import android.content.DialogInterface;

public class DetailDeleteListener implements DialogInterface.OnClickListener {
	public final StatusDetailClickListener detailListener;
	
	public DetailDeleteListener(StatusDetailClickListener detailListener) {
		this.detailListener = detailListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		StatusStepsFragment.removeStatus(detailListener.adapter.fragment.getActivity());
		dialog.dismiss();
	}
}
