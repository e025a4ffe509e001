package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.device.Device;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract parent of the session data object, completed by the local profile manager.
 */
public abstract class SessionScanProfile extends SessionCredit
{
	protected SessionScanProfile(JSONObject src)
		throws JSONException
	{
		super(src);
	}

	/** Profile selected by the user. Can take the INVALID value, if invalidated. */
	private volatile ScanProfile activeProfile= ScanProfile.INVALID;

	/**
	 * Profiles loaded in this session that allow caching, keyed by their cache key.
	 * The access is synchronized by Terminal.appLock.
	 */
	private final HashMap profileCache= new HashMap();

	/**
	 * Reads the volatile field without taking appLock. Writers assign it under the lock, so a
	 * caller sees either the old or the new profile.
	 */
	public ScanProfile getActiveScanProfile()
	{
		return activeProfile;
	}
	
	
	/** Returns the indication, whether a valid profile is currently selected. */
	public boolean isScanProfileSelected()
	{
	    return activeProfile.isValid();
	}

	/**
	 * Every failure after the ID check leaves activeProfile INVALID, so isScanProfileSelected()
	 * then reports false. A zero ID selects the default profile, which is neither cached nor
	 * passed through initProfile(). An exception from loading propagates with the previous profile
	 * still selected.
	 */
	public boolean selectScanProfile(ScanProfileManager.ProfileInfo info)
      throws Exception
	{
	    if (!info.isValid())
	    {
            if (Logger.isFiner()) Logger.finer(new StringBuffer().append(info.getLogHdr()).append("invalid, aborting.").toString());
            synchronized (Terminal.appLock)
            {
                activeProfile = ScanProfile.INVALID;
            }
	        return false;
	    }

		if (0 == info.getId())
		{
            // The ID of this profile is provided as zero. Use the default profile.

            Logger.finer("Selecting the default profile.");
            synchronized (Terminal.appLock)
            {
                activeProfile= ScanProfile.getDefaultProfile(info);
            }
            return true;
		}

		if (Logger.isDebug()) Logger.debug(new StringBuffer().append(info.getLogHdr()).append("is being resolved.").toString());
		ScanProfile profile = null;

        synchronized (Terminal.appLock)
        {
            // At first, check if this entry is already cached - avoid to invalidate the previously selected profile.

            profile = (ScanProfile)this.profileCache.get(info.getCacheKey());

            if (null != profile)
            {
                // Was found.

                if (Logger.isFiner()) Logger.finer(new StringBuffer().append(info.getLogHdr()).append("found in the session cache.").toString());

                // A cached instance is reused, so it is initialised again for the current target
                // action. initProfile() first unlocks any settings an earlier selection locked.
                initProfile(profile, info.getTargetAction());
                this.activeProfile= profile;
                return true;
            }
        }


        // If still here, the profile is not cached.
        // Load it and test.

        profile = ScanProfileManager.getInstance().loadProfile(info);

        synchronized (Terminal.appLock)
        {
            // From now on, invalidate the previous content of the active profile,
            // so it stays invalid if this profile fails to load.

            this.activeProfile= ScanProfile.INVALID;

            if (null == profile)
            {
                if (Logger.isFiner()) Logger.finer(new StringBuffer().append(info.getLogHdr()).append("invalid, aborting.").toString());
                return false;
            }

            if (!profile.isValid())
            {
                if (Logger.isFiner()) Logger.finer(new StringBuffer().append(info.getLogHdr()).append("invalid, aborting.").toString());
                return false;
            }

            // Cache the profile, if it allows caching, as the user may use it
            // more than once in this session.

            if (profile.hasCacheKey())
            {
                Logger.finer("Storing the profile in the session cache.");
                // Stored under the info's cache key, the same key the lookup above uses.
                this.profileCache.put(info.getCacheKey(), profile);
            }

            initProfile(profile, info.getTargetAction());
            this.activeProfile= profile;
            return true;
        }
	}
	
	protected void initProfile(ScanProfile profile, int targetAction)
	{
		// Unlocking first keeps copy restrictions applied during an earlier selection of the same
		// cached profile from carrying over to another action.
		profile.unlock();
		
		switch (targetAction)
		{
		  case 4: // copy target
			initCopySettings(profile);
			break;
		}
	}
	
	
	protected void initCopySettings(ScanProfile profile)
	{
		// If color mode is not allowed or not available, force BW.
        final ScanProfile.SettingsProfileField field = profile.getSettingField(101);
		if (null == field)
		{
			return;
		}
		
		// Color copy needs both the session permission and a color device. Otherwise the field is
		// locked and stays on the forced value until initProfile() unlocks it again.
		boolean  result = isCopyColorAllowed() && 0 != Device.getInstance().isColor();
		if (!result)
		{
			Logger.finer("Enforcing BW copy mode");
			field.lock();
			field.setSelectedScanParam(702);
		}
	}
}
