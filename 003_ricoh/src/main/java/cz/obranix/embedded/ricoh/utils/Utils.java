package cz.obranix.embedded.ricoh.utils;

import cz.obranix.embedded.core.Base64;

import java.util.Locale;

/**
 * Helpers for the mails RicohSMTP builds.
 */
public class Utils {
    /** MIME type of an attachment, by the file name's extension. */
    public static String getMimeType(String fileName) {
        String name = fileName.toLowerCase(Locale.ENGLISH);
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".tif") || name.endsWith(".tiff")) return "image/tiff";
        if (name.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /** Standard Base64 without line breaks. */
    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, false);
    }
}
