/*
 * Cancel button of the new-status name dialog; it only dismisses the dialog, and the status list
 * stays unchanged.
 */
package unnamed;

import android.content.DialogInterface;

public class CancelAddListener implements DialogInterface.OnClickListener {
	public final AddStatusListener addListener;
	
	public CancelAddListener(AddStatusListener addListener) {
		this.addListener = addListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
