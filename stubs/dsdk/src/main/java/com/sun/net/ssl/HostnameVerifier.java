// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package com.sun.net.ssl;

public interface HostnameVerifier {
    boolean verify(String hostname, String peerHost);
}
