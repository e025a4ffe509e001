// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.system;

/** Receives system events from SysEventManager (the type's name is the stand-in's own). */
public interface SysEventListener {
    void sysEventReceived(SysEvent event);
}
