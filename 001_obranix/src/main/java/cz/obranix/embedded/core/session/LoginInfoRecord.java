package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.HddStorageSecure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds additional data for authenticating current user.
 */
class LoginInfoRecord extends LoginInfo {
    public static String DATA_PATH = "/user/data";
    public static String INFO_PATH = "/user/info";
    private CardStore cardStore = new CardStore();
    private PinStore pinStore = new PinStore();
    private int storedDataSize;

    public LoginInfoRecord() {
    }

    public LoginInfoRecord(String id) {
        super(id);
    }

    /**
     * Returns true if this LoginInfoRecord is valid, false otherwise. Requires
     * access to the underlying file system.
     *
     * @param logState whether to log the current state.
     * @return true if this LoginInfoRecord is valid, false otherwise.
     */
    @Override
    public boolean isValid(boolean logState) {
        try {
            // The file length is read here only for the log message; isDataSizeValid reads it
            // again. An I/O error makes the record invalid rather than propagating.
            long dataSize = HddStorageSecure.getInstance().getFileLen(getDataPath());

            if (!isDataSizeValid()) {
                if (logState || Logger.isDebug()) {
                    log.error("invalid - stored and real user data sizes differ ("
                            + storedDataSize + " vs " + dataSize
                            + ")");
                }

                return false;
            }
        } catch (Exception e) {
            log.error("invalid - exception while accessing the user data file",
                    e);

            return false;
        }

        return super.isValid(logState);
    }

    /**
     * @return path to the identity file.
     */
    protected String getInfoPath() {
        return getFilePath(INFO_PATH, getId());
    }

    /**
     * @return path to the data file
     */
    private String getDataPath() {
        return getFilePath(DATA_PATH, getId());
    }

    protected void toJson(JSONObject dst) throws JSONException {
        super.toJson(dst);
        dst.put("pins", pinStore.toJson());
        dst.put("cards", cardStore.toJson());
        dst.put("storedDataSize", storedDataSize);
    }

    protected void parseJson(JSONObject src) throws JSONException {
        super.parseJson(src);

        // Older records kept a single "pin" or "cardId" value. It is moved into the store before
        // the arrays are read. Because add() skips duplicates, a value present in both forms is
        // kept once. Being added first, it is the oldest entry and is evicted if the arrays bring
        // four more.
        if (!Utils.isNullOrEmpty(src.optString("pin"))) {
            Logger.debug("Upgrading Data Store pin record");
            pinStore.add(src.optString("pin"));
        }

        if (!Utils.isNullOrEmpty(src.optString("cardId"))) {
            Logger.debug("Upgrading Data Store card record");
            cardStore.add(src.optString("cardId"));
        }

        pinStore.fromJson(src.optJSONArray("pins"));
        cardStore.fromJson(src.optJSONArray("cards"));
        // getInt throws when the key is absent, so a record without a stored size fails to load,
        // and tryLoad returns null for it.
        storedDataSize = src.getInt("storedDataSize");
    }

    /**
     * Loads the LoginInfoRecord from the specified id.
     *
     * @param id id of the stored info.
     * @return the loaded LoginInfoRecord.
     * @throws IOException   if the persistent data record cannot be accessed.
     * @throws JSONException if the record cannot be parsed.
     */
    public static LoginInfoRecord load(String id)
            throws IOException, JSONException {
        LoginInfoRecord result = new LoginInfoRecord(id);
        JSONObject src = Utils.loadJson(result.getInfoPath());

        result.parseJson(src);
        result.log.debug("loaded");

        return result;
    }

    /**
     * Loads the LoginInfoRecord from the specified id.
     *
     * @param id id of the stored info.
     * @return the loaded LoginInfoRecord, or null if the info cannot be loaded.
     */
    public static LoginInfoRecord tryLoad(String id) {
        try {
            return load(id);
        } catch (Exception e) {
            Logger.error("Error loading login info for ID " + id + ".", e);

            return null;
        }
    }

