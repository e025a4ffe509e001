package cz.obranix.embedded.ricoh.usb.card;

import cz.obranix.embedded.core.LogWriter;

/**
 * Translates the key usage codes of a USB HID keyboard (a card reader that types the card
 * number) into characters.
 */
public class KeyBoard {
    /** Characters of usage codes 0x04 (a) to 0x38 (/), without and with shift; ' ' marks none. */
    private static final String PLAIN = "abcdefghijklmnopqrstuvwxyz1234567890     -=[]\\ ;'`,./";
    private static final String SHIFT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()     _+{}| :\"~<>?";
    private static final int FIRST = 0x04;
    private static final int SPACE = 0x2c;
    /** Keypad 1 to 9 and 0. */
    private static final int KEYPAD_FIRST = 0x59;
    private static final String KEYPAD = "1234567890";

    private final LogWriter log;

    public KeyBoard(LogWriter log) {
        this.log = log;
    }

    /**
     * @param hexUsageCode the usage code as hex digits, for example "1e"
     * @return the character typed, or "" for a code that types none
     */
    public String getData(String hexUsageCode, boolean shift) {
        int code = Integer.parseInt(hexUsageCode, 16);
        if (SPACE == code) {
            return " ";
        }
        int pos = code - FIRST;
        if (0 <= pos && pos < PLAIN.length() && ' ' != PLAIN.charAt(pos)) {
            return String.valueOf((shift ? SHIFT : PLAIN).charAt(pos));
        }
        pos = code - KEYPAD_FIRST;
        if (0 <= pos && pos < KEYPAD.length()) {
            return String.valueOf(KEYPAD.charAt(pos));
        }
        if (0 != code) {
            log.debug("Unknown key usage code " + hexUsageCode + ".");
        }
        return "";
    }
}
