package com.quanofen.Helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable (the lists kept in "sp-key") into a Base64 string for SharedPreferences,
 * and back.
 */
public class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered bytes into bytes before they are read below.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        // NO_WRAP keeps the string on one line with no inserted newlines; deserialize decodes with
        // the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A string that is not Base64 gives an IOException like a corrupt stream does.
     */
    public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        byte[] data;
        try {
            data = Base64.decode(str, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        // The caller casts the result. A class missing from the classpath gives
        // ClassNotFoundException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
