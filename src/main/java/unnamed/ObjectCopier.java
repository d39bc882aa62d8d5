package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers for copying objects and looking up string mappings.
 */
public final class ObjectCopier {

    /**
     * Creates a deep copy of the given object. <br />
     * The given object must implement the Serializable class or the method will return null.
     *
     * @param object
     *            Object which will be copied
     * @return null if the copy operation went wrong, deep copy of the object otherwise
     */
    public static Object deepCopy(Object object) {

        // a null input gives a null copy
        if (object == null) {
            return null;
        }

        ObjectOutputStream objectOutputStream = null;
        ObjectInputStream objectInputStream = null;

        // The inner try closes streams on any failure and rethrows. The outer try turns
        // IOException and ClassNotFoundException into null. Runtime exceptions and errors
        // propagate.
        try {
            Object copy;
            try {
                // Write the object out to a byte array.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                // A non-serializable object throws NotSerializableException, an IOException, so
                // the method returns null.
                objectOutputStream.writeObject(object);
                // Flush before toByteArray so buffered data reaches the byte array.
                objectOutputStream.flush();

                // Make an input stream from the byte array and read
                // a copy of the object back in.
                objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
                copy = objectInputStream.readObject();
            } catch (Throwable e) {
                // Close what was opened, then pass the failure on
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                throw e;
            }
            // A failure while closing here is also caught by the outer try and yields null.
            objectOutputStream.close();
            objectInputStream.close();
            return copy;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }

    }


    /**
     * Utility method to look for a similar string in a set of strings.
     *
     * @param reference
     *          a reference string
     * @param from
     *          set of strings to be compared with reference string
     * @param to
     *          corresponding set of strings to be returned if we find an match
     * @return
     *          corresponding element in to where from is "equal" to reference,
     *          or null if no match can be found.
     */
    public static String lookupMapping(final String reference, final String[] from, final String[] to) {
        // Both arrays must be non-null. reference may be null, and then it matches a null entry in
        // from.
        Preconditions.checkNotNull(from);
        Preconditions.checkNotNull(to);
        // as long as we can iterate both lists, loop.
        int max = Math.min(from.length, to.length);
        for (int i = 0; i < max; i++) {
            String match = from[i];
            if ((reference == null && match == null)
                    || (reference != null && reference.equals(match))) {
                // we have a match
                return to[i];
            }
        }

        return null;
    }
}
