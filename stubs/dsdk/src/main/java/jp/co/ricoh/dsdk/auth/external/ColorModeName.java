// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth.external;

public enum ColorModeName {
    CHARGE_BLACK, CHARGE_FULL_COLOR, CHARGE_MONO_COLOR, CHARGE_TWIN_COLOR;
}
