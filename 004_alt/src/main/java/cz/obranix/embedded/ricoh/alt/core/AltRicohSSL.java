/*
 * Supplies TLS sockets and HTTPS connection settings from one SSLContext built in the constructor.
 * Every socket, whether wrapped around an existing socket or opened by host and port, goes through
 * an inner factory that narrows the enabled protocols to names starting with TLS. The startTLS
 * methods wrap and then handshake at once, and setSSLContext applies the same factory to HTTPS
 * connections. The start, stop and restart lifecycle calls do nothing here.
 */
package cz.obranix.embedded.ricoh.alt.core;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.ricoh.core.RicohSSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class AltRicohSSL extends RicohSSL {

    private SSLContext sslContext;
    private TLSSocketFactory tlsSocketFactory;
    private final TrustAllHostnameVerifier trustAllHostnameVerifier;

    /**
     * If building the context throws, the error is only logged and sslContext and tlsSocketFactory
     * stay null, so later socket calls fail with a NullPointerException.
     */
    public AltRicohSSL() {
        trustAllHostnameVerifier = new TrustAllHostnameVerifier();
        try {
            sslContext = SSLContext.getInstance("TLS");
            X509TrustManager[] trustManager = new X509TrustManager[] {
                    new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            sslContext.init(null, trustManager, new SecureRandom());
            tlsSocketFactory = new TLSSocketFactory(sslContext.getSocketFactory());
        } catch (KeyManagementException e) {
            Logger.error("Error creating ssl context", e);
        } catch (NoSuchAlgorithmException e) {
            Logger.error("Error creating ssl context", e);
        }
    }

    public void restart() {}

    public void start() {}

    public void stop() {}

    protected SSLContext initVendorContext() { return null; }

    protected KeyStore loadTrustStore() { return super.loadTrustStore(); }

    /**
     * The context id is ignored; every caller shares the single context made in the constructor.
     */
    public SSLContext getContext(int context) {
        return sslContext;
    }

    public SSLSocket getSSLSocket(Socket pSocket, int context) throws IOException {
        // The peer's numeric address is passed as the host, and autoClose true means closing the
        // SSL socket also closes pSocket.
        SSLSocket sslSocket = (SSLSocket) tlsSocketFactory.createSocket(pSocket, pSocket.getInetAddress().getHostAddress(), pSocket.getPort(), true);
        return sslSocket;
    }

    public SSLSocket getSSLSocket(String host, int port, int context) throws IOException {
        return (SSLSocket) tlsSocketFactory.createSocket(new Socket(host, port), host, port, true);
    }

    /**
     * Calling startHandshake here makes handshake errors surface in this call rather than at the
     * first read or write.
     */
    public Socket startTLS(SSLSocket pSocket) throws IOException {
        pSocket.startHandshake();
        return pSocket;
    }

    public Socket startTLS(Socket pSocket, int context) throws IOException {
        SSLSocket tslSocket = getSSLSocket(pSocket, context);
        return startTLS(tslSocket);
    }

    public Socket startTLS(String host, int port, int context) throws IOException {
        // The plain socket is opened first so it can be closed if wrapping or the handshake throws
        // an IOException, instead of being left open.
        Socket plainSocket = new Socket(host, port);
        try {
            return startTLS((SSLSocket) tlsSocketFactory.createSocket(plainSocket, host, port, true));
        } catch (IOException e) {
            plainSocket.close();
            throw e;
        }
    }

    public void setSSLContext(HttpsURLConnection pConn, int contextId) throws IOException {
        // contextLock is inherited; holding it keeps this update from overlapping other context
        // changes that use the same lock.
        synchronized (contextLock) {
            Logger.info("Applying custom context to connection");
            pConn.setSSLSocketFactory(tlsSocketFactory);
            pConn.setHostnameVerifier(trustAllHostnameVerifier);
        }
    }

    private class TrustAllHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, String certHostname) {
            logWriter.debug("Checking host name '" + hostname + "' s1: " + certHostname + ".");
            return true;
        }
    }

    /**
     * Socket factory restricting the enabled protocols to TLS ones.
     */
    private static class TLSSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory socketFactory;

        public TLSSocketFactory(SSLSocketFactory _socketFactory) {
            socketFactory = _socketFactory;
        }

        /**
         * Cipher suites are passed through unchanged; only the protocol list is narrowed.
         */
        public String[] getDefaultCipherSuites() {
            return socketFactory.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return socketFactory.getSupportedCipherSuites();
        }

        public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
            Socket socket = socketFactory.createSocket(plainSocket, host, port, autoClose);
            setProtocol((SSLSocket) socket);
            return socket;
        }

        /**
         * Keeps only protocols whose names start with TLS; for example enabled {"SSLv3", "TLSv1"}
         * becomes {"TLSv1"}. With no match the socket keeps its defaults and a warning is logged.
         */
        private void setProtocol(SSLSocket sslSocket) {
            String[] protocols = sslSocket.getEnabledProtocols();
            List supportedProtocols = new ArrayList();
            for (int i = 0; i < protocols.length; i++) {
                String protocol = protocols[i];
                if (protocol.startsWith("TLS")) {
                    supportedProtocols.add(protocol);
                }
            }
            if (!supportedProtocols.isEmpty()) {
                sslSocket.setEnabledProtocols((String[]) supportedProtocols.toArray(new String[supportedProtocols.size()]));
            } else {
                logWriter.warning("TLSv1 protocol not found, might cause error connecting to server");
            }
        }

        /**
         * Every createSocket overload applies the same protocol filter, so each socket made
         * through this factory gets the same restriction.
         */
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = socketFactory.createSocket(host, port);
            setProtocol((SSLSocket) socket);
            return socket;
        }

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket socket = socketFactory.createSocket(host, port, localAddress, localPort);
            setProtocol((SSLSocket) socket);
            return socket;
        }

        public Socket createSocket(InetAddress address, int port) throws IOException {
            Socket socket = socketFactory.createSocket(address, port);
            setProtocol((SSLSocket) socket);
            return socket;
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket socket = socketFactory.createSocket(address, port, localAddress, localPort);
            setProtocol((SSLSocket) socket);
            return socket;
        }
    }
}
