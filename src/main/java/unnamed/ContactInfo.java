/*
 * Bridges a flat, mutable entry object and the Room-backed Contact in the signed-in profile's
 * database. Writes go from entry to Contact through toContact, then prepare, then an insert or
 * update. Reads go through the DAO's number or IM-user queries and come back through fromContact.
 * Each call fetches the DAO for the profile key current at that moment. The static fields hold the
 * legacy editor's state and are shared by every instance.
 */
package unnamed;

import android.content.Context;

import com.welsanor.contacts.refactor.data.source.local.ContactDao;
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase;
import com.welsanor.frsiplibrary.profile.Profile;

/**
 * A phonebook entry as the call screens and the legacy contact editor use it: its fields, and its
 * reading and writing in the signed-in profile's contacts store (the same store as the contact
 * screens).
 */
public class ContactInfo {
    /** Mode of the legacy contact editor: "new", "edit" or "" (closed). */
    public static String editMode = "";
    /** Number the legacy editor fills in for a new contact; emptied once used. */
    public static String pendingNumber = "";
    /** The entry the legacy editor edits or deletes; null when none is open. */
    public static ContactInfo selectedContact;
    /** False while the legacy editor holds changes that are not saved. */
    public static boolean noUnsavedChanges = true;

    /**
     * Keeps the application context, so an entry held in the static selectedContact does not hold
     * on to an activity.
     */
    private final Context context;
    private String firstName = "";
    private String lastName = "";
    public String id = "";
    public String firstNamePronunciation = "";
    public String lastNamePronunciation = "";
    public String otherName = "";
    public String department = "";
    public String company = "";
    public String nameTitle = "";
    public String jobTitle = "";
    public String phoneNumber = "";
    public String mobileNumber = "";
    public String smsNumber = "";
    public String otherNumber = "";
    public String fax = "";
    public String email = "";
    public String location = "";
    public String owner = "";
    public String recordType = "";
    public String photoUrl = "";
    /** Same picture as photoUrl, as the call lists name it. */
    public String avatarUrl = "";
    /** The name shown for the entry. */
    public String name = "";

