package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.net.serverlink.ServerApi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ScanProfileManager implements Module {
	/**
	 * Read on every insertion into the global cache, so a change takes effect with the next stored
	 * profile.
	 */
	public static int MAX_CACHE_SLOTS = 12;

	// -------------------------------------------------------------------------------
	// Singleton
	// -------------------------------------------------------------------------------
	protected static ScanProfileManager instance = null;

	public static ScanProfileManager getInstance() {
		return instance;
	}

	/**
	 * The previous instance is unplugged before the new one is plugged. impl must not be null,
	 * because plug() is called on it.
	 */
	public static void setInstance(ScanProfileManager impl) {
		if (null != instance) {
			instance.unplug();
		}
		instance = impl;
		instance.plug();
	}

	// Module interface
	public void setInstance(Module inst) {
		// Throws ClassCastException unless inst is a ScanProfileManager.
		setInstance((ScanProfileManager) inst);
	}

	public void plug() {
	}

	public void unplug() {
	}

	public void start() {
	}

	public void stop() {
	}

	public void suspend() {
	}

	public void resume() {
	}

	public void reconfigure(Properties last, Properties current) {
	}

	public void restart() {
	}

	/**
	 * Insertion-ordered map, so eviction drops the oldest stored profile, not the least recently
	 * read one. removeEldestEntry runs after each put, so with 12 slots a 13th insertion trims the
	 * map back to 12.
	 */
	private final LinkedHashMap globalProfileCache = new LinkedHashMap() {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			boolean result = MAX_CACHE_SLOTS < super.size();
			if (result && Logger.isFiner()) {
				ScanProfile old = (ScanProfile) eldest.getValue();
				Logger.finer(new StringBuffer().append(
						"Profiles cache full, removing eldest entry id ")
						.append(old.getId()).append(".").toString());
			}
			return result;
		}
	};

	public void clearGlobalCache() {
		synchronized (globalProfileCache) {
			globalProfileCache.clear();
		}
	}

	/**
	 * Describes a profile to be passed to the loadProfile method: its id,
	 * format version, language, cache key base, defaults and target action.
	 */
	public static class ProfileInfo {
		private int id;
		private int version;
		private String langId;
		private String cacheKeyBase;
		private JSONObject defaults;
		private int targetAction;

		public ProfileInfo(JSONObject src, String langId, int targetAction) {
			this.id = -1;
			this.langId = "en";
			this.cacheKeyBase = "";
			this.langId = langId;
			this.targetAction = targetAction;
			initialize(src);
		}

		protected void initialize(JSONObject src) {
			if (null == src) {
				return;
			}
			// A missing id stays -1, which isValid rejects. A null src leaves id at -1 too, so
			// INVALID is never valid.
			id = src.optInt("id", -1);
			version = src.optInt("version");
			cacheKeyBase = src.optString("cacheKey");
			this.defaults = src.optJSONObject("defaults");
		}

		public int getId() {
			return id;
		}

		public int getVersion() {
			return version;
		}

		public JSONObject getDefaults() {
			return defaults;
		}

		/**
		 * Returns the target action of the profile.
		 * 
		 * @return the target action.
		 */
		public int getTargetAction() {
			return targetAction;
		}

		public String getLangId() {
			return langId;
		}

		public void setLangId(String langId) {
			this.langId = langId;
		}

		public String getLogHdr() {
			return new StringBuffer().append("Profile id ").append(id)
					.append(" cacheKey '").append(getCacheKey()).append("' ")
					.toString();
		}

		/**
		 * No separator is used: base "p", id 12 and language "cs" give "p12cs".
		 */
		protected String getCacheKey() {
			return new StringBuffer().append(cacheKeyBase).append(id)
					.append(langId).toString();
		}

		/**
		 * Version 0 is what optInt yields when the version is absent, and it is accepted. Any
		 * other version must not exceed ScanProfile.getItemMaxVersion().
		 */
		public boolean isValid() {
			return -1 != id && (0 == version || version <= ScanProfile.getItemMaxVersion());
		}

		public static final ProfileInfo INVALID = new ProfileInfo(null, "en", 0);
	}

	/**
	 * Subclasses can override this to build a different ScanProfile type.
	 */
	protected ScanProfile makeScanProfile(JSONObject src, int targetAction) {
		return new ScanProfile(src, targetAction);
	}

	/**
	 * @param info
	 *            the description of the profile to load
	 * @return a duplicated ScanProfile instance in case of success, null
	 *         otherwise.
	 * @throws Exception
	 *             if loading the profile from the server fails
	 */
	public ScanProfile loadProfile(ProfileInfo info) throws Exception {
		if (!info.isValid()) {
			Logger.finer(new StringBuffer().append(info.getLogHdr()).append(
					"invalid, aborting.").toString());
			return null;
		}
		ScanProfile result;
		/*
		 * steps: 1. check the global cache, return a duplicate if found 2. load
		 * JSONObject from the server 3. create the profile and initialize it
		 * with the JSON object 4. check the id match 5. cache the result if it
		 * has a cache key
		 */
		synchronized (globalProfileCache) {
			// Only the lookup holds the lock. The server load below runs unlocked, so two
			// concurrent misses may both load the profile, and the later put wins.
			result = (ScanProfile) globalProfileCache.get(info.getCacheKey());
		}
		if (null != result) {
			Logger.finer(new StringBuffer().append(info.getLogHdr()).append(
					"found in the global cache.").toString());
			// Callers get the result of duplicate(), never the cached instance itself.
			return (ScanProfile) result.duplicate();
		}
		Logger.finer(new StringBuffer().append(info.getLogHdr()).append(
				"not cached, loading from the server.").toString());

		JSONObject src = ServerApi.getInstance().getProfile(info.getId(), info.getLangId());
		if (null == src) {
			return null;
		}
		result = makeScanProfile(src, info.targetAction);
		if (!result.isValid()) {
			return null;
		}
		// A mismatch is only logged. The profile is still returned and cached under the requested
		// id's key.
		if (result.getId() != info.getId()) {
			Logger.error(new StringBuffer().append("Profile info ID ").append(
					info.getId()).append(" differs from the returned scan profile ID ")
					.append(result.getId()).append(", server side error?").toString());
		}
		Logger.finer(new StringBuffer().append(result.getLogHdr()).append("loaded.").toString());

		if (result.hasCacheKey()) {
			// Only profiles with a cache key are stored in the global cache.
			Logger.finer("Storing the profile in the global cache.");
			synchronized (globalProfileCache) {
				globalProfileCache.put(info.getCacheKey(), result);
			}
		}
		return (ScanProfile) result.duplicate();
	}

}
