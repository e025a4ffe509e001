package cz.obranix.embedded.ricoh.alt.core;

/**
 * Placeholder for a custom logger.
 */
public class AltLogger {

}
