// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.print.attribute.standard;

public enum MediaSizeName {
    FOLIO, ISO_A3, ISO_A3_FAX, ISO_A4, ISO_A4_FAX, ISO_A5, ISO_A6, JIS_B4, JIS_B5, JIS_B6, LEDGER, LEDGER_FAX, NA_LEGAL, NA_LEGAL_FAX, NA_LETTER, NA_LETTER_FAX;
}
