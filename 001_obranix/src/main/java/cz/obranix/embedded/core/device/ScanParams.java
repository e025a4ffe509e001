/*
 * Holds the settings of a scan job as fifteen int parameters, a file name and an array of
 * destinations, built from defaults, from another instance or from JSON. Every int value comes
 * from IntScanParam, where each parameter owns its own numeric block, so setIntParam and
 * getIntParam find the right field from the value alone. Destinations are ScanDestination objects
 * tagged with a DstType code. Shared singletons cover copy, USB, fax and the special mail targets,
 * and create/createFromJson map DEFAULT and mail entries back onto them. The first destination
 * decides whether the whole job counts as a send or a copy job.
 */
package cz.obranix.embedded.core.device;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.session.job.PageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code ScanParams} class represents the scan parameters used to start or store a scan job. The latter is represented by {@link ScanParams}.{@link ScanDestination} array.
 * <p>
 * The {@link #fileName} is used as scan file name when storing a job to a {@link ScanParams}.{@link DstType}.{@code USB} destination. Only one value from all the {@code INT_PARAM} constants can be
 * assigned to each scan parameter field. See: {@link #setIntParam(int)}
 *
 */
public class ScanParams {

    /**
     * Constants identifying possible scan parameter values.
     *
     */
    public static abstract class IntScanParam {

        /**
         * UNKNOWN is what getDefault and getIntParam return when a value falls in no block. It and
         * NONE lie below every block, so isValid rejects both.
         */
        public static final int UNKNOWN = -1;
        public static final int NONE = 0;

        /**
         * Each parameter owns a block whose START is also its DEFAULT and whose END is exclusive,
         * so the format block covers 100..105. The range checks below rely on the blocks never
         * overlapping.
         */
        public static final int FMT_START = 100;
        public static final int FMT_DEFAULT = FMT_START;
        public static final int FMT_PDF = 101;
        public static final int FMT_JPEG = 102;
        public static final int FMT_TIFF = 103;
        public static final int FMT_XPS = 104;
        public static final int FMT_HCPDF = 105;
        public static final int FMT_END = 106;

        public static final int SIDES_START = 300;
        public static final int SIDES_DEFAULT = SIDES_START;
        public static final int SIDES_ONE_SIDED = 301;
        public static final int SIDES_TWO_SIDED_LE = 302;
        public static final int SIDES_TWO_SIDED_SE = 303;
        public static final int SIDES_END = 304;

        public static final int RES_START = 500;
        public static final int RES_DEFAULT = RES_START;
        public static final int RES_100 = 501;
        public static final int RES_200 = 502;
        public static final int RES_300 = 503;
        public static final int RES_400 = 504;
        public static final int RES_600 = 505;
        public static final int RES_1200 = 506;
        public static final int RES_72 = 507;
        public static final int RES_END = 508;

        public static final int COLOR_START = 700;
        public static final int COLOR_DEFAULT = COLOR_START;
        public static final int COLOR_MONO = 701;
        public static final int COLOR_GRAY = 702;
        public static final int COLOR_AUTO = 703;
        public static final int COLOR_FULL = 704;
        public static final int COLOR_END = 705;

        public static final int CONTINUOUS_START = 800;
        public static final int CONTINUOUS_DEFAULT = CONTINUOUS_START;
        public static final int CONTINUOUS_ON = 801;
        public static final int CONTINUOUS_OFF = 802;
        public static final int CONTINUOUS_END = 803;

        public static final int SEPARATION_START = 900;
        public static final int SEPARATION_DEFAULT = SEPARATION_START;
        public static final int SEPARATION_ON = 901;
        public static final int SEPARATION_OFF = 902;
        public static final int SEPARATION_END = 903;

        public static final int IMAGE_START = 1000;
        public static final int IMAGE_DEFAULT = IMAGE_START;
        public static final int IMAGE_TEXT_PHOTO = 1001;
        public static final int IMAGE_PHOTO = 1002;
        public static final int IMAGE_TEXT = 1003;
        public static final int IMAGE_END = 1004;

        public static final int ORIENT_START = 1100;
        public static final int ORIENT_DEFAULT = ORIENT_START;
        public static final int ORIENT_TOP_ON_TOP = 1101;
        public static final int ORIENT_TOP_ON_LEFT = 1102;
        public static final int ORIENT_END = 1103;

        public static final int DENSITY_START = 1200;
        public static final int DENSITY_DEFAULT = DENSITY_START;
        public static final int DENSITY_AUTO = 1201;
        public static final int DENSITY_LOWEST = 1202;
        public static final int DENSITY_LOWER = 1203;
        public static final int DENSITY_LOW = 1204;
        public static final int DENSITY_NORMAL = 1205;
        public static final int DENSITY_HIGH = 1206;
        public static final int DENSITY_HIGHER = 1207;
        public static final int DENSITY_HIGHEST = 1208;
        public static final int DENSITY_END = 1209;

        public static final int SIZE_START = 1300;
        public static final int SIZE_DEFAULT = SIZE_START;
        public static final int SIZE_AUTO = 1301;
        public static final int SIZE_A3 = 1302;
        public static final int SIZE_A4 = 1303;
        public static final int SIZE_A5 = 1304;
        public static final int SIZE_A6 = 1305;
        public static final int SIZE_B4 = 1306;
        public static final int SIZE_B5 = 1307;
        public static final int SIZE_B6 = 1308;
        public static final int SIZE_FOLIO = 1309;
        public static final int SIZE_LEDGER = 1310;
        public static final int SIZE_LETTER = 1311;
        public static final int SIZE_LEGAL = 1312;
        public static final int SIZE_STATEMENT = 1313;
        public static final int SIZE_END = 1314;

        /**
         * The copies block spans 1400..1499 with no named values inside it. COPIES_END equals
         * DUPLEX_START, and the exclusive upper bounds keep 1500 in the duplex block only.
         */
        public static final int COPIES_START = 1400;
        public static final int COPIES_DEFAULT = COPIES_START;
        public static final int COPIES_END = 1500;

        public static final int DUPLEX_START = 1500;
        public static final int DUPLEX_DEFAULT = DUPLEX_START;
        public static final int DUPLEX_ONE_SIDED = 1501;
        public static final int DUPLEX_TWO_SIDED_LR = 1502;
        public static final int DUPLEX_TWO_SIDED_TOP = 1503;
        public static final int DUPLEX_END = 1504;

        public static final int FAX_RES_START = 1600;
        public static final int FAX_RES_DEFAULT = FAX_RES_START;
        public static final int FAX_RES_NORMAL = 1601;
        public static final int FAX_RES_FINE = 1602;
        public static final int FAX_RES_SUPER = 1603;
        public static final int FAX_RES_ULTRA = 1604;
        public static final int FAX_RES_END = 1605;

        public static final int MIXED_SIZE_START = 1700;
        public static final int MIXED_SIZE_DEFAULT = MIXED_SIZE_START;
        public static final int MIXED_SIZE_ON = 1701;
        public static final int MIXED_SIZE_OFF = 1702;
        public static final int MIXED_SIZE_END = 1703;

        public static final int SKIP_BLANK_PAGE_START = 1800;
        public static final int SKIP_BLANK_PAGE_DEFAULT = SKIP_BLANK_PAGE_START;
        public static final int SKIP_BLANK_PAGE_ON = 1801;
        public static final int SKIP_BLANK_PAGE_OFF = 1802;
        public static final int SKIP_BLANK_PAGE_END = 1803;


        /**
         * Every isXxxParam check uses the pattern START <= value < END. For example,
         * isFormatParam(105) is true, while isFormatParam(106) is false because 106 is FMT_END.
         */
        public static boolean isFormatParam(final int value) {
            return FMT_START <= value && value < FMT_END;
        }

        public static boolean isSidesParam(final int value) {
            return SIDES_START <= value && value < SIDES_END;
        }

        public static boolean isResParam(final int value) {
            return RES_START <= value && value < RES_END;
        }

        public static boolean isColorParam(final int value) {
            return COLOR_START <= value && value < COLOR_END;
        }

        public static boolean isContinuousParam(final int value) {
            return CONTINUOUS_START <= value && value < CONTINUOUS_END;
        }

        public static boolean isSeparationParam(final int value) {
             return SEPARATION_START <= value && value < SEPARATION_END;
         }

        public static boolean isImageParam(final int value) {
            return IMAGE_START <= value && value < IMAGE_END;
        }

        public static boolean isOrientParam(final int value) {
            return ORIENT_START <= value && value < ORIENT_END;
        }

         public static boolean isDensityParam(final int value) {
             return DENSITY_START <= value && value < DENSITY_END;
         }

        public static boolean isSizeParam(final int value) {
            return SIZE_START <= value && value < SIZE_END;
        }

        /**
         * The value is converted through PageFormat.fromIntScanParam and the result is classified
         * by PageFormat.isBig. No range check is done here first.
         */
        public static boolean isBigSize(final int value) {
            return PageFormat.isBig(PageFormat.fromIntScanParam(value));
        }

        public static boolean isCopiesParam(final int value) {
            return COPIES_START <= value && value < COPIES_END;
        }

        public static boolean isDuplexParam(final int value) {
            return DUPLEX_START <= value && value < DUPLEX_END;
        }

        public static boolean isFaxResParam(final int value) {
            return FAX_RES_START <= value && value < FAX_RES_END;
        }

        public static boolean isMixedSizeParam(final int value) {
            return MIXED_SIZE_START <= value && value < MIXED_SIZE_END;
        }

        public static boolean isSkipBlankPageParam(final int value) {
            return SKIP_BLANK_PAGE_START <= value && value < SKIP_BLANK_PAGE_END;
        }


        /**
        * Returns whether the specified value is within the range reserved for the scan parameters.
        *
        * @return {@code true} if the specified value is within the range reserved for the scan parameters, {@code false} otherwise.
        *
        * @see #isFormatParam(int)
        * @see #isSidesParam(int)
        * @see #isResParam(int)
        * @see #isColorParam(int)
        * @see #isSizeParam(int)
        */
        public static boolean isValid(final int value) {
            // True when the value lies in any of the fifteen blocks, each block's DEFAULT
            // included. UNKNOWN (-1), NONE (0) and the gaps between blocks, such as 150, give
            // false.
            return isFormatParam(value) || isSidesParam(value) || isResParam(value) || isColorParam(value)
                   || isContinuousParam(value) || isSeparationParam(value) || isImageParam(value)
                   || isOrientParam(value) || isDensityParam(value) || isSizeParam(value) || isCopiesParam(value)
                   || isDuplexParam(value) || isFaxResParam(value) || isMixedSizeParam(value) || isSkipBlankPageParam(value);
        }

        /**
        * Returns whether the specified value is a default value.
        *
        * @return {@code true} if the specified value is a default value, {@code false} otherwise.
        *
        * @see #FMT_DEFAULT
        * @see #SIDES_DEFAULT
        * @see #RES_DEFAULT
        * @see #COLOR_DEFAULT
        * @see #CONTINUOUS_DEFAULT
        * @see #SEPARATION_DEFAULT
        * @see #IMAGE_DEFAULT
        * @see #ORIENT_DEFAULT
        * @see #DENSITY_DEFAULT
        * @see #SIZE_DEFAULT
        * @see #COPIES_DEFAULT
        * @see #DUPLEX_DEFAULT
        * @see #FAX_RES_DEFAULT
        */
        public static boolean isDefault(final int value) {
            // Compares against every block's DEFAULT, which equals its START. So 500 gives true,
            // while 501 and every END value give false.
            return FMT_DEFAULT == value || SIDES_DEFAULT == value || RES_DEFAULT == value || COLOR_DEFAULT == value ||
                   CONTINUOUS_DEFAULT == value || SEPARATION_DEFAULT == value || IMAGE_DEFAULT == value ||
                   ORIENT_DEFAULT == value || DENSITY_DEFAULT == value || SIZE_DEFAULT == value || COPIES_DEFAULT == value ||
                   DUPLEX_DEFAULT == value || FAX_RES_DEFAULT == value || MIXED_SIZE_DEFAULT == value ||
                   SKIP_BLANK_PAGE_DEFAULT == value;
        }

        /**
        * Returns whether the specified value is a specific value.
        *
        * @return {@code true} if the specified value is a specific value, {@code false} otherwise.
        *
        * @see #isValid(int)
        * @see #isDefault(int)
        */
        public static boolean isSpecific(final int value) {
            // The value must be valid but not a default. 503 (RES_300) gives true, 500
            // (RES_DEFAULT) gives false, and 0 gives false because it is not valid.
            return isValid(value) && !isDefault(value);
        }

        /**
         * Returns the default value for the specified parameter
         *
         * @return The default value for the specified parameter, or {@link #UNKNOWN} if the parameter type is not known.
         *
         * @see #UNKNOWN
         * @see #FMT_DEFAULT
         * @see #SIDES_DEFAULT
         * @see #RES_DEFAULT
         * @see #COLOR_DEFAULT
         * @see #CONTINUOUS_DEFAULT
         * @see #SEPARATION_DEFAULT
         * @see #IMAGE_DEFAULT
         * @see #ORIENT_DEFAULT
         * @see #DENSITY_DEFAULT
         * @see #SIZE_DEFAULT
         * @see #COPIES_DEFAULT
         * @see #DUPLEX_DEFAULT
         * @see #FAX_RES_DEFAULT
         */
        public static int getDefault(final int value) {
            // Finds the block that contains the value and returns that block's DEFAULT; for
            // example, 1306 (SIZE_B4) maps to 1300. A value outside every block returns UNKNOWN.
            return isFormatParam(value) ? FMT_DEFAULT : isSidesParam(value) ? SIDES_DEFAULT : isResParam(value) ? RES_DEFAULT :
                isColorParam(value) ? COLOR_DEFAULT : isContinuousParam(value) ? CONTINUOUS_DEFAULT : isSeparationParam(value) ? SEPARATION_DEFAULT :
                isImageParam(value) ? IMAGE_DEFAULT : isOrientParam(value) ? ORIENT_DEFAULT : isDensityParam(value) ? DENSITY_DEFAULT :
                isSizeParam(value) ? SIZE_DEFAULT : isCopiesParam(value) ? COPIES_DEFAULT : isDuplexParam(value) ? DUPLEX_DEFAULT :
                isFaxResParam(value) ? FAX_RES_DEFAULT : isMixedSizeParam(value) ? MIXED_SIZE_DEFAULT :
                isSkipBlankPageParam(value) ? SKIP_BLANK_PAGE_DEFAULT : UNKNOWN;
        }
    }


    /**
     * Destination kind codes stored in ScanDestination.type. The static helpers classify a bare
     * code rather than a destination object.
     */
    public static abstract class DstType {

        public static final int UNKNOWN = -1;
        public static final int DEFAULT = 0;
        public static final int EMAIL = 2;
        public static final int EMAIL_CC = 3;
        public static final int EMAIL_BCC = 4;
        public static final int SMB = 5;
        public static final int FTP = 6;
        public static final int USB = 7;
        public static final int FAX = 8;
        public static final int PRN = 9;
        public static final int BOX = 10;
        /**
         * isValid uses DST_END as its exclusive upper bound, so any new code must stay below it.
         */
        public static final int DST_END = 11; // keep last

        /**
         * Gives the label that ScanDestination.appendToLog writes. Any code without a case,
         * UNKNOWN included, prints "Unknown".
         */
        public static String toString(final int src) {

            switch (src) {

                case DEFAULT:
                    return "Default";

                case EMAIL:
                    return "Mail";

                case EMAIL_CC:
                    return "Mail CC";

                case EMAIL_BCC:
                    return "Mail BCC";

                case SMB:
                    return "SMB";

                case FTP:
                    return "FTP";

                case USB:
                    return "USB";

                case FAX:
                    return "FAX";

                case PRN:
                    return "PRN";

                case BOX:
                    return "BOX";

                default:
                    return "Unknown";
            }
        }


        public static boolean isSendJob(final int value) {
            // Send jobs are the three mail variants plus SMB, FTP and FAX. USB, PRN, BOX and
            // DEFAULT are not send jobs.
            return EMAIL == value || EMAIL_CC == value || EMAIL_BCC == value || SMB == value || FTP == value || FAX == value;
        }

        public static boolean isCopyJob(final int value) {
            return PRN == value;
        }

        public static boolean isFaxJob(final int value) {
            return FAX == value;
        }

        public static boolean isUsbJob(final int value) {
            return USB == value;
        }

        public static boolean isBoxJob(final int value) {
            return BOX == value;
        }

        public static boolean isCompatible(final int dstA, final int dstB) {
            // Two codes can share a job if they are equal or both are send jobs. EMAIL with FAX
            // gives true, EMAIL with USB gives false.
            return dstA == dstB || (isSendJob(dstA) && isSendJob(dstB));
        }


        public static boolean isValid(final int value) {
            // A plain range check from DEFAULT (0) up to DST_END, exclusive. UNKNOWN (-1) fails
            // it, so INVALID never passes isValid.
            return DEFAULT <= value && value < DST_END;
        }

    }

    /**
     * The {@code ScanParams}.{@code ScanDestination} class represents a scan job destination.
     *
     */
    public static abstract class ScanDestination {

        /**
         * type holds a DstType code; target holds the address text after trimming and
         * lower-casing. These two fields are all that equals and hashCode compare.
         */
        public final int type;
        public final String target;

        public ScanDestination(final int type, final String target) {
            this.type = type;
            // Because of the lower-casing, two destinations whose targets differ only in letter
            // case are equal under equals and hashCode.
            this.target = Utils.trim(target).toLowerCase();
        }

        // doesn't check for the target validity
        public ScanDestination(final ScanDestination src) {
            // Takes the source's already normalised type and target as they are, without running
            // Utils.trim or lower-casing again.
            this.type = src.type;
            this.target = src.target;
        }

        /** A special type to represent the copy operation. */
        public static final ScanDestination COPY;
        /** A special type to represent the external storage operation. */
        public static final ScanDestination USB;
        /** A special type to represent the fax scan destination. */
        public static final ScanDestination FAX;
        /** A special type to pretend (store a scan) to myQ mail storage. */
        public static final MailScanDestination USER_STORAGE;
        /** A special type to pretend (store a scan) to myQ mail address. */
        public static final MailScanDestination USER_EMAIL;
        /** A special type to pretend (store a scan) to myQ user profile. */
        public static final MailScanDestination PROFILE;
        /** A special type to represent a default scan destination. */
        public static final ScanDestination DEFAULT;
        /** A special type to represent an invalid (unknown) scan destination. */
        public static final ScanDestination INVALID;


        static {

            // Each special destination is an anonymous subclass that fixes its log label and,
            // where needed, its target check. COPY and USB accept their target unconditionally,
            // since their text is a fixed name rather than an address.
            COPY = new ScanDestination(DstType.PRN, "Copy") {

                @Override
                StringBuffer appendToLog(StringBuffer dst) {

                    return dst.append("Copy");
                }

                @Override
                public boolean isTargetValid() {
                    return true;
                }
            };

            USB = new ScanDestination(DstType.USB, "External Memory") {

                @Override
                StringBuffer appendToLog(StringBuffer dst) {

                    return dst.append("External Memory");
                }

                @Override
                public boolean isTargetValid() {
                    return true;
                }
            };

            // FAX is built with an empty target, so its validity comes from
            // FaxScanDestination.isTargetValid applied to that empty string.
            FAX = new FaxScanDestination() {

                @Override
                StringBuffer appendToLog(StringBuffer dst) {

                    return dst.append("Fax");
                }
            };

            // The three mail singletons carry fixed addresses that create() recognises, so it
            // hands back these same instances. Their validity still goes through
            // Utils.isMailAddrValid.
            USER_STORAGE = new MailScanDestination("route@server.local") {

                @Override
                StringBuffer appendToLog(StringBuffer dst) {

                    return dst.append("Route");
                }
            };

            USER_EMAIL = new MailScanDestination("email@server.local") {

                @Override
                StringBuffer appendToLog(StringBuffer dst) {

                    return dst.append("E-Mail");
                }
            };

            PROFILE = new MailScanDestination("myqprofile@server.local") {

                @Override
                StringBuffer appendToLog(StringBuffer dst) {

                    return dst.append("Profile");
                }
            };

            // DEFAULT is the same object as USER_EMAIL, so its type is EMAIL, not DstType.DEFAULT.
            // It must be assigned after USER_EMAIL, because reading a blank static final through
            // its qualified name before its assignment yields null.
            DEFAULT = ScanDestination.USER_EMAIL;

            // INVALID has type UNKNOWN and a target check that is always false, so isValid and
            // isSpecific both reject it. create() returns it for unsupported types.
            INVALID = new ScanDestination(DstType.UNKNOWN, "") {

                @Override
                StringBuffer appendToLog(StringBuffer dst) {

                    return dst.append("Invalid");
                }

                @Override
                public boolean isTargetValid() {
                    return false;
                }
            };
        }


        StringBuffer appendToLog(final StringBuffer sb) {

            return sb.append(DstType.toString(type)).append(" '").append(target).append("'.");
        }


        public static boolean isSpecific(final ScanDestination value) {
            // Needs a non-null destination whose type is a valid code other than DEFAULT. Because
            // DEFAULT is USER_EMAIL, with type EMAIL, isSpecific(DEFAULT) returns true.
            return null != value && DstType.isValid(value.type) && DstType.DEFAULT != value.type;
        }

        public boolean isSpecific() {
            return isSpecific(this);
        }

        /**
         * Combines the type range check with the subclass's own target check, and both must hold.
         */
        public boolean isValid() {
            return DstType.isValid(this.type) && this.isTargetValid();
        }

        public abstract boolean isTargetValid();

        /**
         * A hook that createFromJson calls right after construction, so a subclass can read extra
         * JSON fields. The base version and the subclasses shown read nothing.
         */
        protected void initFromJson(final JSONObject src) {
            // NOOP
        }


        @Override
        public int hashCode() {
            // Builds a string from the target followed by the type, e.g. "x" with type 2 gives
            // "x2". This matches equals, which compares the same two fields.
            return new StringBuffer().append(target).append(type).toString().hashCode();
        }

        @Override
        public boolean equals(final Object obj) {

            // The instanceof test alone already returns false for null. Equality ignores the
            // concrete subclass, so a plain MailScanDestination with the same type and normalised
            // target equals USER_EMAIL.
            if(null == obj || !(obj instanceof ScanDestination)) {
                return false;
            }

            final ScanDestination d = (ScanDestination)obj;
            return this.type == d.type && this.target.equals(d.target);
        }


        public static ScanDestination create(final int type, final String target) {

            switch (type) {

                case DstType.DEFAULT:
                    return DEFAULT;

                case DstType.EMAIL:
                    return USER_STORAGE.target.equals(target) ? USER_STORAGE : USER_EMAIL.target.equals(target) ? USER_EMAIL : PROFILE.target.equals(target) ? PROFILE :
                    new MailScanDestination(target);

                default:
                    return INVALID;
            }
        }

        public static ScanDestination createFromJson(final JSONObject src) {

            // A missing "type" yields UNKNOWN and therefore INVALID, and a missing "target"
            // becomes an empty string. initFromJson then runs even when create returned a shared
            // singleton.
            ScanDestination result = ScanDestination.create(src.optInt("type", DstType.UNKNOWN), src.optString("target"));
            result.initFromJson(src);

            return result;
        }

    }

    /**
     * The {@code ScanParams.MailScanDestination} class represents an email address scan destination.
     *
     */
    public static class MailScanDestination extends ScanDestination {

        public MailScanDestination(final String target) {

            // Always typed EMAIL; the base constructor normalises the address.
            super(DstType.EMAIL, target);
        }

        public MailScanDestination(final MailScanDestination src) {
            super(src);
        }


        @Override
        public boolean isTargetValid() {
            // Validity is delegated to Utils.isMailAddrValid, applied to the normalised address.
            return Utils.isMailAddrValid(this.target);
        }

    }

    /**
     * The {@code ScanParams.FaxScanDestination} class represents a FAX address scan destination.
     *
     */
    public static class FaxScanDestination extends ScanDestination {

        public FaxScanDestination() {
            // The no-argument form leaves the target empty; the FAX singleton is built this way.
            super(DstType.FAX, "");
        }

        public FaxScanDestination(final String target) {
            super(DstType.FAX, target);
        }

        public FaxScanDestination(final FaxScanDestination src) {
            super(src);
        }


        @Override
        public boolean isTargetValid() {
            // A fax target passes only if Utils.isNullOrEmpty rejects it. No number format is
            // checked here.
            return !Utils.isNullOrEmpty(this.target);
        }

    }


    /**
     * Each int field holds a value from its own IntScanParam block, and setIntParam routes values
     * to these fields by range.
     */
    public int format;
    public int sides;
    public int resolution;
    public int color;
    public int continuous;
    public int separation;
    public int image;
    public int orientation;
    public int density;
    public int size;
    public int copies;
    public int duplex;
    public int faxTxResolution;
    public int mixedSize;
    public int skipBlankPage;
    public String fileName;
    /**
     * The first element decides isSendJob and isCopyJob, so the array is expected to hold at least
     * one destination. Both constructors and fromJson keep it non-empty.
     */
    public ScanDestination[] destinations;



    public static final String NUM_TOKEN = "'num'";
    public static final String REC_TOKEN = "'rec'";
    public static final String USR_TOKEN = "'usr'";

    public static final int MAX_FAX_ADDR_TEMPLATE_LEN = 1024;

    /**
     * Every parameter starts at its block's DEFAULT, the file name starts empty, and the only
     * destination is ScanDestination.DEFAULT, i.e. USER_EMAIL.
     */
    public ScanParams() {

        format = IntScanParam.FMT_DEFAULT;
        sides = IntScanParam.SIDES_DEFAULT;
        resolution = IntScanParam.RES_DEFAULT;
        color = IntScanParam.COLOR_DEFAULT;
        continuous = IntScanParam.CONTINUOUS_DEFAULT;
        separation = IntScanParam.SEPARATION_DEFAULT;
        image = IntScanParam.IMAGE_DEFAULT;
        orientation = IntScanParam.ORIENT_DEFAULT;
        density = IntScanParam.DENSITY_DEFAULT;
        size = IntScanParam.SIZE_DEFAULT;
        copies = IntScanParam.COPIES_DEFAULT;
        duplex = IntScanParam.DUPLEX_DEFAULT;
        faxTxResolution = IntScanParam.FAX_RES_DEFAULT;
        mixedSize = IntScanParam.MIXED_SIZE_DEFAULT;
        skipBlankPage = IntScanParam.SKIP_BLANK_PAGE_DEFAULT;
        fileName = "";
        destinations = new ScanDestination[] { ScanDestination.DEFAULT };
    }

    public ScanParams(final ScanParams src) {

        this.format = src.format;
        this.sides = src.sides;
        this.resolution = src.resolution;
        this.color = src.color;
        this.continuous = src.continuous;
        this.separation = src.separation;
        this.image = src.image;
        this.orientation = src.orientation;
        this.density = src.density;
        this.size = src.size;
        this.copies = src.copies;
        this.duplex = src.duplex;
        this.faxTxResolution = src.faxTxResolution;
        this.mixedSize = src.mixedSize;
        this.skipBlankPage = src.skipBlankPage;
        this.fileName = src.fileName;
        // clone copies only the array. Both objects share the same destination instances, but each
        // can replace elements without affecting the other.
        this.destinations = src.destinations.clone();
    }

    public ScanParams(final JSONObject src) throws JSONException {

        // The defaults are set first so that destinations keeps the default array when the JSON
        // has none. fromJson then overwrites every int field and the file name.
        this();
        this.fromJson(src);
    }


    // values outside all known parameter ranges are ignored
    public void setIntParam(final int value) {

        // The value identifies both the field and the setting: 1303 (SIZE_A4) lies in 1300..1313,
        // so it lands in size. The blocks are disjoint, so the order of the branches doesn't
        // change the result. A value in no block, such as 0 or UNKNOWN, leaves every field
        // unchanged.
        if(IntScanParam.isFormatParam(value)) {
            this.format = value;
        }

        else if(IntScanParam.isSidesParam(value)) {
            this.sides = value;
        }

        else if(IntScanParam.isResParam(value)) {
            this.resolution = value;
        }

        else if(IntScanParam.isColorParam(value)) {
            this.color = value;
        }

        else if(IntScanParam.isContinuousParam(value)) {
            this.continuous = value;
        }

        else if(IntScanParam.isSeparationParam(value)) {
            this.separation = value;
        }

        else if(IntScanParam.isImageParam(value)) {
            this.image = value;
        }

        else if(IntScanParam.isOrientParam(value)) {
            this.orientation = value;
        }

        else if(IntScanParam.isDensityParam(value)) {
            this.density = value;
        }

        else if(IntScanParam.isSizeParam(value)) {
            this.size = value;
        }

        else if(IntScanParam.isCopiesParam(value)) {
            // Any value from 1400 to 1499 is stored exactly as given.
            this.copies = value;
        }
        else if(IntScanParam.isDuplexParam(value)) {
            this.duplex = value;
        }

        else if(IntScanParam.isMixedSizeParam(value)) {
            this.mixedSize = value;
        }

        else if(IntScanParam.isFaxResParam(value)) {
            this.faxTxResolution = value;
        }

        else if(IntScanParam.isSkipBlankPageParam(value)) {
            this.skipBlankPage = value;
        }
}

    /**
     * The argument is any value from the wanted block, not a field index, so
     * getIntParam(RES_DEFAULT) and getIntParam(RES_300) both return resolution. A value in no
     * block returns UNKNOWN.
     */
    public int getIntParam(final int type) {

        return IntScanParam.isFormatParam(type) ? this.format :
            IntScanParam.isSidesParam(type) ? this.sides :
            IntScanParam.isResParam(type) ? this.resolution :
            IntScanParam.isColorParam(type) ? this.color :
            IntScanParam.isContinuousParam(type) ? this.continuous :
            IntScanParam.isSeparationParam(type) ? this.separation :
            IntScanParam.isImageParam(type) ? this.image :
            IntScanParam.isOrientParam(type) ? this.orientation :
            IntScanParam.isDensityParam(type) ? this.density :
            IntScanParam.isSizeParam(type) ? this.size :
            IntScanParam.isCopiesParam(type) ? this.copies :
            IntScanParam.isDuplexParam(type) ? this.duplex :
            IntScanParam.isFaxResParam(type) ? this.faxTxResolution :
            IntScanParam.isMixedSizeParam(type) ? this.mixedSize :
            IntScanParam.isSkipBlankPageParam(type) ? this.skipBlankPage :
            IntScanParam.UNKNOWN;
   }

    public void fromJson(JSONObject src) throws JSONException {

        // The guard avoids building the JSON text when debug logging is off.
        if(Logger.isDebug()) {
            Logger.debug(new StringBuffer().append("Reading scan parameters from JSON '").append(src.toString()).append("'.").toString());
        }

        // optInt returns 0 for a missing or unconvertible key, so an absent field becomes NONE
        // rather than its block's DEFAULT. For example, {"format":101} sets format to 101 and
        // leaves sides at 0.
        this.format = src.optInt("format");
        this.sides = src.optInt("sides");
        this.resolution = src.optInt("resolution");
        this.color = src.optInt("color");
        this.continuous = src.optInt("continuous");
        this.separation = src.optInt("separation");
        this.image = src.optInt("image");
        this.orientation = src.optInt("orientation");
        this.density = src.optInt("density");
        this.size = src.optInt("size");
        this.copies = src.optInt("copies");
        this.duplex = src.optInt("duplex");
        this.faxTxResolution = src.optInt("faxTxResolution");
        this.mixedSize = src.optInt("mixedSize");
        this.skipBlankPage = src.optInt("skipBlankPage");
        // optString returns an empty string when "fileName" is absent.
        this.fileName = src.optString("fileName");

        // A missing or empty "destinations" array keeps the current destinations. Otherwise each
        // element is rebuilt through createFromJson, and an element that is not an object makes
        // getJSONObject throw JSONException.
        final JSONArray arr = src.optJSONArray("destinations");
        if(null != arr && 0 < arr.length()) {

            this.destinations = new ScanDestination[arr.length()];
            for(int i = 0; i < this.destinations.length; i++) {
                this.destinations[i] = ScanDestination.createFromJson(arr.getJSONObject(i));
            }
        }
    }

    /**
     * Appends each field as a "name value" pair, with format written under the label "docType".
     * Each destination follows between "|" separators, e.g. "destinations | Copy |". The same
     * buffer is returned for chaining.
     */
    public StringBuffer appendToLog(final StringBuffer dst) {

        dst.append("docType ").append(format)
            .append(" sides ").append(sides)
            .append(" resolution ").append(resolution)
            .append(" color ").append(color)
            .append(" continuous ").append(continuous)
            .append(" separation ").append(separation)
            .append(" image ").append(image)
            .append(" orientation ").append(orientation)
            .append(" density ").append(density)
            .append(" size ").append(size)
            .append(" copies ").append(copies)
            .append(" duplex ").append(duplex)
            .append(" faxTxResolution ").append(faxTxResolution)
            .append(" mixedSize ").append(mixedSize)
            .append(" skipBlankPage ").append(skipBlankPage)
            .append(" fileName '").append(fileName).append("'");

        dst.append(" destinations |");
        for(int i = 0; i < destinations.length; i++) {

            dst.append(" ");
            // Each destination writes its own text through its appendToLog override, and the
            // separator is appended to the buffer that call returns.
            destinations[i].appendToLog(dst).append(" |");
        }

            return dst;
    }


    public boolean isSendJob() {
        // Only the first destination is inspected, so an empty array would throw
        // ArrayIndexOutOfBoundsException.
        return DstType.isSendJob(destinations[0].type);
    }

    public boolean isCopyJob() {
        return DstType.isCopyJob(destinations[0].type);
    }

    public boolean isContinuousJob() {
        // Only CONTINUOUS_ON counts; CONTINUOUS_DEFAULT, CONTINUOUS_OFF and 0 all give false.
        return IntScanParam.CONTINUOUS_ON == continuous;
    }


}
