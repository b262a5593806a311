/*
 * Small file and string helpers. Both readers open a stream and pass it to readStream, which
 * collects every byte in memory and decodes the result as UTF-8. try-with-resources closes the
 * stream even when reading fails.
 */
package com.privilio.playguitarhits;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Helper {

    public static String readFileFromAssets(Context context, String fileName) throws IOException {
        try (InputStream in = context.getAssets().open(fileName)) {
            return readStream(in);
        }
    }

    public static String readFile(Context context, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream, and each chunk of up to 8192 bytes is copied as
        // it comes, so an empty file gives an empty string.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String join(String separator, List<String> items) {
        return String.join(separator, items);
    }
}
