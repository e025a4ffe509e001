/*
 * Fetches the device configuration through ServerApi and stores selected parts of it as
 * properties, then invokes event 1. startConfig compares the given hash with the stored one and,
 * on a background task, downloads the configuration when the hash differs and submits the
 * accounting log when that is needed. downloadConfig first downloads the resources named by the
 * configuration's URL fields. storeConfig then merges the authentication servers, the SMTP
 * settings and the hash into the stored properties under the property store lock, and reloads them
 * afterwards. The lifecycle methods do nothing.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.ResourceType;
import cz.obranix.embedded.core.ResourcesManager;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.session.Accounting;

import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConfig implements Module {
    private static HttpConfig instance = null;
    
    public static void setInstance(HttpConfig inst) {
       if (instance != null) {
          instance.unplug();
       }
    
       instance = inst;
       instance.plug();
    }
    public void setInstance(Module inst) {
         setInstance((HttpConfig)inst);
    }

   public static HttpConfig getInstance() { return instance; }

    @Override
    public void plug() {}
    
    @Override
    public void unplug() {}
    
    @Override
    public void start() {}
    
    @Override
    public void stop() {}
    
    @Override
    public void suspend() {}
    
    @Override
    public void resume() {}
    
    @Override
    public void reconfigure(Properties last, Properties current){}
    
    @Override
    public void restart() {}

    /**
     * A missing field parses as "{}", which gives an empty server, port 25 and empty security.
     * Malformed JSON is logged and no SMTP keys are added, but the rest of the configuration is
     * still stored.
     */
    protected void storeSmtpConfig(JSONObject config, JSONObject result) {
        String s = config.optString("outgoingSmtp", "{}");
        JSONObject smtp = null;
        try {
            smtp = new JSONObject(s);
        } catch (JSONException e) {
            Logger.error(new StringBuffer().append("Wrong format of the SMTP congig field '")
                    .append(s)
                    .append("', ignoring.").toString(), e);
            return;
        }

        result.put("siteSmtpAddress", smtp.optString("server"));
        result.put("siteSmtpPort", smtp.optInt("port", 25));
        result.put("siteSmtpSecurity", smtp.optString("security"));
    }
    
    protected void storeConfig(JSONObject config, String hash) {
        JSONObject result = new JSONObject();
        result.put("version", 34144256);
        result.put("configHash", hash);
        // Kept as a JSON string, "[]" when absent, not as a parsed array.
        result.put("authServers", config.optString("servers", "[]"));
        storeSmtpConfig(config, result);
        
        // The properties are built from the stored set and written while the lock is held, so no
        // other store can slip in between. The reload happens after the lock is released.
        synchronized (PropManager.propStoreLock) {
            Properties properties = Device.getInstance().propertiesFromJson(result, PropManager.getInstance().getStoredProperties());
            
            PropManager.getInstance().setProperties(properties);
        }
        PropManager.getInstance().reloadProperties();
    }
    
    /**
     * Returns one URL for each resource type index from 0 to 2, read from the key
     * ResourceType.getKey(i) + "Url"; a missing key gives an empty string.
     */
    private String[] parseResourceUrls(JSONObject config) {
        String[] result = new String[3];
        for (int i = 0; i < 3; i++) {
            String key = ResourceType.getKey(i) + "Url";
            result[i] = config.optString(key);
        }
        return result;
    }
    
    /**
     * Resources are downloaded before the configuration is stored. If that download throws,
     * neither the configuration nor the hash is stored, so a later startConfig with the same hash
     * downloads again. Event 1 fires on success, on failure and when there is no configuration.
     */
    private void downloadConfig( String hash) {
        try {
            // getConfig gives the reply's "data" already
            JSONObject config = ServerApi.getInstance().getConfig();
            if (null == config) {
                return;
            }
            
            String[] resourceUrls = parseResourceUrls(config);
            
            ResourcesManager.getInstance().download(resourceUrls);
            storeConfig(config, hash);
            ServerLink.getInstance().setValidSSLCertificate(true);
        } catch (MyqException e) {
          Logger.error("Configuration download failed.", e);
          // Only an unknown host or an SSL failure marks the certificate as invalid; a completed
          // download marks it as valid.
          if (e.getCause() instanceof UnknownHostException || e.getCause() instanceof SSLException) {
              ServerLink.getInstance().setValidSSLCertificate(false);
          }
        } catch (Exception e) {
            Logger.error("Configuration download failed.", e);
        }
        Event.getInstance().invoke(1);
    }
    
    // return true if a config download or an accounting log submission was started
    public boolean startConfig(final String hash) {
        String currentHash = PropManager.getInstance().getConfigHash();
        // A null hash never counts as a change.
        final boolean configChanged = null != hash && ! hash.equals(currentHash);
        final boolean sendAccountingLog = configChanged || Accounting.getInstance().isLogSubmitPending();
        
        // The work runs on a background task, so the return value only says whether work was
        // started, not whether it succeeded.
        new Utils.AsyncTask("HttpConfig.Worker") {

            @Override
            protected void payload() throws Exception {
                if (configChanged) {
                    downloadConfig(hash);
                }

                if (sendAccountingLog) {
                    Accounting.getInstance().submitLog();
                }
            }
        }.start();
        return configChanged || sendAccountingLog;
    }
}
