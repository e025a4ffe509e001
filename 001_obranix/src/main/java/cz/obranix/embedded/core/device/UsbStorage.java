package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;

/**
 * The STORAGE API.
 *
 */
public abstract class UsbStorage extends StorageBase implements Module {

	// -------------------------------------------------------------------------
	
	/**
	 * The current USB storage implementation.
	 */
	protected static UsbStorage instance;
	
	/**
	 * Get the current USB storage implementation.
	 * @return
	 */
	public static UsbStorage getInstance() {
		return instance;
	}
	
	/**
	 * Initialize the USB storage.
	 * @param impl
	 */
	public static void setInstance(UsbStorage impl) {
		// The previous instance is unplugged before the swap so that only one implementation is
		// ever plugged; impl must be non-null.
		if (null != instance) {
			instance.unplug();
		}
		instance = impl;
		instance.plug();
	}
	
	/**
	 * Initialize the USB storage.
	 */
	public void setInstance(Module inst) {
		// Throws ClassCastException when inst is not a UsbStorage.
		setInstance((UsbStorage)inst);
	}
	
	/**
	 * Mount the USB to operating system as Mass Storage Unit.
	 */
	public void plug() {}
	
	/**
	 * Dismount the USB from the operating system.
	 */
	public void unplug() {}
	
	/**
	 * Lifecycle hooks do nothing by default.
	 */
	public void start() {}
	public void stop() {}
	public void suspend() {}
	public void resume() {}
	public void reconfigure(Properties last, Properties current) {}
	public void restart() {}
}