    /**
     * Deletes this LoginInfo and its data from the persistent storage.
     *
     * @throws IOException if the persistent data record cannot be accessed.
     */
    public void delete() throws IOException {
        // The identity record is removed before the data file, and deleteData also resets the
        // stored size to 0.
        super.delete();
        deleteData();
    }

    /**
     * Deletes the user's data for this login info.
     *
     * @throws IOException if the persistent data record cannot be accessed.
     */
    public void deleteData() throws IOException {
        HddStorageSecure.getInstance().delete(getDataPath());
        storedDataSize = 0;
    }

    /**
     * Returns the user's data for this login info.
     *
     * @return the user's data for this login info.
     */
    public JSONObject getData() {
        try {
            if (!isValid(true)) {
                return null;
            }

            JSONObject result = Utils.loadJson(getDataPath());
            log.finer("user data loaded from local storage");

            if (Logger.isDebug()) {
                log.debug(result.toString());
            }

            return result;
        } catch (Exception e) {
            log.error("exception while accessing the user data file", e);

            return null;
        }
    }

    /**
     * Sets the user's data for this login info.
     *
     * @param data the user's data to be set.
     * @param updated whether to mark this record as updated.
     */
    public void storeData(JSONObject data, boolean updated) {
        try {
            String path = getDataPath();

            Utils.saveJson(data, path);

            // The size is taken from the written file and then persisted by save(), so a later
            // isValid compares against what is actually on disk. Failures are only logged and the
            // caller is not told.
            storedDataSize = (int) HddStorageSecure.getInstance()
                    .getFileLen(path);
            log.finer("user data saved to local storage");

            if (updated) {
                markUpdated();
            }

            save();
        } catch (Exception e) {
            log.error("exception while accessing the user data file", e);
        }
    }

    /**
     * Returns the size of the stored user data or 0 if none are stored.
     *
     * @return the size of the stored user data or 0 if none are stored.
     */
    public int getStoredDataSize() {
        return storedDataSize;
    }

    /**
     * Returns true if the stored size of the user data is valid.
     *
     * @return true if the stored size of the user data is valid.
     */
    public boolean isDataSizeValid() {
        try {
            long dataSize = HddStorageSecure.getInstance().getFileLen(getDataPath());

            // A stored size of 0 always counts as invalid, so a record whose data was deleted, or
            // never stored, reports no usable data even if an empty file exists.
            return (0 < storedDataSize) && (storedDataSize == dataSize);
        } catch (IOException e) {
            log.error("exception while accessing the user data file", e);

            return false;
        }
    }

    /**
     * Getter for property pins.
     *
     * @return Value of property pins.
     */
    public PinStore getPins() {
        return pinStore;
    }

    /**
     * Setter for property pins.
     *
     * @param pin New value of property pins.
     */
    public void setPins(PinStore pin) {
        pinStore = pin;
        // The manager is told about the replacement so the change gets persisted.
        LoginManager.getInstance().markAsModified(this);
    }

    /**
     * Getter for property cards.
     *
     * @return Value of property cards.
     */
    public CardStore getCards() {
        return cardStore;
    }

    /**
     * Setter for property cards.
     *
     * @param cardStore New value of property cards.
     */
    public void setCards(CardStore cardStore) {
        this.cardStore = cardStore;
        LoginManager.getInstance().markAsModified(this);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(32);
        sb.append("Login Info ID ");
        appendFileName(sb, getId());
        sb.append(" user '");
        sb.append(getUser());
        sb.append("'");

        return sb.toString();
    }

    /**
     * Combines both stores so that a change to any card or pin changes the result.
     */
    public int getHashV1() {
        int result = cardStore.hashCode();
        result = 31 * result + pinStore.hashCode();

        return result;
    }

    private static abstract class CardPinStore {
        protected final ArrayList store = new ArrayList(4);

        public static boolean isNullOrEmpty (CardPinStore store) {
            return null == store || store.store.isEmpty();
        }

        public ArrayList getAll () {
            return new ArrayList(store);
        }

        public synchronized boolean contains (String s) {
            return null != s && store.contains(s);
        }

