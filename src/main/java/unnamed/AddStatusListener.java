/*
 * Opens the dialog that asks for a new status name. It does nothing until StatusFragment.statuses
 * exists, clears nameError, and creates a fresh single-line EditText. Its confirm and cancel
 * buttons go to listeners that read nameInput and nameError back from this object.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import welsanor.com.root.R;

public class AddStatusListener implements View.OnClickListener{  
	public boolean nameError;
	public EditText nameInput;
	public final StatusFragment fragment; 

	public AddStatusListener(StatusFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (StatusFragment.statuses == null) {
			return ;
		}
		nameError = false;
		// A new EditText each time means a retry starts with an empty field.
		nameInput = new EditText(fragment.getActivity(), null);
		nameInput.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setTitle(fragment.getString(R.string.enter_new_status_name));
		builder.setPositiveButton(fragment.getString(R.string.next), new AddStatusDialogListener(this));
		builder.setNegativeButton( fragment.getString(R.string.cancel), new CancelAddListener(this));
		builder.setView(nameInput);
		builder.show();
	}
}
