/*
 * Exposes one integer, a dialogs version, for implementers to report.
 */
package cz.obranix.embedded.core;

public interface ClientApiInfo {
    
    public int getDialogsVersion();
    
}
