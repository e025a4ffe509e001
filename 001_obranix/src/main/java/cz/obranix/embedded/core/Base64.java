package cz.obranix.embedded.core;

/**
 * Base64 (RFC 4648, standard alphabet with padding) as used in the properties JSON and the TCP link.
 */
public class Base64 {
    public static byte[] decode(String src) {
        return java.util.Base64.getMimeDecoder().decode(src);
    }

    public static String encodeToString(byte[] src, boolean lineSep) {
        return lineSep ? java.util.Base64.getMimeEncoder().encodeToString(src)
                       : java.util.Base64.getEncoder().encodeToString(src);
    }
}
