/*
 * Checks that a saved ContactInfo can be deleted only by the user who owns it, and that it can be
 * found by number until then. Entries are saved with an owner, and the current user comes from
 * Profile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welsanor.frsiplibrary.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves a contact with a fixed name and type, so only the id, number and owner differ between
     * entries. The test stops here if the save fails.
     */
    private ContactInfo entry(String id, String number, String owner) {
        ContactInfo contact = new ContactInfo(context);
        contact.id = id;
        contact.setFirstName("Ann");
        contact.phoneNumber = number;
        contact.owner = owner;
        contact.recordType = "User";
        assertTrue(contact.save());
        return contact;
    }

    @Test
    public void onlyTheUsersOwnEntryIsDeletedFromThePhonebook() {
        Profile.setUsername(context, "alice");
        ContactInfo own = entry("41", "5551001", "alice");
        ContactInfo other = entry("42", "5551002", "bob");

        // An entry counts as deletable only when its owner matches the username in Profile.
        assertTrue(own.isDeletable());
        assertFalse(other.isDeletable());

        assertTrue(own.delete());
        assertNull(new ContactInfo(context).findByNumber("5551001"));
        // Deleting one entry leaves the other, which is still found by its own number.
        assertEquals("42", new ContactInfo(context).findByNumber("5551002").id);
        // deleted once, there is nothing left to delete
        assertFalse(own.delete());
    }
}
