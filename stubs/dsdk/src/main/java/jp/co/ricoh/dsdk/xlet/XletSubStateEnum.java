// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.xlet;

public enum XletSubStateEnum {
    PWD_ENERGY;

    public int getValue() {
        return ordinal();
    }
}
