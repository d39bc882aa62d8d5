/*
 * Checks the validation of ContactEditorFragment as hosted in RemoteContactEditorActivity for a
 * new contact: empty, complete and bad-email forms.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.welsanor.frsipmobile.contacts.editor.RemoteContactEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welsanor.com.root.R;

@RunWith(RobolectricTestRunner.class)
public class ContactEditorFragmentTest {

    @Test
    public void aContactNeedsANameAndANumberAndAValidAddress() {
        // The edit mode is static and must be set before the activity is built, because the
        // fragment is created during setup.
        ContactInfo.editMode = "new";
        RemoteContactEditorActivity activity = Robolectric.buildActivity(RemoteContactEditorActivity.class).setup().get();
        ContactEditorFragment editor = (ContactEditorFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.remoteContactEditorContainer);

        assertFalse(editor.readAndValidateFields());

        ((EditText) editor.rootView.findViewById(R.id.firstNameField)).setText("Ann");
        ((EditText) editor.rootView.findViewById(R.id.phoneNumberField)).setText("5551001");
        // A first name and a phone number are enough, so the email field may be left empty.
        assertTrue(editor.readAndValidateFields());

        ((EditText) editor.rootView.findViewById(R.id.emailField)).setText("not-an-address");
        // A non-empty email has to look like an address, or the whole form fails.
        assertFalse(editor.readAndValidateFields());
    }
}
