package cz.obranix.embedded.ricoh.gui.utils;

/**
 * This wrapper provides means to select an alternative display implementation.
 * Use the getInstance() to pick up the selected implementation.
 *
 */
public abstract class AltDisplay {
	// holding the singleton with the selected implementation
	private static AltDisplay instance;
	
	/**
	 * Returns the shared selected implementation, the same instance on every call.
	 */
	public static AltDisplay getInstance(){
		return instance;
	}
}
