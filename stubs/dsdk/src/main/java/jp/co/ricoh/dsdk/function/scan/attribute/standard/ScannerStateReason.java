// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute.standard;

public enum ScannerStateReason {
    CONNECTING_TO_DEVICE, COVER_OPEN, DOWN, LIFT_UP, MEDIA_JAM, ORG_SIZE_UNKNOWN, ORIGINAL_LEFT, ORIGINAL_SET, OTHER, PAUSED;
}