        public synchronized JSONArray toJson () {
            JSONArray result = new JSONArray();

            for (int i = 0, end = store.size(); i < end; i++) {
                result.put(store.get(i));
            }

            return result;
        }

        /**
         * Each value becomes its own object {key: value}, appended to dst or to a new array when
         * dst is null.
         */
        public synchronized JSONArray toObjectJson (String key, JSONArray dst) throws JSONException {
            if (null == dst) {
                dst = new JSONArray();
            }

            for (int i = 0, end = store.size(); i < end; i++) {
                String s = (String) store.get(i);
                JSONObject pin = new JSONObject();

                pin.put(key, s);
                dst.put(pin);
            }

            return dst;
        }

        /**
         * A null array is accepted and leaves the store unchanged. Each entry goes through add(),
         * so an array of six values keeps only the last four.
         */
        public void fromJson (JSONArray src) {
            if (null == src) {
                return;
            }

            for (int i = 0, end = src.length(); i < end; i++) {
                add(src.optString(i));
            }
        }

        /**
         * Null, empty and duplicate values are ignored. The store keeps at most four values and
         * drops the oldest first, so adding a fifth value to [a,b,c,d] gives [b,c,d,e].
         */
        public synchronized void add (String s) {
            if (Utils.isNullOrEmpty(s)
                    || contains(s)) {
                return;
            }

            if (4 <= store.size()) {
                store.remove(0); // Remove the oldest
            }

            store.add(s);
        }

        public abstract void removeFrom (HashMap infoByKey);

        public synchronized void remove(String s) {
            if (null == s) {
                return;
            }

            store.remove(s);
        }

        /**
         * Maps every value in this store to the given record; a value already mapped to another
         * record is overwritten.
         */
        public synchronized void toInfo (HashMap info, LoginInfoRecord record) {
            for (int i = 0; i < store.size(); i++) {
                info.put(store.get(i), record);
            }
        }

        /**
         * The sum of element hashes does not depend on order, so [a,b] and [b,a] hash the same.
         */
        public synchronized int hashCode() {
            int result = 1;

            for (int i = 0; i < store.size(); i++) {
                String element = (String) store.get(i);

                result += element.hashCode();
            }

            return result;
        }
    }

    public static class PinStore extends CardPinStore {

        public void removeFrom (HashMap infoByPin) {
            ArrayList pinsToRemove = new ArrayList();
            // The values are copied into a separate list first because the record found in the map
            // may own this very store. Removing from it while iterating over it would break the
            // iteration.
            Iterator iterator = store.iterator();

            while (iterator.hasNext()) {
                String pin = (String) iterator.next();

                pinsToRemove.add(pin);
            }

            iterator = pinsToRemove.iterator();

            while (iterator.hasNext()) {
                String pin = (String) iterator.next();
                LoginInfoRecord record = (LoginInfoRecord) infoByPin.remove(pin);

                if (null != record) {
                    Logger.debug("Removing pin '" + pin + "' from user '" + record.getUser() + "'.");
                    record.getPins().remove(pin);
                } else {
                    Logger.debug("Pin '" + pin + "' was not assigned to any user previously.");
                }
            }
        }

    }

    public static class CardStore extends CardPinStore {

        public void removeFrom(HashMap infoByCard) {
            // The values are copied into a separate list first because the record found in the map
            // may own this very store. Removing from it while iterating over it would break the
            // iteration.
            ArrayList cardsToRemove = new ArrayList();
            Iterator iterator = store.iterator();

            while (iterator.hasNext()) {
                String card = (String) iterator.next();

                cardsToRemove.add(card);
            }

            iterator = cardsToRemove.iterator();

            while (iterator.hasNext()) {
                String card = (String) iterator.next();
                LoginInfoRecord record = (LoginInfoRecord) infoByCard.remove(card);

                if (null != record) {
                    Logger.debug("Removing card '" + card + "' from user '" + record.getUser() + "'.");
                    record.getCards().remove(card);
                } else {
                    Logger.debug("Card '" + card + "' was not assigned to any user previously.");
                }
            }
        }
    }
}
