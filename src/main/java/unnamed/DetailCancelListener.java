/*
 * OK or Cancel button of the unviewable-status alert built by StatusDetailClickListener; it only
 * dismisses the alert.
 */
package unnamed;

import android.content.DialogInterface;

public class DetailCancelListener implements DialogInterface.OnClickListener {
	public final StatusDetailClickListener detailListener;
	
	public DetailCancelListener(StatusDetailClickListener detailListener) {
		this.detailListener = detailListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
