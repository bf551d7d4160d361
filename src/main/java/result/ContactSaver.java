/*
 * Builds an insert-contact intent from parsed contact fields and starts it from the held activity.
 * Single values are put directly, while phones and emails go through putEntries. putEntries pairs
 * each value with a slot key and a type that toType maps from its free-text type word.
 */
package result;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Intents.Insert;

import java.util.Locale;

/**
 * Opens the system's insert-contact screen filled with a scanned contact: the first name, up to
 * three phones and three emails with their types, the first address, company, job title, note and
 * IM handle.
 */
public final class ContactSaver {

    /**
     * Three slots per kind, so entries past the third are dropped. Each type-key array is read at
     * the same index as its value keys.
     */
    private static final String[] PHONE_KEYS = {Insert.PHONE, Insert.SECONDARY_PHONE, Insert.TERTIARY_PHONE};
    private static final String[] PHONE_TYPE_KEYS = {Insert.PHONE_TYPE, Insert.SECONDARY_PHONE_TYPE, Insert.TERTIARY_PHONE_TYPE};
    private static final String[] EMAIL_KEYS = {Insert.EMAIL, Insert.SECONDARY_EMAIL, Insert.TERTIARY_EMAIL};
    private static final String[] EMAIL_TYPE_KEYS = {Insert.EMAIL_TYPE, Insert.SECONDARY_EMAIL_TYPE, Insert.TERTIARY_EMAIL_TYPE};
    // Words of the vCard/MECARD types and the contact types they stand for, first match wins.
    private static final String[] PHONE_WORDS = {"FAX", "CELL", "MOBILE", "PAGER", "WORK", "HOME", "MAIN"};
    /**
     * Parallel to PHONE_WORDS index for index. FAX is checked before WORK, so "WORK;FAX" maps to
     * TYPE_FAX_WORK rather than TYPE_WORK.
     */
    private static final int[] PHONE_TYPES = {Phone.TYPE_FAX_WORK, Phone.TYPE_MOBILE, Phone.TYPE_MOBILE,
            Phone.TYPE_PAGER, Phone.TYPE_WORK, Phone.TYPE_HOME, Phone.TYPE_MAIN};
    private static final String[] EMAIL_WORDS = {"HOME", "WORK", "CELL", "MOBILE"};
    private static final int[] EMAIL_TYPES = {Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_MOBILE, Email.TYPE_MOBILE};
    private static final String[] POSTAL_WORDS = {"HOME", "WORK"};
    private static final int[] POSTAL_TYPES = {StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK};

    private final Activity activity;

    public ContactSaver(Activity activity) {
        this.activity = activity;
    }

    public void addContact(String[] names, String[] nicknames, String pronunciation, String[] phoneNumbers,
                           String[] phoneTypes, String[] emails, String[] emailTypes, String note,
                           String instantMessenger, String[] addresses, String[] addressTypes, String org,
                           String title, String[] urls, String birthday, String[] geo) {
        Intent intent = new Intent(Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(Insert.NAME, first(names));
        intent.putExtra(Insert.PHONETIC_NAME, pronunciation);
        putEntries(intent, phoneNumbers, phoneTypes, PHONE_KEYS, PHONE_TYPE_KEYS, PHONE_WORDS, PHONE_TYPES, Phone.TYPE_OTHER);
        putEntries(intent, emails, emailTypes, EMAIL_KEYS, EMAIL_TYPE_KEYS, EMAIL_WORDS, EMAIL_TYPES, Email.TYPE_OTHER);
        // Only the first address is used, and its type only when the first type is non-null. A
        // null or empty address array leaves both postal extras unset.
        String address = first(addresses);
        if (address != null) {
            intent.putExtra(Insert.POSTAL, address);
            String type = first(addressTypes);
            if (type != null)
                intent.putExtra(Insert.POSTAL_TYPE, toType(type, POSTAL_WORDS, POSTAL_TYPES, StructuredPostal.TYPE_OTHER));
        }
        intent.putExtra(Insert.COMPANY, org);
        intent.putExtra(Insert.JOB_TITLE, title);
        intent.putExtra(Insert.NOTES, note);
        intent.putExtra(Insert.IM_HANDLE, instantMessenger);
        activity.startActivity(intent);
    }

    private static void putEntries(Intent intent, String[] values, String[] types, String[] keys, String[] typeKeys,
                                   String[] words, int[] typeValues, int other) {
        // Stops at whichever runs out first, the values or the three keys: five phones give three
        // extras. A null value array puts nothing.
        for (int i = 0; values != null && i < values.length && i < keys.length; i++) {
            intent.putExtra(keys[i], values[i]);
            // A missing or null type for this index leaves only the type extra unset; the value is
            // still put.
            if (types != null && i < types.length && types[i] != null)
                intent.putExtra(typeKeys[i], toType(types[i], words, typeValues, other));
        }
    }

    private static int toType(String type, String[] words, int[] typeValues, int other) {
        // The root locale keeps the upper-casing independent of the device language. Matching is
        // by substring: "x-home" becomes "X-HOME" and maps to HOME, and with no match the given
        // other type is returned.
        String upper = type.toUpperCase(Locale.ROOT);
        for (int i = 0; i < words.length; i++) {
            if (upper.contains(words[i]))
                return typeValues[i];
        }
        return other;
    }

    private static String first(String[] values) {
        // Returns null for a null or empty array, so callers test a single value instead of
        // checking the array.
        return values == null || values.length == 0 ? null : values[0];
    }
}
