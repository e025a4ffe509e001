/*
 * Restricts the generic scan profile to parameter values this device accepts. When the base class
 * resolves a parameter, initScanParam checks it against the per-category tables and rules in
 * isParamSupported. If the value is rejected, it either returns -1 or asks getSubstituteParam for
 * a replacement, which falls back to the per-type default from getDefaultScanParam. Dialog fields
 * are read only for whitelisted field types. The nested fax profile narrows the field whitelist
 * and adds size and fax-resolution tables, delegating everything else to the outer class.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.device.ScanParams;
import cz.obranix.embedded.core.gui.dialog.Dialog;
import cz.obranix.embedded.core.gui.dialog.DialogField;
import cz.obranix.embedded.core.session.ScanProfile;

import java.util.Arrays;

import org.json.JSONObject;

public class RicohScanProfile extends ScanProfile {


    /**
     * Must stay sorted ascending, because isParamSupported looks values up with
     * Arrays.binarySearch; the same holds for SUPPORTED_RES and SUPPORTED_COLORS.
     */
    public static final int[] SUPPORTED_FORMATS = {
            101,
            102,
            103,
            105

    };

    public static final int[] SUPPORTED_RES = {
            501,
            502,
            503,
            504
    };

    public static final int[] SUPPORTED_COLORS = {
            702,
            703,
            704
    };

    public RicohScanProfile(JSONObject src, int targetAction) {
        super(src, targetAction);
    }

    RicohScanProfile(ScanProfile src) {
        super(src);
    }

    /**
     * Example: if the base resolves a resolution to 506, it is not in SUPPORTED_RES, so the result
     * is 504 when substitute is set and -1 when it is not.
     */
    protected int initScanParam(int param, int type, boolean substitute) {


        param = super.initScanParam(param, type, substitute);
        if (this.isParamSupported(param)) {
            return param;
        } else {
            if (!substitute) {
                return -1;
            }

            return getSubstituteParam(param, type);

        }
    }

    /**
     * Categories are tested in order and the first matching check decides. Format, resolution and
     * colour values must be in their table. In each other listed category every value is accepted
     * except the single one it is compared against, and a value of no known category is accepted.
     */
    protected boolean isParamSupported(int param) {

        if (ScanParams.IntScanParam.isFormatParam(param)) {
            return 0 <= Arrays.binarySearch(SUPPORTED_FORMATS, param);
        } else if (ScanParams.IntScanParam.isResParam(param)) {
            return 0 <= Arrays.binarySearch(SUPPORTED_RES, param);
        } else if (ScanParams.IntScanParam.isColorParam(param)) {
            return 0 <= Arrays.binarySearch(SUPPORTED_COLORS, param);
        } else if (ScanParams.IntScanParam.isSidesParam(param)) {
            return 300 != param;
        } else if (ScanParams.IntScanParam.isDensityParam(param)) {
            return 1200 != param;
        } else if (ScanParams.IntScanParam.isSeparationParam(param)) {
            return 900 != param;
        } else if (ScanParams.IntScanParam.isMixedSizeParam(param)) {
            return 1700 != param;
        } else if (ScanParams.IntScanParam.isSizeParam(param)) {
            return 1300 != param;
        } else if (ScanParams.IntScanParam.isImageParam(param)) {
            return 1000 != param;
        } else if (ScanParams.IntScanParam.isContinuousParam(param)) {
            return 800 != param;
        } else if (ScanParams.IntScanParam.isMixedSizeParam(param)) {
            return 800 != param;
        } else {
            return true; //Unknown type of parameter
        }
    }

    /**
     * Only the listed values have a fixed replacement: 105 becomes 101, 505 or 506 becomes 504,
     * and 701 becomes 702. Any other value, or a category without a mapping, gets
     * getDefaultScanParam(type), which is -1 for an unknown type.
     */
    protected int getSubstituteParam(int param, int type) {
        if (ScanParams.IntScanParam.isFormatParam(param)) {
            switch (param) {
                case 105: {
                    return 101;
                }
                default:
                    break;
            }
        } else if (ScanParams.IntScanParam.isResParam(param)) {
            switch (param) {
                case 505:
                case 506:
                    return 504;
                default:
                    break;
            }
        } else if (ScanParams.IntScanParam.isColorParam(param)) {
            switch (param) {
                case 701: {
                    return 702;
                }
                default:
                    break;
            }
        }
        return getDefaultScanParam(type);
    }

    /**
     * A missing "type" reads as 0, which checkFieldType rejects, so such a field is INVALID just
     * like a null source.
     */
    public DialogField readField(JSONObject src) {

        if (null == src) {
            return DialogField.INVALID;
        }
        int type = src.optInt("type");
        if (this.checkFieldType(type)) {
            return super.readField(src);
        } else {
            return DialogField.INVALID;
        }
    }

    /**
     * Field types outside this list are dropped from the dialog; the fax subclass overrides this
     * to use its own set.
     */
    protected boolean checkFieldType(int type) {
        switch (type) {
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 108:
            case 300:
            case 301:
            case 302:
            case 500:
            case 501:
            case 502:
            case 503: {
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Uses this class's copy constructor so the copy keeps the same support rules.
     */
    public Dialog duplicate() {
        return new RicohScanProfile(this);
    }

    /**
     * Maps a parameter type to its default value, for example 100 gives 503 and 109 gives 1301; a
     * type not listed, such as 107, gives -1.
     */
    public int getDefaultScanParam(int type) {

        return (100 == type) ? 503 :
                (101 == type) ? 703 :
                        (105 == type) ? 902 :
                                (104 == type) ? 802 :
                                        (108 == type) ? 1201 :
                                                (106 == type) ? 1001 :
                                                        (102 == type) ? 101 :
                                                                (109 == type) ? 1301 :
                                                                        (103 == type) ? 301 :
                                                                                (112 == type) ? 1702 : -1;
    }

    /**
     * Fax variant: it accepts fewer field types and checks sizes and fax resolutions against its
     * own tables. Everything else uses the scan rules above.
     */
    public static class RicohFaxProfile extends RicohScanProfile {

        /**
         * Sorted ascending for binarySearch, as are the entries of SUPPORTED_FAX_RES.
         */
        private static final int[] SUPPORTED_SIZES = {
                1302,
                1303,
                1310,
                1311,
                1312,

        };

        public static final int[] SUPPORTED_FAX_RES = {
                1601,
                1602,
                1603
        };

        public RicohFaxProfile(JSONObject src, int targetAction) {
            super(src, targetAction);
        }

        RicohFaxProfile(ScanProfile src) {
            super(src);
        }

        protected boolean checkFieldType(int type) {
            switch (type) {
                case 108:
                case 109:
                case 300:
                case 302:
                case 500:
                case 501:
                case 502:
                case 503: {
                    return true;
                }
                default:
                    return false;
            }
        }

        /**
         * Size and fax-resolution values are decided here; every other category goes to the scan
         * checks, so a format value, for example, still has to be in SUPPORTED_FORMATS.
         */
        protected boolean isParamSupported(int param) {
            if (ScanParams.IntScanParam.isSizeParam(param)) {
                return 0 <= Arrays.binarySearch(SUPPORTED_SIZES, param);
            } else if (ScanParams.IntScanParam.isFaxResParam(param)) {
                return 0 <= Arrays.binarySearch(SUPPORTED_FAX_RES, param);
            } else {
                return super.isParamSupported(param);
            }
        }

        /**
         * Every unsupported size is replaced here: 1309 to 1313 map to 1311 and any other size to
         * 1303, so sizes never reach the type default. Fax resolution 1600 becomes 1601 and 1604
         * becomes 1603. Other fax resolutions fall out of the switch to the outer rules and then
         * to the type default.
         */
        protected int getSubstituteParam(int param, int type) {
            if (ScanParams.IntScanParam.isSizeParam(param)) {
                switch (param) {
                    case 1309:
                    case 1310:
                    case 1311:
                    case 1312:
                    case 1313:
                        return 1311;
                    default:
                        return 1303;
                }

            } else if (ScanParams.IntScanParam.isFaxResParam(param)) {
                switch (param) {
                    case 1600:
                        return 1601;
                    case 1604:
                        return 1603;

                }

            }
            return super.getSubstituteParam(param, type);
        }

        /**
         * Overrides two types: 109 now defaults to 1303 instead of 1301, and 111 to 1601; all
         * other types use the scan defaults.
         */
        public int getDefaultScanParam(int type) {

            return (109 == type) ? 1303 :
                    (111 == type) ? 1601 :
                            super.getDefaultScanParam(type);
        }

        /**
         * Keeps the fax subclass in copies, so a copied profile still applies the fax tables.
         */
        public Dialog duplicate() {
            return new RicohFaxProfile(this);
        }
    }

}