    public ContactInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        // null becomes "", so getFirstName, and likewise getLastName, never returns null.
        this.firstName = firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName == null ? "" : lastName;
    }

    /** Stores the entry as a new contact; false when it could not be stored. */
    public boolean save() {
        // Any exception from building the contact, from prepare or from the insert is logged and
        // turns into false, so none reaches the caller.
        try {
            // A fresh Contact gets only this entry's fields. prepare runs on the filled contact
            // before the insert, so it works on these values.
            Contact contact = toContact(new Contact());
            contact.prepare(context);
            dao(context).insert(contact);
            return true;
        } catch (Exception e) {
            Logger.error(e, "Contact %s not saved", id);
            return false;
        }
    }

    /** Writes the entry over the stored contact of its id; false when there is none. */
    public boolean update() {
        try {
            // Starting from the stored row means fields this class does not carry, such as group,
            // favourite flag and sort keys, keep their stored values; only what toContact writes
            // is replaced.
            Contact stored = dao(context).getById(id);
            if (stored == null) {
                return false;
            }
            Contact contact = toContact(stored);
            contact.prepare(context);
            dao(context).update(contact);
            return true;
        } catch (Exception e) {
            Logger.error(e, "Contact %s not updated", id);
            return false;
        }
    }

    /** Removes the stored contact of its id; false when there is none. */
    public boolean delete() {
        try {
            Contact stored = dao(context).getById(id);
            if (stored == null) {
                return false;
            }
            // The row read from the store is deleted rather than one built from this entry, so the
            // DAO receives the full stored entity.
            dao(context).delete(stored);
            return true;
        } catch (Exception e) {
            Logger.error(e, "Contact %s not deleted", id);
            return false;
        }
    }

    /** Only the user's own entries can be deleted: those without an owner or owned by the user. */
    public boolean isDeletable() {
        // A null or empty owner counts as the user's own. Otherwise owner must equal the profile's
        // username exactly, case included.
        return owner == null || owner.isEmpty() || owner.equals(Profile.getUsername(context));
    }

    /** The entry whose number (or IM user) is the user part of a call's address; null if none. */
    public ContactInfo lookupByAddress(String username) {
        // Delegates straight to findByNumber with no parsing, so callers must pass the user part
        // already split from the address.
        return findByNumber(username);
    }

    /** The entry having this number; null if none. */
    public ContactInfo findByNumber(String number) {
        // Null or empty input returns null before any query.
        if (number == null || number.isEmpty()) {
            return null;
        }
        // Numbers are tried first, then the IM user: for "1001", a contact with that phone number
        // wins over one whose IM user is 1001.
        Contact contact = dao(context).getByNumber(number);
        if (contact == null) {
            contact = dao(context).getByImUser(number);
        }
        return contact == null ? null : fromContact(context, contact);
    }

    /** The entry of this IM user, or having it as a number; null if none. */
    public ContactInfo findByUsername(String username) {
        if (username == null || username.isEmpty()) {
            return null;
        }
        // This is the reverse order of findByNumber: the IM user is tried first, and only on a
        // miss does findByNumber look for a matching number.
        Contact contact = dao(context).getByImUser(username);
        return contact == null ? findByNumber(username) : fromContact(context, contact);
    }

    /** The name of the entry having this extension or number; "" when there is none. */
    public String getDisplayName(String extension) {
        ContactInfo found = findByNumber(extension);
        // name is the stored contact's display name, set in fromContact.
        return found == null ? "" : found.name;
    }

    /** Whether the phonebook has an entry for this user or number. */
    public static boolean existsInDirectory(Context context, String username) {
        // Builds a throwaway entry only to reach the DAO; the result is true for any match by IM
        // user or number.
        return new ContactInfo(context).findByUsername(username) != null;
    }

    /**
     * Writes only the fields this class holds onto the given contact and returns that same object,
     * which lets update keep the rest of the stored row.
     */
    private Contact toContact(Contact contact) {
        contact.setContactId(id);
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setFirstNamePronunciation(firstNamePronunciation);
        contact.setLastNamePronunciation(lastNamePronunciation);
        contact.setOtherName(otherName);
        contact.setDepartment(department);
        contact.setCompany(company);
        contact.setNameTitle(nameTitle);
        contact.setJobTitle(jobTitle);
        contact.setPhoneNumber(phoneNumber);
        contact.setMobileNumber(mobileNumber);
        contact.setSmsNumber(smsNumber);
        contact.setOtherNumber(otherNumber);
        contact.setFax(fax);
        contact.setEmail(email);
        contact.setLocation(location);
        contact.setRecordOwner(owner);
        contact.setRecordType(recordType);
        // photoUrl wins, and avatarUrl is used only when photoUrl is empty: photoUrl "" with
        // avatarUrl "p.jpg" stores "p.jpg".
        contact.setPhotoUrl(photoUrl.isEmpty() ? avatarUrl : photoUrl);
        return contact;
    }

    private static ContactInfo fromContact(Context context, Contact contact) {
        ContactInfo info = new ContactInfo(context);
        info.id = contact.getContactId();
        // Names go through the setters, so null names from the store become "". The other fields
        // are taken as they are.
        info.setFirstName(contact.getFirstName());
        info.setLastName(contact.getLastName());
        info.firstNamePronunciation = contact.getFirstNamePronunciation();
        info.lastNamePronunciation = contact.getLastNamePronunciation();
        info.otherName = contact.getOtherName();
        info.department = contact.getDepartment();
        info.company = contact.getCompany();
        info.nameTitle = contact.getNameTitle();
        info.jobTitle = contact.getJobTitle();
        info.phoneNumber = contact.getPhoneNumber();
        info.mobileNumber = contact.getMobileNumber();
        info.smsNumber = contact.getSmsNumber();
        info.otherNumber = contact.getOtherNumber();
        info.fax = contact.getFax();
        info.email = contact.getEmail();
        info.location = contact.getLocation();
        info.owner = contact.getRecordOwner();
        info.recordType = contact.getRecordType();
        info.photoUrl = contact.getPhotoUrl();
        // Both picture fields get the same value, so callers reading either name see the same
        // picture.
        info.avatarUrl = contact.getPhotoUrl();
        info.name = contact.getDisplayName(context);
        return info;
    }

    private static ContactDao dao(Context context) {
        // The DAO is fetched on every call from the database of the profile key current at that
        // time.
        return ContactsDatabase.getInstance(context, Profile.getProfileKey(context)).contactDao();
    }
}
