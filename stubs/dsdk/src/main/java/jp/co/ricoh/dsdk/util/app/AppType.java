// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.util.app;

public enum AppType {
    COPY, SCAN, FAX, DOCUMENT, XLET
}
