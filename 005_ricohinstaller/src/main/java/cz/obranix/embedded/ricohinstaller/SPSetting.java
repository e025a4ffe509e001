/*
 * Holds a target value and a default for one service-program value, and lets callers check or
 * write either one against an SPValue; passing true to test or set picks the default, false the
 * target. String values are compared as text, byte values by the first byte of the value's array.
 */
package cz.obranix.embedded.ricohinstaller;

import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPValue;

abstract class SPSetting<T> {
    public SPSetting(T correctValue, T defaultValue) {
        this.correctValue = correctValue;
        this.defaultValue = defaultValue;
    }

    T defaultValue;
    T correctValue;

    public abstract boolean test(SPValue spValue, boolean defeault);

    public abstract void set(SPValue spValue, boolean defeault);

    static class StringSPSetting extends SPSetting<String> {
        public StringSPSetting(String correctValue, String defaultValue) {
            super(correctValue, defaultValue);
        }

        @Override
        public boolean test(SPValue spValue, boolean defValue) {
            String s = spValue.toString();
            String value = getValue(defValue);
            // A null expected value matches an empty string read back.
            if (value == null) {
                return "".equals(s);
            }
            return value.equals(s);
        }

        @Override
        public void set(SPValue spValue, boolean defValue) {
            spValue.setValue(getValue(defValue));
        }
    }

    protected T getValue(boolean defeault) {
        return defeault ? defaultValue : correctValue;
    }

    static class ByteSPSetting extends SPSetting<Byte> {
        /**
         * The ints are narrowed to byte, so 0xffff is stored as -1.
         */
        public ByteSPSetting(int correctValue, int defaultValue) {
            super((byte) correctValue, (byte) defaultValue);
        }

        @Override
        public boolean test(SPValue spValue, boolean defValue) {
            ByteArray byteArray = spValue.getByteArray();
            // Only the first byte is compared; any further bytes are ignored.
            return byteArray.getArray()[0] == getValue(defValue);
        }

        @Override
        public void set(SPValue spValue, boolean defValue) {
            // Writes a new one-byte array, replacing whatever the value held.
            spValue.setByteArray(new ByteArray(new byte[]{getValue(defValue)}));
        }
    }
}
