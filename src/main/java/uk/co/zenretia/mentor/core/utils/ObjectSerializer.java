/*
 * Java serialization writes the object graph into an in-memory buffer, which is then
 * Base64-encoded; deserialize decodes it and reads it back in the reverse order.
 */
package uk.co.zenretia.mentor.core.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into a string that fits in SharedPreferences, and back. Null becomes
 * the empty string.
 */
public class ObjectSerializer {
    public static String serialize(Serializable object) throws IOException {
        if (object == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        // The buffer is read only after the try block has closed the stream, which flushes the
        // last buffered bytes; NO_WRAP must match the flag used to decode.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserialize(String string) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP)))) {
            return in.readObject();
        }
    }
}
