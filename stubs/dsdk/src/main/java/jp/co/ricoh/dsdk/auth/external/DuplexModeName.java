// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

public enum DuplexModeName {
    CHARGE_FACE_2;
}
