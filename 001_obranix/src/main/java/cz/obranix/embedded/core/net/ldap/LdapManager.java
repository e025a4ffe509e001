/*
 * Checks a user's password against LDAP servers listed under a named authentication server entry,
 * by sending an LDAP simple bind and reading the bind result. aunthenticate looks the entry up
 * through getAuthServers, which rebuilds a cached map from the stored properties when the map is
 * empty or the configuration hash has changed. It then tries each alias against each listed server
 * in order and stops at the first successful bind. Every attempt opens its own socket through
 * getSocket, according to the entry's security mode. ldapFastBind BER-encodes the request, writes
 * it, and reads messages until a bind response arrives.
 */
package cz.obranix.embedded.core.net.ldap;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.net.ssl.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LdapManager implements Module {
    
    // LDAP protocol
    public static final int LDAP_VERSION2 = 2;
    public static final int LDAP_VERSION3 = 3;

    /* LDAP operation codes */
    public static final int LDAP_REQ_BIND = 0x60;
    public static final int LDAP_REP_BIND = 0x61;

    // Connection security
    public static final int SECURITY_SIMPLE = 0;
    public static final int SECURITY_SSL = 1;
    public static final int SECURITY_STARTTLS = 2;
    
    /**
     * Applied as the read timeout, so a silent server makes a read throw an IOException, which
     * aunthenticate logs before it moves on to the next server.
     */
    public static final int LDAP_SOCKET_TIMEOUT = 5000; // milliseconds
    
    // LDAP server types
    public static final int ACTIVE_DIRECTORY = 1;
    public static final int NOVELL = 2;
    public static final int LOTUS_DOMINO = 3;
    public static final int OPEN_LDAP = 4;

    // Unique message ID
    private static int MSG_ID = 1;
    
    private static LdapManager instance = null;
    
    // Last loaded authentication server list
    private Utils.CaseInsensitiveHashMap authServers = new Utils.CaseInsensitiveHashMap();
    // Configuration hash of the last loaded authentication server list
    private String configHash;
    
    /**
     * Unplugs the previous instance before replacing it, and then plugs the new one, so impl must
     * not be null.
     */
    public static void setInstance(LdapManager impl) {
        if (null != instance) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    @Override
    public void plug() {
    }

    @Override
    public void unplug() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void suspend() {
    }

    @Override
    public void resume() {
    }
    
    @Override
    public void reconfigure(Properties last, Properties current){
    }

    @Override
    public void restart() {
    }

    @Override
    public void setInstance(Module inst) {
        setInstance((LdapManager)inst);
    }

    public static LdapManager getInstance() {
        return instance;
    }
    
    /**
     * Returns false for an unknown server name, an entry without servers, no aliases, or an empty
     * password. Otherwise a bind that fails or a connection error only moves on to the next
     * server, and after the last server to the next alias.
     */
    public boolean aunthenticate(JSONArray aliases, String password, String authServerName) {
        Socket socket = null;
        authServers = getAuthServers();
        JSONObject authServer = (JSONObject) authServers.get(authServerName);
        if (null == authServer) {
            Logger.finer("Invalid authentication server.");
            return false;
        }
        String domain = authServer.optString("domain");
        // Entries without a type are treated as Active Directory, which changes how the bind name
        // is built.
        int serverType = authServer.optInt("type", ACTIVE_DIRECTORY);
       
       JSONArray servers = authServer.optJSONArray("servers");
       // Servers must be listed explicitly in the entry; nothing is looked up.
       if (null == servers || 0 == servers.length()) {
           Logger.finer("Automatic discovery of the domain controller not supported.");
           return false;
       }
       
       // anonymous authentication not allowed
       if (0 == aliases.length()) {
           Logger.finer("Anonymous authentication not allowed.");
           return false;
       }
       
       // unauthenticated bind with an empty password not allowed
       if (0 == password.length()) {
           Logger.finer("Empty password not allowed.");
           return false;
       }
       
       for (int k = 0; k < aliases.length(); k++) {
           String username = aliases.getString(k);
            for (int i = 0; i < servers.length(); i++) {
                try {
                    JSONObject server = servers.getJSONObject(i);
                    // The security mode comes from the entry and applies to all of its servers,
                    // while the address and port come from each server; a missing port reads as 0.
                    socket = getSocket(server.optString("address"), server.optInt("port"), authServer.optInt("security"));
                    if (null == socket) {
                        continue;
                    }
                    socket.setSoTimeout(LDAP_SOCKET_TIMEOUT);
                    // A non-zero bind result returns false here, so the loop goes on to the next
                    // server.
                    if (ldapFastBind(username, domain, password, serverType, socket)) {
                        return true;
                    }
                }
                catch (IOException e) {
                    Logger.error("There was a problem when establishing the connection with the ldap server.", e);
                }
                finally {
                    // Runs after every attempt, including the successful one just before it
                    // returns true, so no socket stays open.
                    Utils.close(socket);
                }
            }
        }
        return false;
    }
    
    private String getUserNameForServerType(String username, String domain, int serverType) {
        switch (serverType) {
            case ACTIVE_DIRECTORY:{
                if (-1 == username.indexOf("@")) {
                    return new StringBuffer().append(username).append("@").append(domain).toString();
                }
                else {
                    return username;
                }
            }
            case NOVELL:
                return username;
              
            case LOTUS_DOMINO:
                return username;

            case OPEN_LDAP:
                return username;               
                
            default:
                return username;
        }
    }
   
   /**
    * Sends one BindRequest (tag 0x60, version 3, name and password) wrapped in an LDAP message
    * sequence (0x30) that carries the message ID. It then reads whole messages until one is a
    * BindResponse, and returns true only when that response's result code is 0. End of stream or
    * an unusable length ends the loop with false.
    */
   private boolean ldapFastBind(String username, String domain, String password, int serverType, Socket socket) throws IOException {
       boolean success = false;
       int bytesread = 0;
       int offset = 0;
       int seqlen = 0;
       int seqlenlen = 0;

       OutputStream outputStream = socket.getOutputStream();
       BerEncoder ber = new BerEncoder();

       ber.beginSeq(0x30);
           // The sequences nest, so the two endSeq calls close the bind request first and then the
           // outer message.
           ber.encodeInt(MSG_ID++);

       ber.beginSeq(LDAP_REQ_BIND);
           ber.encodeInt(LDAP_VERSION3);
           ber.encodeString(getUserNameForServerType(username, domain, serverType), true); // auth name
           // Tag 0x80, context-specific [0] primitive, marks simple authentication, with the
           // password sent as raw UTF-8 bytes.
           ber.encodeOctetString(password.getBytes("UTF-8"), 0x80);

       ber.endSeq();
       ber.endSeq();

       outputStream.write(ber.getBuf(), 0, ber.getDataLen());
       outputStream.flush();

       /*
        * Read the response sequence header and length, then the rest of
        * the sequence, until the bind response arrives.
        */
       while (true) {
           // The header takes at most 6 bytes here: the tag, one length byte, and up to 4
           // long-form length bytes. The buffer is resized once the body length is known.
           byte[] inbuf = new byte[129];
           offset = 0;
           seqlen = 0;
           seqlenlen = 0;
           InputStream inputStream = socket.getInputStream();
           if ((bytesread = inputStream.read(inbuf, offset, 1)) < 0) {
               if (inputStream != socket.getInputStream()) {
                   continue;
               }
               break;
           }
           // Bytes other than the sequence tag are skipped one at a time until a message start is
           // found.
           if (inbuf[offset++] != 0x30) {
               continue;
           }
           if ((bytesread = inputStream.read(inbuf, offset, 1)) < 0) {
               break;
           }
           // In short form the byte is the length itself, so 0x0c means 12 body bytes follow.
           seqlen = inbuf[offset++];
           // In long form the low 7 bits give the number of length bytes. For example, 0x82
           // followed by 0x01 0x2c means 2 length bytes, giving 0x012c = 300.
           if ((seqlen & 0x80) == 0x80) {
               seqlenlen = seqlen & 0x7f;
               if (seqlenlen > 4) {
                   break;
               }
               bytesread = 0;
               boolean eos = false;
               // A read may return fewer bytes than asked for, so reading repeats until every
               // length byte has arrived.
               while (bytesread < seqlenlen) {
                   int br = inputStream.read(inbuf, (offset + bytesread), (seqlenlen - bytesread));
                   if (br < 0) {
                       eos = true;
                       break;
                   }
                   bytesread += br;
               }
               if (eos) {
                   break;
               }
               seqlen = 0;
               for (int i = 0; i < seqlenlen; i++) {
                   seqlen = (seqlen << 8) + (inbuf[offset + i] & 0xff);
               }
               offset += bytesread;
           }
           // Four length bytes with the top bit set shift into a negative int, and a negative
           // length ends the loop.
           if (seqlen < 0) {
               break;
           }

           // Fix buffer size
           byte[] left = new byte[seqlen];
           // Reads the whole body, then grows the buffer to header plus body and appends the body,
           // so the decoder sees one complete message.
           Utils.readBuff(inputStream, left);
           inbuf = Utils.copyOf(inbuf, offset + left.length);
           System.arraycopy(left, 0, inbuf, offset, left.length);
           offset += left.length;

           BerDecoder response = new BerDecoder(inbuf, 0, offset);

           response.parseSeq(null);
           response.parseInt(); // Message Id
           // 0x61 is the BindResponse tag. Any other message is dropped, and the loop reads the
           // next one.
           if (response.parseByte() == 0x61) {
               response.parseLength();
               // The result code is the first field of the response.
               int errCode = response.parseEnumeration();
               success = (0 == errCode);
               if (success) {
                   Logger.debug(new StringBuffer().append("User ").append(username).append(" authenticated succesful against ldap server.").toString());
               }
               else {
                   Logger.debug(new StringBuffer().append("Ldap Authentication fail for user ").append(username).toString());
               }
               break; // processed, done!
           }
       }
       return success;
   }
    
    /**
     * SECURITY_SSL connects over TLS from the start, while SECURITY_STARTTLS is delegated to
     * SSL.startTLS. Any other value, including unknown ones, opens a plain socket.
     */
    private Socket getSocket(String host, int port, int security) throws IOException {
        Socket ret;
        switch (security) {
            case SECURITY_SSL:
                ret = SSL.getInstance().getSSLSocket(host, port, 2);
                break;
            case SECURITY_STARTTLS:
                ret = SSL.getInstance().startTLS(host, port, 2);
                break;
                
            case SECURITY_SIMPLE:
            default:
                ret = new Socket(host, port);
        }
        return ret;
    }
    
    /**
     * Returns the cached map while it is non-empty and its hash still matches. Otherwise it parses
     * the stored JSON array and refills the map by each object's "name", so a later duplicate name
     * replaces an earlier one. If parsing throws, it returns a new empty map and leaves the hash
     * as it was.
     */
    public Utils.CaseInsensitiveHashMap getAuthServers() {
        // An empty map always triggers a reload, so an empty server list is read again on every
        // call.
        if (0 != authServers.size() && configHash.equals(PropManager.getInstance().getConfigHash())) {
            return authServers;
        }
        JSONArray authServersArray;
        try {
            authServersArray = new JSONArray(PropManager.getInstance().getAuthServers());
            authServers.clear();
            for (int i=0; i<authServersArray.length(); i++) {
                authServers.put(authServersArray.getJSONObject(i).optString("name"), authServersArray.getJSONObject(i));
            }
            configHash = PropManager.getInstance().getConfigHash();
            return authServers;
        }
        catch (JSONException e) {
            Logger.debug("There was an error while creating the authentication servers JSON from properties.", e);
            return new Utils.CaseInsensitiveHashMap();
        }
    }
    
    /**
     * True when at least one entry has class 1 and a non-empty servers array. Entries that lack
     * either field throw inside the try and are skipped.
     */
    public boolean isLdapServerListValid() {
        authServers = getAuthServers();
        Iterator it = authServers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            try {
                JSONObject authServer = (JSONObject) pair.getValue();
                // only LDAP class servers count
                if (1 != authServer.getInt("class")) {
                    continue;
                }
                if (0 < authServer.getJSONArray("servers").length()) {
                    return true;
                }
            } catch (Exception e) {}
        }
        return false;
    }
}
