// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package com.sun.net.ssl.internal.www.protocol.https;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The "https" handler an application installs with URL.setURLStreamHandlerFactory. It opens the
 * JDK's own https connection (a javax.net.ssl one). This class must be loaded before any factory
 * is installed (the Launcher does so), since it keeps a URL made with the JDK's handler.
 */
public class Handler extends URLStreamHandler {
    private static final URL JDK;
    private static final ThreadLocal<Boolean> busy = new ThreadLocal<>();

    static {
        try {
            JDK = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected URLConnection openConnection(URL url) throws IOException {
        if (busy.get() != null) {
            throw new IOException("https handler loaded after a URLStreamHandlerFactory was set");
        }
        busy.set(Boolean.TRUE);
        try {
            return new URL(JDK, url.toExternalForm()).openConnection();
        } finally {
            busy.remove();
        }
    }
}
