package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Authentication;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorageSecure;
import cz.obranix.embedded.core.device.PaymentTerminal;
import cz.obranix.embedded.core.devicelink.DeviceLink;
import cz.obranix.embedded.core.event.Subject;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.ldap.LdapManager;
import cz.obranix.embedded.core.net.serverlink.LoginType;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.net.serverlink.ServerLink;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager implements Module {
    
    /**
     * The amount of pin- or cardcodes to be store for each user.
     */
    public static final int MAX_PINCARD_STORED = 4;
    
    /**
     * The count of initialization retries.
     */
    public static int MAX_INIT_RETRIES = 3;
    
    /**
     * The maximal count of LoginData objects cached at any one time.
     */
    private static final int MAX_CACHE_SLOTS = 12;
    
    private volatile boolean initialized;
    
    private LoginWatcher loginWatcher;
    private LoginInitializer loginInitializer;
    
    /**
     * Maps the user names (case-insensitive) to the {@link LoginInfoRecord} objects.
     */
    private final HashMap infoByLogin = new Utils.CaseInsensitiveHashMap();
    /**
     * Maps the PIN code MD5 checksums to the {@link LoginInfoRecord} objects.
     */
    private final HashMap infoByPin = new HashMap();
    /**
     * Maps the card code strings to the {@link LoginInfoRecord} objects.
     */
    private final HashMap infoByCard = new HashMap();
    /**
     * Maps the alias strings to the {@link LoginInfoAlias} objects.
     */
    private final HashMap aliases = new HashMap();
    
    /**
     * A set of {@link LoginInfo} records that were modified 
     * and will be written to the HDD when the {@link #flushModifiedRecords} 
     * method is called.
     */
    private final HashSet modifiedRecords = new HashSet();
    
    /**
     * Set of user names (login names only) for which the data is being
     * loaded from the server or from a neighbouring device.
     */
    private final HashSet queriedNames = new HashSet();
    
    private LoginManagerListener loginManagerListener;
    
    /**
     * A dummy lock for locking the initialization status, loginInfo hashmap etc.
     */
    public final Object loginLock = new Object();
    
    /**
     * The map containing the last {@link #MAX_CACHE_SLOTS} user data JSONObjects,
     * keyed by the login name.
     */
    private final LinkedHashMap dataByLogin = new LinkedHashMap() {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            boolean result = MAX_CACHE_SLOTS < super.size();
            if (result && Logger.isFiner() && Logger.isDebug()) Logger.debug(
                    "User data cache full, removing the eldest entry for user '"
                    + eldest.getKey() + "'.");
            return result;
        }
    };
    
    protected static LoginManager instance;
    
    public static LoginManager getInstance() { return instance; }
    
    public static void setInstance(LoginManager impl) {
        if (null != instance) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }
    
    public void setInstance(Module inst) {
        setInstance((LoginManager) inst);
    }

    
    public void plug() {}
    public void unplug() {}

    public void start() {
        loginInitializer = new LoginInitializer();
        loginInitializer.setName("LoginInitializer");
        loginInitializer.setDaemon(true);
        loginInitializer.start();
        
        loginWatcher = new LoginWatcher();
        loginWatcher.setName("LoginWatcher");
        loginWatcher.setDaemon(true);
        loginWatcher.start();
        
        loginManagerListener = new LoginManagerListener();
        getInstance().addListener(loginManagerListener);
    }

    public void stop() { 
        if (null != loginInitializer) {
            loginInitializer.interrupt();
            loginInitializer = null;
        }
        if (null != loginWatcher) {
            loginWatcher.interrupt();
            loginWatcher = null;
        }
        if (null != loginManagerListener) {
            getInstance().removeListener(loginManagerListener);
            loginManagerListener = null;
        }
        removeAllInfo();
        synchronized (loginLock) {
            initialized = false;
            loginLock.notifyAll();
        }
    }

    public void suspend() {}
    public void resume() {}
    
    public void reconfigure(Properties last, Properties current) {}
    
    public void restart() {}
    
    /** Blocks the calling thread until the "Login Info" initialization is complete. 
     * If the initialization is already complete, returns immediately.
     * @throws InterruptedException When thrown, the thread state has been reset. <p />
     */
    public void waitInitialized() throws InterruptedException {
        synchronized (loginLock) {
            while (!initialized && AppState.isRunning()) {
                loginLock.wait();
            }
        }
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    private void removeAllInfo() {
        synchronized (loginLock) {
            infoByLogin.clear();
            infoByPin.clear();
            infoByCard.clear();
            aliases.clear();
            dataByLogin.clear();
            
            modifiedRecords.clear();
            queriedNames.clear();
        }
    }
    
    /**
     * Remembers the login record info object to be later written to the storage.
     */
    public void markAsModified(LoginInfo info) {
        synchronized (loginLock) {
            modifiedRecords.add(info);
        }
    }
    
    /**
     * Writes down any modified, but not yet written login records to the storage.
     */
    public void flushModifiedRecords() {
        synchronized (loginLock) {
            for (Iterator it = modifiedRecords.iterator(); it.hasNext();) {
                LoginInfo modfiedRecord = (LoginInfo) it.next();
                modfiedRecord.save();
            }
            modifiedRecords.clear();
        }
    }
    
    
    /** Queries for the user data on the server or, with local follow-me active,
     * on the neighbouring devices.
     */
    private JSONObject queryData(String name) {
        if (ServerLink.getInstance().srvUserInfo()) {
            try {
                return ServerApi.getInstance().getUserInfo(name);
            } catch (Exception e) {
                Logger.error("Error getting the user info from the server.", e);
            }
        }
        
        if (PropManager.getInstance().isLocalFollowMeActive()) {
            return DeviceLink.getInstance().invokeWhoKnows(name, null, null, null);
        }
        
        Logger.finer("User info query did not yield any result, user '" 
                + name + "' is unknown.");
        return null;
    }
    
    
    /**
     * Called by the {@link #getUser(String)}, this method either returns the
     * appropriate LoginInfo object from the in-memory cache,
     * or queries the server for it, handling the data saving and so on.
     */
    private JSONObject getData(String name) throws InterruptedException {
        String login = resolve(name);
        synchronized (loginLock) {
            boolean queried = false;
            while (queriedNames.contains(login)) {
                queried = true;
                Logger.finer("User '" + login + "' is being resolved by a network "
                        + "query on different thread, waiting.");
                loginLock.wait();
            }
            LoginInfoRecord record = (LoginInfoRecord) infoByLogin.get(login);
            if (queried || null != record && !record.isRefreshNeeded()) {
                return getStoredData(record);
            }
            queriedNames.add(login);
        }
        try {
            JSONObject result = queryData(name);
            if (null == result) {
                return getStoredData(login); // on error, return stored data regardless of their age
            }
            storeData(name, result.optString("loginName"), result); // the actual processing and storing done here
            return result;
        } finally {
            synchronized (loginLock) {
                queriedNames.remove(login);
                loginLock.notifyAll();
            }
        }
    }
    
    
    /**
     * If successful, adds the data to caches and stores them to the HDD.
     */
    private LoginInfoRecord storeData(String name, String login, JSONObject data) {
        synchronized (loginLock) {
            LoginInfoRecord result = (LoginInfoRecord) infoByLogin.get(login);
            if (null == result) {
                result = new LoginInfoRecord();
                result.setUser(login);
                Logger.info("Creating new Login Info ID " + result.getId() 
                        + " for user '" + login + "'.");
                infoByLogin.put(login, result);
            }
            
            // Save the cards ...
            JSONArray cards = data.optJSONArray("cards");
            LoginInfoRecord.CardStore cardStore = result.getCards();
            if (cards != null && cards.length() > 0) {
                cardStore.removeFrom(infoByCard);
                // LIFO order from the server, so need to process the input array backwards
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject cardJson = cards.optJSONObject(cards.length() - 1 - i);
                    String newCard = cardJson.optString("card_id");
                    removeCard(infoByCard, newCard);
                    if (i < MAX_PINCARD_STORED) {
                        Logger.debug("Storing card for user '" + result.getUser() + "'.");
                        infoByCard.put(newCard, result); // The saving of the Login data in infoByCard
                        cardStore.add(newCard);
                    }
                }
            }
            result.setCards(cardStore);
            
            // Save the PINs ...
            JSONArray pins = data.optJSONArray("pins");
            LoginInfoRecord.PinStore pinStore = result.getPins();
            if (pins != null && pins.length() > 0) {
                pinStore.removeFrom(infoByPin);
                // array of JSONObjects { "md5" : "xxxxxx" } in LIFO
                for (int i = 0; i < pins.length(); i++) {
                    // reverse order - preserve the LIFO order on the input array!
                    JSONObject pinJson = pins.optJSONObject(pins.length() - 1 - i);
                    String newPin = pinJson.optString("md5");
                    removePin(infoByPin, newPin); // if it was used by other user, remove it here
                    if (i < MAX_PINCARD_STORED) {
                        Logger.debug("Storing pin for user '" + result.getUser() + "'.");
                        infoByPin.put(newPin, result); // save it to the new owner
                        pinStore.add(newPin);
                    }
                }
            }
            result.setPins(pinStore);
            
            JSONArray aliasesJson = data.optJSONArray("aliases");
            if (aliasesJson != null && aliasesJson.length() > 0) {
                for (int i = 0; i < aliasesJson.length(); i++) {
                    String alias = aliasesJson.optString(i);
                    saveAlias(login, alias);
                }
            }
            
            flushModifiedRecords();
            result.storeData(data, true);
            dataByLogin.put(login, data); // save to the memory cache
            result.log.debug("added to the cache");
            // Don't save the alias when the login name is the same as the given name
            // or name is null or empty
            if (Utils.isNullOrEmpty(name) || name.equals(login)) return result;
            saveAlias(login, name);
            return result;
        }
    }
    
    
    /**
     * Deletes the related LoginData object file.
     */
    private void deleteLoginInfo(LoginInfoRecord record) {
        synchronized (loginLock) {
            deleteLoginInfo((LoginInfo) record);
            String login = record.getUser();
            LoginInfoRecord.PinStore pin=record.getPins();
            LoginInfoRecord.CardStore card=record.getCards();
            if (!LoginInfoRecord.PinStore.isNullOrEmpty(pin)) pin.removeFrom(infoByPin);
            if (!LoginInfoRecord.CardStore.isNullOrEmpty(card)) card.removeFrom(infoByCard);
            if (!Utils.isNullOrEmpty(login)) dataByLogin.remove(login);
        }
    }
   
    
    private void deleteLoginInfo(LoginInfo info) {
        synchronized (loginLock) {
            info.log.finer("is being deleted");
            String login = info.getUser();
            try {
                info.delete();
            } catch (IOException e) {
                info.log.error("exception while deleting data", e);
            }
            if (!Utils.isNullOrEmpty(login)) infoByLogin.remove(login);
        }
    }
    
    
    /**
     * The External interface method for getting an {@link User} object for the given user name.
     * Delegates the retrieval to the server or the stored data, depending on the 
     * operating mode.
     * @return Returns the {@link User} object or null when not found or an error has happened
     * during the retrieval (logged).
     */
    public User getUser(String name) {
        if (!isInitialized()) {
            if (Logger.isDebug()) Logger.debug("Login Info initialization not completed, aborting.");
            return null;
        }
        try {
            name = Utils.trim(name);
            JSONObject src = getData(name);
            if (null == src) return null;
            User result = SessionManager.getInstance().makeUser(src);
            return result;
        } catch (Exception e) {
            Logger.error("Error getting the user info from the server.", e);
            return null;
        }
    }
    
    
    /** Given a user name or alias, returns the plain login name the active 
     * alias points to.
     * If there is no active alias, the given name is returned unchanged.
     */
    private String resolve(String name) {
        synchronized (loginLock) {
            LoginInfoAlias alias = (LoginInfoAlias) aliases.get(name);
            if (null == alias || !alias.isActive()) {
                return name;
            }
            alias.log.finer("used to resolve the login name");
            return alias.getUser();
        }
    }

    
    private JSONObject getStoredData(String name) {
        synchronized (loginLock) {
            if (!initialized || null == name) return null;
            String login = resolve(name);
            LoginInfoRecord record = (LoginInfoRecord) infoByLogin.get(login);
            return getStoredData(record);
        }
    }
    
    
    /**
     * @return Looks up the stored info for the given user name, database or cache.
     * Returns null if not found.
     */
    private JSONObject getStoredData(LoginInfoRecord record) {
        synchronized (loginLock) {
            if (!initialized || null == record || !record.isActive(true)) return null;
            String login = record.getUser();
            JSONObject result = (JSONObject) dataByLogin.get(login);
            if (null == result) {
                result = record.getData();
                if (null == result) return null;
                dataByLogin.put(login, result);
                record.log.debug("added to the cache");
            }
            if (Logger.isDebug()) Logger.debug("User data: '" 
                    + Utils.truncate(result.toString(), Logger.LOG_MSG_LEN_MAX) + "'.");
            return result;
        }
    }
    
    /**
     * @param name Both login or name
     * @return a JSON object like this
     * retURn = {
     *     "userData": { ... }, // Renamed getStoredData
     *     "loginInfoRecord": { ... },// Renamed infoByLogin object (JSONObject copy)
     *     "hashV1": #############,  // loginInfoRecord.getHashV1 + userData.hashV1
     * }
     */
    public JSONObject getTransferData(String name) {
        JSONObject result = new JSONObject();
        if (!isInitialized()) {
            if (Logger.isDebug()) Logger.debug("Login Info initialization not completed, aborting.");
            return result;
        }
        
        JSONObject loginInfoRecord=new JSONObject();
        JSONObject storedData;
        LoginInfoRecord record;
        synchronized (loginLock) {
            storedData = getStoredData(name);
            record = (LoginInfoRecord) infoByLogin.get(resolve(name));
        }
         
        if (storedData!=null && record!=null) {
            JSONArray cards=new JSONArray();
            JSONArray pins=new JSONArray();
            try {
                LoginInfoRecord.CardStore cardStore=record.getCards();
                cardStore.toObjectJson("card_id", cards);
                LoginInfoRecord.PinStore pinStore=record.getPins();
                pinStore.toObjectJson("md5", pins);
                
                storedData = new JSONObject(storedData.toString());
                storedData.put("cards", cards);
                storedData.put("pins",pins);
                result.put("userData",storedData);
                
                record.toJson(loginInfoRecord);
                result.put("loginInfoRecord",loginInfoRecord);
                
                String hashV1 = "" + record.getHashV1() + storedData.optInt("hashV1");
                result.put("hashV1", hashV1);
                
            } catch (JSONException e) {
            }             
            return result;
        } else {
            return result;
        }
    }
    
    /**
     * If found, removes the given card from the stored user data
     * and saves the modified related LoginData.
     */
    private void removeCard(HashMap info,String card) {
        LoginInfoRecord record = (LoginInfoRecord) info.get(card);
        if (record == null) return;
        Logger.debug("Removing card from user '" + record.getUser() + "'.");
        LoginInfoRecord.CardStore store = record.getCards();
        store.remove(card);
        record.setCards(store);
    }
    
    
    /**
     * If found, removes the given pin code from the stored user data 
     * and saves the modified related LoginData.
     */
    private void removePin(HashMap info,String pin) {
        LoginInfoRecord record = (LoginInfoRecord) info.get(pin);
        if (record == null) return;
        Logger.debug("Removing pin from user '" + record.getUser() + "'.");
        LoginInfoRecord.PinStore store = record.getPins();
        store.remove(pin);
        record.setPins(store);
    }
    
    
    /**
     * @param login A non-null and non-empty name of user.
     * @param alias A non-null and non-empty alias for the given user, to be saved.
     */
    private void saveAlias(String login, String alias) {
        LoginInfoAlias infoAlias = (LoginInfoAlias) aliases.get(alias);
        if (null != infoAlias) {
            if (!infoAlias.getUser().equals(login)) { // Only if it was updated ...
                infoAlias.setUser(login);
                infoAlias.log.info("changed to '" + alias + "' -> '" + login + "'.");
            }
        } else { // Create a new record ...
            infoAlias = new LoginInfoAlias(alias, login);
            infoAlias.log.info("created.");
            aliases.put(alias, infoAlias);
        }
        infoAlias.markUpdated(); // recent action
        infoAlias.save();
    }
    
    
    /**
     * The External interface method for getting an {@link User} object for the given user name.
     * There is no query to server, only data stored in device is used.
     * @return Returns the {@link User} object or null when not found or an error has happened
     * during the retrieval (logged).
     */
    public User getStoredUser(String name) {
        try {
            name = Utils.trim(name);
            JSONObject src = getStoredData(name);
            if (null == src) return null;
            User result = SessionManager.getInstance().makeUser(src);
            return result;
        } catch (Exception e) {
            Logger.error("Error getting the user info from the local storage.", e);
            return null;
        }
    }

    
    /**
     * Converts the user info object from the new format to the old one.
     */
     private void translateUserV2(JSONObject user) throws JSONException {
        user.put("loginName", user.optString("username"));
        user.put("name", user.optString("fullname")); 
        JSONObject currency = user.optJSONObject("currency");
        user.put("currencyMask", currency.optString("mask"));
        user.put("currencyFractionDigits", currency.optString("precision"));
        JSONObject userPolicies = user.optJSONObject("userPolicies").optJSONObject("userPolicies");
        user.put("copyEnabled", userPolicies.optBoolean("copyEnabled"));
        user.put("sendEnabled", userPolicies.optBoolean("sendEnabled"));
        user.put("boxStore", userPolicies.optBoolean("boxStore"));
        user.put("usbStore", userPolicies.optBoolean("usbStore"));
        user.put("copySingleColorEnabled", userPolicies.optBoolean("copySingleColorEnabled"));
        user.put("copyColorEnabled", userPolicies.optBoolean("copyColorEnabled"));
        user.put("printEnabled", userPolicies.optBoolean("printEnabled"));
    }

     
    private class LoginInitializer extends Thread {
        
        private void loadInfo() throws Exception {
            int read = 0;
            removeAllInfo();
            
            // LoginInfoRecord ...
            HddStorageSecure hdd = HddStorageSecure.getInstance();
            String[] ids = hdd.listDir(LoginInfoRecord.INFO_PATH);
            int total = ids.length;
            for (int i = 0; i < ids.length ; i++) {
                String id = ids[i];
                LoginInfoRecord record = LoginInfoRecord.tryLoad(id);
                if (null == record || !record.isValid(true)) continue;
                read++;
                synchronized (loginLock) {
                    infoByLogin.put(record.getUser(), record);
                    if (!LoginInfoRecord.PinStore.isNullOrEmpty(record.getPins())) 
                    record.getPins().toInfo(infoByPin, record);
                    if (!LoginInfoRecord.CardStore.isNullOrEmpty(record.getCards())) 
                    record.getCards().toInfo(infoByCard, record);
                    /* No such action for the dataByLogin cache, because we do not 
                     * load the JSONObjects during initialization ...
                     */
                }
            }
            
            // LoginInfoAlias...
            ids = hdd.listDir(LoginInfoAlias.INFO_PATH);
            total += ids.length;
            for (int i = 0; i < ids.length ; i++) {
                String id = ids[i];
                LoginInfoAlias alias = LoginInfoAlias.tryLoad(id);
                if (null == alias || !alias.isValid(true)) continue;
                read++;
                synchronized (loginLock) {
                    aliases.put(alias.getAlias(), alias);
                }
            }
            
            Logger.finer("Login Info initializer read " + total + " items "
                    + "total " + read + " active.");
        }
        
        
        /**
         * Creates the info/data directories in the secure storage. 
         * @throws IOException When thrown. 
         */
        private void createLoginFolders() throws IOException {
            HddStorageSecure hdd = HddStorageSecure.getInstance();
            if (!hdd.exists(LoginInfoRecord.INFO_PATH)) { 
                Logger.finer("Creating login info record info directory.");
                hdd.mkDir(LoginInfoRecord.INFO_PATH);
            }
            if (!hdd.exists(LoginInfoRecord.DATA_PATH)) {
                Logger.finer("Creating login info record data directory.");
                hdd.mkDir(LoginInfoRecord.DATA_PATH); 
            }
            if (!hdd.exists(LoginInfoAlias.INFO_PATH)) {
                Logger.finer("Creating login info alias directory.");
                hdd.mkDir(LoginInfoAlias.INFO_PATH);
            }
        }
        
        public void run() {
            try {
                synchronized (Terminal.appLock) {
                    /* Mechanism for the main thread to wait until all
                     * critical initialization is done ...
                     */
                }
                Logger.info("Login Info Initializer thread has started.");
                int attempt = 0;
                long start = System.currentTimeMillis();
                long lastErrTime = 0;
                while (!interrupted() && AppState.isRunning()) {
                    try {
                        while (!HddStorageSecure.getInstance().isReady()) {
                            if (Logger.mayRepeat(lastErrTime)) {
                                Logger.finer("HDD storage not ready, login info initialization pending.");
                                lastErrTime = System.currentTimeMillis();
                            }
                            sleep(Utils.randInt(3000, 7000));
                        }
                        createLoginFolders();
                        loadInfo();
                        Logger.info("Login Info initialization completed in " 
                                + Utils.format((System.currentTimeMillis() - start) / 1000.0, 3) + " seconds.");
                        synchronized (loginLock) {
                            initialized = true;
                            /* notifyAll() instead of notify() because some other 
                             * threads may be waiting for more specific conditions
                             * to be met in this synchronized-by-lore scope ...
                             */
                            loginLock.notifyAll();
                        }
                        synchronized (Terminal.appLock) {
                            // Notify the main thread that the initialization is done
                            Terminal.appLock.notifyAll();
                            return;
                        }
                    } catch (IOException e) {
                        if (MAX_INIT_RETRIES == attempt++) {
                            throw e;
                        }
                        Logger.finer("Exception during login info initialization, retry scheduled "
                                + "in 30 seconds.", e);
                        /* If interrupted during the sleep, the exception should bubble up and the
                         * thread shall terminate.
                         */
                        sleep(30 * 1000);
                    }
                }
            } catch (InterruptedException e) {
                Logger.info("Login Info Initializer thread interrupted.", e);
                return;
            } catch (Exception e) {
                Terminal.getInstance().fail("Uncaught exception in the Login Info "
                        + "Initializer thread.", e);
            } finally {
                Logger.info("The Login Info Initializer thread is terminating.");
            }
        }
    }
    
    
    private class LoginWatcher extends Thread {
        
        private int checkFiles(String[] files, HashMap infoByFile, String infoDir, String dataDir) 
        throws IOException {
            int cnt = 0;
            for (int i = 0; i < files.length; i++) {
                String fn = files[i];
                LoginInfo info = (LoginInfo) infoByFile.get(fn);
                if (null == info) {
                    if (Logger.isDebug()) Logger.debug("Login info file ID " + fn + " not parsed, deleting.");
                    HddStorageSecure.getInstance().delete(infoDir + "/" + fn);
                    cnt++;
                } else if (!info.isValid(true)) {
                    if (Logger.isDebug()) Logger.debug(info.toString() + " invalid, deleting.");
                    if (info instanceof LoginInfoRecord) deleteLoginInfo((LoginInfoRecord) info);
                    else deleteLoginInfo(info);
                    cnt++;
                }
            }
            return cnt;
        }
        
        
        /* Deletes the stored files that are not parsed or no longer valid,
         * returns the count of deleted items.
         */
        private int checkInfo() throws InterruptedException, IOException {
            int cnt = 0;
            // LoginInfoRecords ...
            HddStorageSecure hdd = HddStorageSecure.getInstance();
            
            HashMap infoByFile = new HashMap();
            String[] files; 
            synchronized (loginLock) {
                LoginInfo[] infos = (LoginInfo[]) infoByLogin.values().toArray(
                        new LoginInfo[infoByLogin.size()]);
                for (int i = 0; i < infos.length; i++) {
                    infoByFile.put(infos[i].getFileName(), infos[i]);
                }
                files = hdd.listDir(LoginInfoRecord.INFO_PATH);
            }
            cnt += checkFiles(files, infoByFile, LoginInfoRecord.INFO_PATH, LoginInfoRecord.DATA_PATH);
            synchronized (loginLock) {
                files = hdd.listDir(LoginInfoRecord.DATA_PATH);
            }
            cnt += checkFiles(files, infoByFile, LoginInfoRecord.DATA_PATH, LoginInfoRecord.DATA_PATH);
            // LoginInfoAlias...
            synchronized (loginLock) {
                infoByFile.clear();
                LoginInfo[] infos = (LoginInfo[]) aliases.values().toArray(
                        new LoginInfo[aliases.size()]);
                for (int i = 0; i < infos.length; i++) {
                    infoByFile.put(infos[i].getFileName(), infos[i]);
                }
                files = hdd.listDir(LoginInfoAlias.INFO_PATH);
            }
            cnt += checkFiles(files, infoByFile, LoginInfoAlias.INFO_PATH, null);
            return cnt;
        }
        
        
        public void run() {
            try {
                synchronized (Terminal.appLock) {}
                Logger.info("Login Info Watcher thread has started.");
                waitInitialized();
                while (!interrupted() && AppState.isRunning()) {
                    sleep(Utils.randInt(27 * 60 * 1000, 33 * 60 * 1000));
                    if (!HddStorageSecure.getInstance().isReady()) {
                        if (!AppState.is(AppState.SUSPENDED)) {
                            Logger.finer("MFP storage not ready, skipping the login info check.");
                        }
                        continue;
                    }
                    
                    try {
                        long start = System.currentTimeMillis();
                        if (Logger.isDebug()) Logger.debug("Login info check started.");
                        int cnt = checkInfo(); 
                        Logger.info("Login info watcher deleted " + cnt + " "
                                + "expired or invalid records; check duration " 
                                + Utils.format((System.currentTimeMillis() - start) / 1000.0, 3)            
                                + " seconds, next check in 30 minutes.");
                    } catch (IOException e) {
                        Logger.error("Error during the login info check, next check in 30 minutes.", e);
                    }
                }
            } catch (InterruptedException e) {
                /* Nothing needed to do ... */
            } catch (Exception e) {
                Terminal.getInstance().fail("Uncaught exception in the Login Info Watcher thread.", e);
            } finally {
                Logger.info("The Login Info Watcher thread is terminating.");
            }
        }
    }
    
    private LoginManagerSubject subject = new LoginManagerSubject();
    
    /* Publishes the received user info to the registered listeners.
     */
    public void notifyUserInfoReceived(int type, String name, String domain, String pwdPin, String card, JSONObject info) {
    	subject.invokeEvent(type, name, domain, pwdPin, card, info);
    }
    
    private class LoginManagerSubject extends Subject {

    	private int type;
        private String name;
        private String domain; 
        private String pwdPin;
        private String card;
        private JSONObject info;
        
        public synchronized void invokeEvent(int type, String name, String domain, 
        		String pwdPin, String card, JSONObject info) {
        	this.type = type;
            this.name = name;
            this.domain = domain;
            this.pwdPin = pwdPin;
            this.card = card;
            this.info = info;
            
            invokeEvent();
        }

        protected int invoke(Object listener) {
            LoginManagerListenerBase target = (LoginManagerListenerBase) listener;
            target.userInfoReceived(type, name, domain, pwdPin, card, info);
            return 0;
        }
    }
        
    public abstract static class LoginManagerListenerBase {
        public abstract void userInfoReceived(int type, String name, String domain, 
        		String pwdPin, String card, JSONObject info);
    }
    
    public void addListener(LoginManagerListenerBase listener) {
        subject.add(listener);
    }

    public void removeListener(LoginManagerListenerBase listener) {
        subject.remove(listener);
    }
    
    private class LoginManagerListener extends LoginManagerListenerBase {
        public void userInfoReceived(final int type, final String name, final String domain, 
        		final String pwdPin, final String card, JSONObject info) {
            if (null == info) return;
            synchronized (loginLock) {
                final String login = info.optString("loginName");
                if (Utils.isNullOrEmpty(login)) {
                    Logger.error("Received user info object contains no user name.");
                    return;
                }
                Logger.info("Storing user info for user '" + login +  "'.");
                
                if (!initialized) {
                    if (Logger.isDebug()) Logger.debug("Login Info initialization not completed, aborting.");
                    return;
                }
                
                // fill in missing PIN and card arrays from the login credentials
                try {
					JSONArray pins = info.optJSONArray("pins");
					JSONArray cards = info.optJSONArray("cards");

					if (pins == null) {
						pins = new JSONArray();
						if (!Utils.isNullOrEmpty(pwdPin))
							pins.put(new JSONObject().put("md5", Utils.md5(pwdPin)));
					}
					info.put("pins", pins);

					if (cards == null) {
						cards = new JSONArray();
						if (!Utils.isNullOrEmpty(card))
							cards.put(new JSONObject().put("card_id", card));
					}
					info.put("cards", cards);

				} catch (JSONException e) { }

                try {                    
                    final JSONObject data = SessionManager.getInstance().getOfflineData(info);
                    Utils.AsyncTask infoSaver = new Utils.AsyncTask() {
                        protected void payload() { storeData(name, login, data); }
                    };
                    infoSaver.start();
                } catch (JSONException e) {
                    Logger.error("Error processing user info object, ignoring.", e);
                    return;
                }
            }
        }
    }
    
    /** Starts a GUI login session.
     * @param type An integer from the {@link LoginType} values.
     * @param name User name or null.
     * @param domain The domain name or null when not needed.
     * @param pwdPin User (AD) password or PIN in plain text or null, depending on the login type.
     * @param card Plain text card or null, depending on the login type.
     * @param guest If true, this will start a guest login.
     * @return Boolean value speaking for login attempt success or failure.
     */
    protected boolean startGuiSession(int type, String name, String domain, String pwdPin, String card, boolean guest) {
        name = Utils.trim(name);
        domain = Utils.trim(domain);
        pwdPin = Utils.trim(pwdPin);
        card = Utils.trim(card);
        if (-1 == type) {
            type = ServerApi.getInstance().getLoginType(name, pwdPin, card);
        }
        if (!LoginType.isValid(type) || 6 == type) {
            Logger.error("Invalid login parameters, login aborted.");
            return false;
        }
        SessionObserver observer = null;
        boolean guarded = guest ? PropManager.getInstance().isGuestLoginGuarded() 
                : PropManager.getInstance().isUserLoginGuarded();
        if (guarded) {
            PaymentTerminal terminal = Device.getInstance().getPaymentTerminal();
            if (null == terminal || !terminal.isLoginGuard()) {
                Logger.error("Login guard needed, but no login-guard payment terminal connected.");
                GuiState.abortLogin(121);
                return false;
            }
            if (!terminal.isOnline()) { // Block any offline logins!
                Logger.error("Login guard needed, but login-guard payment terminal offline.");
                GuiState.abortLogin(121);
                return false;
            }
            // Login scanning procedure - asks the terminal for approval and token:
            int error = terminal.approveLogin(type, name, domain, pwdPin, card);
            if (0 != error) {
                GuiState.abortLogin(error);
                return false;
            }
            observer = terminal.getSessionObserver(type, name, domain, pwdPin, card, guest);
        }
        if (!PropManager.getInstance().isOfflineLoginActive()) {
            guestLogin = guest;
            return ServerApi.getInstance().startGuiSession(type, name, domain, pwdPin, card, observer);
        }
        
        Logger.finer("Starting an offline GUI login.");
        if (Authentication.getInstance().isUnlocked()) {
            Logger.error("The machine is currently unlocked, prohibiting a new login.");
            GuiState.abortLogin(120);
            return false;
        }
        
        if (!GuiState.setIfValid(GuiState.AUTHENTICATING)) {
            Logger.error("Current GUI state (" + GuiState.getAsString() 
                    + ") prohibits new login.");
            return false;
        }

        JSONObject src;
        synchronized (loginLock) {
            if (!initialized) {
                Logger.error("Login Info initialization not completed, GUI login aborted.");
                GuiState.abortLogin(120);
                return false;
            }
            LoginInfoRecord record = null;
            if (guest) {
                record = (LoginInfoRecord) infoByLogin.get(name);
            } else if (LoginType.hasPwd(type) && PropManager.getInstance().isPasswdLoginActive()) {
                record = (LoginInfoRecord) infoByLogin.get(resolve(name));
                boolean succes = false;
                JSONObject storedData;
                if (null != record && null != (storedData = getStoredData(record))) {
                    String authServerName = storedData.optString("authServer");
                    JSONArray storedAliases = storedData.optJSONArray("aliases");
                    JSONArray aliases = new JSONArray(); // temporary object only
                    for (int i = 0; null != storedAliases && i < storedAliases.length(); i++) aliases.put(storedAliases.opt(i));
                    aliases.put(name);
                    // AD login, authentication against the AD server ...
                    succes = LdapManager.getInstance().aunthenticate(aliases, pwdPin, authServerName);
                }
                if (!succes) {
                    // invalid username + password combination ...
                    Logger.error("Unknown or invalid User + password combination, login aborted.");
                    GuiState.abortLogin(100);
                    return false;
                }
            } else {
                LoginInfoRecord pinRecord = null;
                LoginInfoRecord cardRecord = null;
                if (!Utils.isNullOrEmpty(pwdPin)) {
                    pinRecord = (LoginInfoRecord) infoByPin.get(Utils.md5(pwdPin));
                }
                if (!Utils.isNullOrEmpty(card)) {
                    cardRecord = (LoginInfoRecord) infoByCard.get(card);
                }
                if (LoginType.isTwoFactor(type) && (null == pinRecord || !pinRecord.equals(cardRecord))) {
                    Logger.error("Unknown or invalid PIN + card combination, login aborted.");
                    GuiState.abortLogin(100);
                    return false;
                }
                record = (null != pinRecord)? pinRecord : cardRecord;
            }
            if (null == record) {
                Logger.error("Unknown login credentials, starting a neighbours query.");
                new DeviceLogin(type, domain, pwdPin, card, observer).start();
                return true;
            }
            record.log.info("used for GUI login");
            src = getStoredData(record);
            if (null == src) {
                record.log.error("user data loading failed, login aborted");
                GuiState.abortLogin(100);
                return false;
            }
        }
        guestLogin = guest;
        return SessionManager.getInstance().startGuiSession(src, observer);
    }
    
    
    private class DeviceLogin extends Thread {
        
        private final int type;
        String domain;
        String pwdPin;
        String card;
        SessionObserver observer;
        public DeviceLogin(int type, String domain, String pwdPin, String card, 
                           SessionObserver observer) {
            this.type = type;
            this.domain = domain;
            this.pwdPin = pwdPin;
            this.card = card;
            this.observer = observer;
        }
        
        public void run() {
            super.run();
            JSONObject userInfo = DeviceLink.getInstance().invokeFindUser(
                    domain, pwdPin, card);
            if (userInfo == null) {
                GuiState.abortLogin(100);
            } else {
                subject.invokeEvent(type, null, domain, pwdPin, card, userInfo);
                SessionManager.getInstance().startGuiSession(userInfo, observer);
            }
        }
        
    }
    
    
    private volatile boolean guestLogin;

    public boolean isGuestLogin() {
        return GuiState.isUserLoggedIn() && guestLogin;
    }
    
    public boolean getGuestLogin() { return guestLogin; }
    
    
    /**
     * Determines if the current GUI session, if any, is guarded by an payment 
     * terminal.
     * @return True if the current GUI session is active and guarded by a Payment 
     * Terminal, false otherwise.
     */
    public boolean isGuardedLogin() {
        PropManager pm = PropManager.getInstance();
        return GuiState.isUserLoggedIn() && (guestLogin? pm.isGuestLoginGuarded() : pm.isUserLoginGuarded());
    }
    
    /**
     * Determines if the current GUI session, if any, may be ended.
     * @return True if the session is not guarded, there is no payment terminal,
     * or the payment terminal allows the logout; false otherwise.
     */
    public boolean isLogoutAllowed() {
        PaymentTerminal pt = Device.getInstance().getPaymentTerminal();
        return !isGuardedLogin() || null == pt || pt.isLogoutAllowed();
    }
    
    /** Starts a GUI login session.
     * @param type An integer from the {@link LoginType} values.
     * @param name User name or null.
     * @param domain The domain name or null when not needed.
     * @param pwdPin User (AD) password or PIN in plain text or null, depending on the login type.
     * @param card Plain text card or null, depending on the login type.
     * @return Boolean value speaking for login attempt success or failure.
     */
    public boolean startGuiSession(int type, String name, String domain, String pwdPin, String card) {
    	return startGuiSession(type, name, domain, pwdPin, card, false);
    }

    
    /** Starts a GUI login session.
     * @param name User name/alias or null, depending on the login type.
     * @param domain The domain name or null when not needed.
     * @param pwdPin User (AD) password or PIN in plain text or null, depending on the login type.
     * @param card Plain text card or null, depending on the login type.
     * @return Boolean value speaking for login attempt success or failure.
     */
    public boolean startGuiSession(String name, String domain, String pwdPin, String card) {
        return startGuiSession(-1, name, domain, pwdPin, card);
    }
    
    
    /** Starts a guest GUI login session using the configured guest credentials.
     * @return Boolean value speaking for login attempt success or failure.
     */
    public boolean startGuestGuiSession() {
        if (!PropManager.getInstance().isGuestLoginEnabled()) {
            Logger.error("The guest login is disabled, login aborted.");
            GuiState.abortLogin(120);
            return false;
        }
        String name = PropManager.getInstance().getGuestName();
        String passwd = PropManager.getInstance().getGuestPassword();
        return startGuiSession(3, name, null, passwd, null, true);
    }
    
    
    /** Starts a direct print session. 
     * @return An error code, 0 on success.
     */
    public int startDirectPrintSession(String name) {
    	name = Utils.trim(name);
        if (!PropManager.getInstance().isOfflineLoginActive()) {
            return ServerApi.getInstance().startDirectPrintSession(name);
        }
        
        if (!isInitialized()) {
            if (Logger.isDebug()) Logger.debug("Login Info initialization not completed, aborting.");
            return 121;
        }
        
        Logger.finer("Starting an offline direct print login for user '" 
                + name + "'.");
        
        if (Authentication.getInstance().isUnlocked()) {
            Logger.error("The machine is currently unlocked, prohibiting a new direct print login.");
            return 120;
        }
        
        JSONObject src;
        synchronized (loginLock) {
            if (!initialized) {
                Logger.error("Login Info initialization not completed, direct "
                        + "print login aborted.");
                return 120;
            }
            String login = resolve(name);
            LoginInfoRecord record = (LoginInfoRecord) infoByLogin.get(login);
            if (null == record) {
                Logger.error("Unknown login name, direct print login aborted.");
                return 100;
            }
            record.log.info("used for direct print login");
            src = getStoredData(record);
            if (null == src) {
                record.log.error("user data loading failed, login aborted");
                return 120;
            }
        }
        
        boolean result = SessionManager.getInstance().startDirectPrintSession(src);
        return (result)? 0 : 120;
    }
    
    
    /** Searches for the given user. 
     * The parameters depend on which one is allowed for login by the {@link LoginType}.
     * @param name User name.
     * @param domain The domain name or null when not needed.
     * @param pwdPin User password or PIN in plain text or null, depending on the login type.
     * @param card Plain text card or null, depending on the login type.
     * @return Returns the stored user data or null.
     */
    public JSONObject findUser(String name, String domain, String pwdPin, String card) {
        synchronized (loginLock) {
            if (!initialized) {
                if (Logger.isDebug()) Logger.debug(
                        "Login Info initialization not completed, aborting.");
                return null;
            }
            String login = resolve(name);
            LoginInfoRecord record = (LoginInfoRecord) infoByLogin.get(login);
            Logger.debug("User name '" + name + "' resolved to '" + login 
                    + "' with record '" + record + "'.");
            
            if (record == null) {
                // Contrary to GUI or direct print login, we do not know in advance what may be given to us
                int type = ServerApi.getInstance().getLoginType(name, pwdPin, card);
                LoginInfoRecord pinRecord = null;
                LoginInfoRecord cardRecord = null;
                if (!Utils.isNullOrEmpty(pwdPin)) {
                    pinRecord = (LoginInfoRecord) infoByPin.get(Utils.md5(pwdPin));
                }
                if (!Utils.isNullOrEmpty(card)) {
                    cardRecord = (LoginInfoRecord) infoByCard.get(card);
                }
                if (LoginType.isTwoFactor(type) && (null == pinRecord || !pinRecord.equals(cardRecord))) {
                    Logger.error("Unknown or invalid PIN + card combination, No User returned.");
                    return null;
                }
                record = (null != pinRecord)? pinRecord : cardRecord;
                if (null == record) {
                    Logger.info("Unknown login credentials, no user found.");
                    return null;
                }
            }
            record.log.info("used for remote login");
            return getStoredData(record);
        }
    }
    
    /**
     * Removes the PIN and card mappings of the given user and those listed
     * in the transfer data.
     * 
     * @param user
     * @param transferData
     */
    public void removeStoredData(User user, JSONObject transferData) {
        synchronized (loginLock) {
            if (!initialized) {
                if (Logger.isDebug()) Logger.debug(
                        "Login Info initialization not completed, aborting.");
                return;
            }
            // USER SPECIFIC REMOVAL
            if (user != null) {
                LoginInfoRecord info = (LoginInfoRecord) infoByLogin.get(user.login);
                if (info != null) {
                    LoginInfoRecord.PinStore pin = info.getPins();
                    LoginInfoRecord.CardStore card = info.getCards();
                    
                    if (!LoginInfoRecord.PinStore.isNullOrEmpty(pin)) pin.removeFrom(infoByPin);
                    if (!LoginInfoRecord.CardStore.isNullOrEmpty(card)) card.removeFrom(infoByCard);
                }
            }
            
            if (transferData == null) return;
            
            JSONObject loginInfoRecord= transferData.optJSONObject("loginInfoRecord");
            
            if (loginInfoRecord == null) return;
            
            LoginInfoRecord.PinStore pinStore=new LoginInfoRecord.PinStore();
            pinStore.fromJson(loginInfoRecord.optJSONArray("pins"));
            pinStore.removeFrom(infoByPin);
            
            LoginInfoRecord.CardStore cardStore=new LoginInfoRecord.CardStore();
            cardStore.fromJson(loginInfoRecord.optJSONArray("cards"));
            cardStore.removeFrom(infoByCard);
            
        }
    }
}
