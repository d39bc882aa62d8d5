/*
 * OK button of the invalid-name alert. It dismisses the alert and clicks the fragment's add button
 * in code, which reopens the name dialog with nameError cleared.
 */
package unnamed;

import android.content.DialogInterface;

public class RetryAddListener implements DialogInterface.OnClickListener {
	public final AddStatusDialogListener dialogListener;

	public RetryAddListener(AddStatusDialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		dialogListener.addListener.fragment.addButton.performClick();
	}
}
