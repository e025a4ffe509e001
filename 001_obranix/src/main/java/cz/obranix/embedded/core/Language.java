package cz.obranix.embedded.core;

import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.device.UsbStorage;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.Accounting;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionQuota;
import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is module listening for language changes.
 * The localization strings are loaded on application reconfiguration or start.
 *
 */
public class Language implements Module {

    /** Max external language file length. */
    public static int MAX_EXT_LANG_FILE_LEN = 60000;

    /** New line sequence in localization strings. */
    public static String NL = "\n";

    /** File name of Language file related to hard disk storage.*/
    private static final String LANG_FN = "langres";

    /** Language file version. */
    public static final int LANG_FILE_VERSION = 0x1000000;

    /** Max # of language software caches. */
    private static final int MAX_CACHE_SLOTS = 4;

    /** True if there is exernal language file on HDD. */
    private static volatile boolean extLangFileValid;

    /** Current language and region id. */
    private static volatile String currentLngRegId = "";

    /** Current currency format pattern. */
    public static volatile String currentCurrencyMask = "#";

    /** Current currency significant fraction digits. */
    public static volatile int currentCurrencyFractionDigits = 2;

    /** Localization glue. */
    private static Language instance;

    /** True if the module is initialized.*/
    private static boolean initialized;

    //!!! All strings have to be visible in plug-ins.

    /** "Idle"  */
    public static String MSG_DEFAULT = "";
    /** "MyQ embedded " */
    public static String MSG_RESET = "";
    /** "Server is offline. ..." */
    public static String MSG_RESET_OFFLINE = "";
    /** "Server connection failed. ..." */
    public static String MSG_RESET_HTTP_FAILED = "";
    /** "(Device disabled)" */
    public static String MSG_DISABLED = "";

    /** "PIN code required" */
    public static String MSG_IDLE_PIN = "";
    /** "PIN or card required" */
    public static String MSG_IDLE_PIN_CARD = "";
    /** "PIN code or name required" */
    public static String MSG_IDLE_PIN_NAME = "";
    /** "SWIPE card, enter PIN or name" */
    public static String MSG_IDLE_PIN_NAME_CARD = "";
    /** "SWIPE card or enter name" */
    public static String MSG_IDLE_NAME = "";
    /** "SWIPE card, resp. PIN or user name" */
    public static String MSG_IDLE_NAME_CARD = "";
    /** "SWIPE card" */
    public static String MSG_IDLE_CARD = "";
    /** "PRESENT card" */
    public static String MSG_PRESENT_CARD = "";
    /** "SWIPE card or enter name & password" */
    public static String MSG_IDLE_PASSWORD = "";

    /** "Initializing card reader..." */
    public static String SL_READER_INIT = "";
    /** "Card reader error." */
    public static String SL_READER_ERROR = "";
    /** "Authenticating..." */
    public static String MSG_AUTHENTICATING = "";

    /** "Registering card..." */
    public static String MSG_IDC_REGISTRATION = "";      //only keydevice button
    /** "Card has been registered." */
    public static String MSG_IDCREG_OK = "";             //only keydevice button
    /** "ID card registration failed." */
    public static String MSG_IDCREG_FAILED = "";         //only keydevice button

    /** "Processing request: " */
    public static String MSG_PENDING = "";
    /** "unlocking MFP" */
    public static String MSG_PENDING_UNLOCK = "";
    /** "logging out" */
    public static String MSG_PENDING_LOGOUT = "";
    /** "showing top menu" */
    public static String MSG_PENDING_TOPMENU = "";
    /** "Loading fax server user info" */
    public static String MSG_PENDING_QFAX = "";
    /** "Loading user email address(es)" */
    public static String MSG_PENDING_QSCAN = "";

    /** "Sending print job(s)" */
    public static String SL_PENDING_PRINT = "";
    /** "Sending copy job(s)" */
    public static String SL_PENDING_COPY = "";
    /** "Sending scan job(s)" */
    public static String SL_PENDING_SCAN = "";
    /** "Sending fax job(s)" */
    public static String SL_PENDING_FAX = "";
    /** "Sending logout request" */
    public static String SL_PENDING_IDLE = "";

    /** "Login failed." */
    public static String MSG_LOGIN_FAILED = "";
    /** "You are not allowed to use this device (or license is not valid)." */
    public static String MSG_LOGIN_ACCESS_DENIED = "";
    /** "MyQ server does not know you." */
    public static String MSG_LOGIN_UNKNOWN_USER = "";
    /** "This MFP is currently disabled in MyQ server configuration." */
    public static String MSG_LOGIN_PRINTER_NOT_READY = "";
    /** "You have not enough credit for this print job.<br>Ask an administrator to increase your credit limit." */
    public static String MSG_LOGIN_CREDIT_LOW = "";
    /** "Printing quota reached." */
    public static String MSG_LOGIN_QUOTA_REACHED = "";
    /** "Another session is already opened.<br>Logout from another device and try again." */
    public static String MSG_LOGIN_DUAL_SESSION_PROHIBITED = "";
    /** "The MyQ server certificate is not accepted." */
    public static String MSG_LOGIN_CERTIFICATE_INVALID = "";

    /** "Printing needs to be finished (MFP has to be unlocked)." */
    public static String MSG_LOGOUT_REQUESTED = "";
    /** "You have not enough credit for next print job.\nLogout ..." */
    public static String MSG_LOGOUT_CREDIT_LOW = "";
    /** "Printing quota reached during copying.\nLogout ..." */
    public static String MSG_LOGOUT_QUOTA_REACHED = "";

    /** "(busy): " */
    public static String MSG_BUSY = "";
    /** "Device error." */
    public static String MSG_BUSY_DEVICE_ERROR = "";
    /** "Device not supported." */
    public static String MSG_BUSY_DEVICE_NOT_SUPPORTED = "";
    /** "Currently running MyQ version is not supported." */
    public static String MSG_BUSY_SERVER_NOT_SUPPORTED = "";
    /** "There is a problem with application license." */
    public static String MSG_BUSY_LICENSE_ERROR = "";
    /** "Server information is not available." */
    public static String MSG_BUSY_NO_SERVER_INFO = "";

    /** "Sending failed." */
    public static String MSG_JS_SEND_FAILED = "";
    /** Can't send to email "Fax number or Email address is not valid." */
    public static String MSG_JS_SEND_BAD_ADDR = "";
    /** "Scanning error.<(nobr><code>" */
    public static String MSG_JS_SCAN_ERROR = "";


    /** "User name" */
    public static String LBL_USER_NAME = "";
    /** "Password" */
    public static String LBL_PASSWORD = "";
    /** "PIN code" */
    public static String LBL_PIN = "";
    /** "Project" */
    public static String LBL_PROJECT = "";
    /** "Quota remains" */
    public static String LBL_QUOTA_REMAINS = "";
    /** "Total pages" */
    public static String LBL_QUOTA_TOTAL_PAGES = "";
    /** "Color pages" */
    public static String LBL_QUOTA_COLOR_PAGES = "";
    /** "Prices" */
    public static String LBL_QUOTA_PRICE = "";
    /** "Scanned" */
    public static String LBL_QUOTA_SCAN = "";
    /** "Final warning" */
    public static String LBL_QUOTA_WARNING = "";
    /** "Spent" */
    public static String LBL_QUOTA_SPENT = "";
    /** "Credit Amount" */
    public static String LBL_CREDIT = "";
    /** "Find" */
    public static String LBL_FIND = "";
    /** "No project" */
    public static String LBL_NO_PROJECT = "";
    /** "Unknown" */
    public static String LBL_PROJECT_UNKNOWN = "";
    /** "No project" */
    public static String LBL_WITHOUT_PROJECT = "";
    /** "No jobs to print." */
    public static String LBL_NO_JOBS = "";
    /** "(Error)" */
    public static String LBL_ERROR = "";
    /** "Finished" */
    public static String LBL_FINISHED = "";

    /** "Fax" */
    public static String BTN_QUICK_FAX = "";
    /** "Fax number" */
    public static String LBL_FAX_NUM = "";
    /** "Recipient" */
    public static String LBL_FAX_REC = "";

    /** "Credit low" */
    public static String BTN_CREDIT_LOW = "";             //only keydevice button
    /** "Quota reached" */
    public static String BTN_QUOTA_LOW = "";              //only keydevice button
    
    /** "UNAVAILABLE" */
    public static String BTN_DISABLED = "";               //only keydevice button

    /** "Device\nbusy" */
    public static String BTN_BUSY = "";                   //only keydevice button
    
    /** "Copy" */
    public static String BTN_COPY = "";                   //keydevice & touchscreen button
    
    /** "SEND" */
    public static String BTN_SEND = "";                   //keydevice button
    /** "SEND" */
    public static String BTN_QUICK_SEND = "";             //touchscreen button
    /** "Email" */
    public static String BTN_SEND_TO_EMAIL = "";             //touchscreen button
    /** "Scan&nbsp;to&nbsp;Folder" */
    public static String BTN_SEND_TO_FOLDER = "";             //touchscreen button
    /** "PRINT ALL" */
    public static String BTN_PRINT_ALL = "";             //touchscreen button

    /** "JOBS" */
    public static String BTN_MY_JOBS = "";                //keydevice button
    /** "JOBS (10)" */
    public static String BTN_JOBS_CNT = "";               //only keydevice button

    /** "OK" */
    public static String BTN_OK = "";                     //keydevice, touchscreen & web.ui button
    /** "BACK" */
    public static String BTN_BACK = "";                   //keydevice, touchscreen & web.ui button
    /** "CANCEL" */
    public static String BTN_CANCEL = "";                 //keydevice, touchscreen & web.ui button
    /** "YES" */
    public static String BTN_YES = "";                    //touchscreen button
    /** "NO" */
    public static String BTN_NO = "";                     //touchscreen button
    /** "LOGOUT" */
    public static String BTN_LOGOUT = "";                 //keydevice button
    /** "NO PROJECT" */
    public static String BTN_WITHOUT_PROJECT = "";        //keydevice button

    /** "MENU" */
    public static String BTN_MENU = "";                   //keydevice button
    /** "PRINT" */
    public static String BTN_PRINT = "";                  //keydevice & touch global button
    /** "APPS" */
    public static String BTN_APPLICATIONS = "";                  //touch global button
    /** "APPS" */
    public static String BTN_DEFAULT_APPLICATION = "";                  //touch global button
    /** "DOWNLOAD" */
    public static String BTN_DOWNLOAD = "";       //touch job button
    /** "SELECT" */
    public static String BTN_SELECT = "";                 //touch job button
    /** "OPTIONS" */
    public static String BTN_OPTIONS = "";                //touch job button

    /** "OK" */
    public static String BTN_NUMKEYPAD_OK = "";
    /** "DEL" */
    public static String BTN_NUMKEYPAD_DEL = "";


    /** "READY" */
    public static String TAB_JOBS_READY = "";             //keydevice button
    /** "FAVORITE" */
    public static String TAB_JOBS_FAVORITE = "";          //keydevice button
    /** "PRINTED" */
    public static String TAB_JOBS_PRINTED = "";          //keydevice button
    /** "REMOTE" */
    public static String TAB_JOBS_REMOTE = "";            //keydevice button

    /** "<b>Print job assigned to a chosen project</b><br>Open this project and register your ID card (swipe). When the same card is swiped again, the activities will be closed and the job will be assigned to the current project." */
    public static String LBL_ID_CARD_REG = "";

    /** "UNROLL" */
    public static String LBL_UNROLL = "";                 //only keydevice button
    /** "FOLD" */
    public static String LBL_FOLD = "";                   //only keydevice button

    /** "Delete the job?" */
    public static String MSG_DELETE = "";
    /** "Delete all jobs?" */
    public static String MSG_DELETE_ALL = "";
    /** "Print all selected jobs?" */
    public static String MSG_PRINT_ALL = "";
    /** "You have not enough credit to print all selected jobs." */
    public static String MSG_LOW_CREDIT = "";
    /** "You have not enough remaining quota to print all selected jobs." */
    public static String MSG_LOW_QUOTA = "";
    /** "Add all jobs to favorite?" */
    public static String MSG_ADD_ALL_FAVORITE = "";
    /** "Remove all jobs from favorite?" */
    public static String MSG_REMOVE_ALL_FAVORITE = "";
    /** "Download all remote jobs?" */
    public static String MSG_DOWNLOAD_ALL = "";
    /** "Cancel all downloads?" */
    public static String MSG_CANCEL_ALL_DOWNLOADS = "";
    /** "Cancel the download?" */
    public static String MSG_CANCEL_DOWNLOAD = "";
    /** "Do you want to reassign the project of the current job to your user?" */
    public static String MSG_REASSIGN_PROJECT = "";
    /** "Loading page failed." */
    public static String MSG_PAGE_LOAD_ERROR = "";
    /** "The MFP is now unlocked." */
    public static String MSG_MFP_UNLOCKED = "";
    /** "Remote jobs will be printed automatically next time a user logs in. Use PRINT button for that. ;-)" */
    public static String MSG_INFO_UNLOCKED = "";
    /** "All changes in the page will be lost. Continue?" */
    public static String MSG_CONFIRM_ACTION = "";
    /** "Credit is low - print quality might be reduced." */
    public static String MSG_CREDIT_WARNING = "";

    /** "ALL READY JOBS" */
    public static String LBL_ALL_READY_JOBS = "";             //keydevice button
    /** "SELECTED JOBS "  */
    public static String LBL_SELECTED_JOBS = "";              //keydevice button

    /** "PRICES" */
    public static String BTN_PRICES = "";                 //keydevice button

    /** "Prices" */
    public static String LBL_PAGE_PRICES = "";
    /** "Recharge credit" */
    public static String LBL_RECHARGE_CREDIT = "";        //keydevice button
    /** "Simplex" */
    public static String LBL_SIMPLEX = "";
    /** "Duplex" */
    public static String LBL_DUPLEX = "";
    /** "Color" */
    public static String LBL_COLOR = "";
    /** "Mono" */
    public static String LBL_MONO = "";
    /** "Print" */
    public static String LBL_PRINT = "";
    /** "Copy" */
    public static String LBL_COPY = "";
    /** "Scan" */
    public static String LBL_SCAN = "";
    /** "Unlimited" */
    public static String LBL_UNLIMITED = "";
    /** "Limit" */
    public static String LBL_LIMIT = "";


    /** "KeyDevice not supported by ..." */
    public static String MSG_BUSY_DEVICE_FW_NOT_SUPPORTED = "";
    /** "Credit recharge is disabled at the moment." */
    public static String MSG_SKIP_RECHARGE = "";

    /** "Login" */
    public static String LBL_LOGIN = "";                     //keydevice button
    /** "Code" */
    public static String LBL_CODE = "";                     //keydevice button
    /** "Other amount" */
    public static String BTN_OTHER_AMOUNT = "";             //keydevice button
    /** "Amount" */
    public static String LBL_AMOUNT = "";                    //keydevice button
    /** "Payment parameters hasn't been set." */
    public static String MSG_WRONG_PAYMENT_PARAMS = "";

    /** "Reserve Credit" */
    public static String LBL_RESERVE_CREDIT = "";               //touchscreen button
    /** "Buy Credit" */
    public static String LBL_BUY_CREDIT = "";            //the same label for touchscreen and Web UI
    /** "Swipe card, please." */
    public static String MSG_SWIPE_CARD = "";            //the same label for touchscreen and Web UI
    /** "Credit has been recharged." */
    public static String MSG_CREDIT_RECHARGED = "";      //the same label for touchscreen and Web UI

    /** "COMMIT" */
    public static String BTN_COMMIT = "";                 //touchscreen button
    /** "Are you sure to commit?" */
    public static String MSG_COMMIT = "";

    /** "Cost" */
    public static String LBL_COST = "";                   //touchscreen label

    /** "of" */
    public static String LBL_OF = "";
    /** "Jam in the ADF." */
    public static String MSG_MEDIA_JAM = "";
    /** "Prepare your scan job." (printer is printing) */
    public static String MSG_NO_DOCUMENT = "";
    /** "Device is paused." */
    public static String MSG_PAUSED = "";
    /** "Removing scanned documents..." */
    public static String MSG_DOCUMENT_LEFT = "";
    /** "Close cover of the ADF." \n"Note that ADF should be closed to gain access to the MFP."*/
    public static String MSG_SCANNER_OPEN = "";
    /** "Remove all documents and reopen the ADF cover.\n(If possible, move sliders back.)\nThen close the ADF cover." */
    public static String MSG_RETRY_CLOSE = "";

    /** "Description" */
    public static String LBL_DESCRIPTION = "";               //touchscreen button
    /** "Status" */
    public static String LBL_STATUS = "";                    //touchscreen button

    /** "Write your MFP problem description. <b>Report</b> will be sent to your IT administrator via email." */
    public static String MSG_PROBLEM_REPORT = "";
    /** "Problem&nbsp;Report" */
    public static String LBL_PROBLEM_REPORT = "";                  //touchscreen label
    /** "Your message has been sent." */
    public static String MSG_MESSAGE_SENT = "";          //touchscreen label
    /** "REPORT" */
    public static String BTN_REPORT = "";                     //touchscreen button

    /** "Device is used by an another user." */
    public static String MSG_DEVICE_WORKING = "";             //touchscreen button
    /** "Logout done." */
    public static String MSG_LOGOUT_DONE = "";

    /** "Admin PIN" */
    public static String LBL_ADMIN_PIN = "";                  //keydevice button
    /** "User Settings App" */
    public static String LBL_USER_LOGIN = "";                //keydevice button
    /** "Name & password" */
    public static String LBL_NAME_PASSWORD = "";              //keydevice button
    /** "ID Card" */
    public static String LBL_ID_CARD = "";                    //keydevice button
    /** "ID card reader" */
    public static String LBL_IDC_READER = "";                 //keydevice button
    /** "Save" */
    public static String LBL_SAVE = "";                       //keydevice button
    /** "Local" */
    public static String LBL_LOCAL_READER = "";               //keydevice button
    /** "Network" */
    public static String LBL_NETWORK_READER = "";             //keydevice button
    /** "Enabled" */
    public static String LBL_ENABLED = "";                    //related to configuration properties
    /** "Disabled" */
    public static String LBL_DISABLED = "";                   //related to configuration properties

    /** "Version:&nbsp;" */
    public static String LBL_VERSION = "";                //touchscreen label
    /** "UNLOCK" */
    public static String LBL_UNLOCK = "";                 //keydevice & touchscreen button
    /** "Clear configuration password" */
    public static String LBL_CLEAR_CFG_PASSWD = "";       //keydevice button
    /** "Disable app." */
    public static String LBL_DISABLE_APP = "";            //touchscreen global button
    /** "Disable the application?" */
    public static String MSG_DISABLE_APP = "";

    /** "Import skin" */
    public static String LBL_IMPORT_SKIN = "";            //keydevice & touchscreen button
    /** "Import language" */
    public static String LBL_IMPORT_LANGUAGE = "";        //keydevice & touchscreen button
    /** "Server" */
    public static String BTN_SERVER = "";                 //keydevice button
    /** "Login type" */
    public static String BTN_LOGIN_TYPE = "";             //keydevice button
    /** "Idle logout" */
    public static String BTN_IDLE_LOGOUT = "";            //keydevice button
    /** "Top menu" */
    public static String BTN_TOP_MENU = "";               //keydevice button
    /** "Login screen:" */
    public static String LBL_TOP_MENU = "";               //keydevice button
    /** "Debug log" */
    public static String BTN_DEBUG_LOG = "";              //keydevice button
    /** "Log level" */
    public static String BTN_LOG_LEVEL = "";              //keydevice button
    /** "Normal" */
    public static String LBL_LOG_NORMAL = "";             //keydevice button
    /** "Detailed" */
    public static String LBL_LOG_DETAILED = "";           //keydevice button
    /** "Device UID:&nbsp;" */
    public static String LBL_DEVICE_UID = "";             //touchscreen label
    /** "Orientation:&nbsp;" */
    public static String LBL_SCR_ORIENTATION = "";        //touchscreen label
    /** "Export log" */
    public static String BTN_EXPORT_LOG = "";             //keydevice button
    /** "Select action" */
    public static String MSG_SELECT_ACTION = "";          //keydevice button
    /** "IMPORT" */
    public static String BTN_IMPORT = "";                 //keydevice button
    /** "CLEAR" */
    public static String BTN_CLEAR = "";                  //keydevice button
    /** "Clear password?" */
    public static String MSG_CLEAR_PASSWD = "";           //keydevice button
    /** "Clear skin definition?" */
    public static String MSG_CLEAR_SKIN = "";             //keydevice button
    /** "Clear vocabulary?" */
    public static String MSG_CLEAR_LANG = "";             //keydevice button
    /** "Import *.zip file with skins from a USB drive?" */
    public static String MSG_LOAD_SKIN = "";              //keydevice button
    /** "Import *.txt file with vocabulary from a USB drive?" */
    public static String MSG_LOAD_LANG = "";              //keydevice button

    /** Quick fax address template */
    public static String LBL_QFAX_ADDR_TEMPLATE = "";     //touchscreen button
    /** Quick fax address hint */
    public static String LBL_QFAX_ADDR_HINT = "";         //touchscreen button
    /** "File format:" */
    public static String LBL_FILE_FORMAT = "";            //web.ui button
    /** "Address or server name:" */
    public static String LBL_ENTER_SERVER_NAME = "";      //keydevice button
    /** "Resolving server address..." */
    public static String LBL_RESOLVING_SERVER_ADDR = "";  //keydevice button
    /** "Main screen:" */
    public static String LBL_MAIN_SCREEN = "";            //keydevice button
    /** "Fax" */
    public static String LBL_QUICK_FAX = "";              //keydevice button
    /** "Send" */
    public static String LBL_QUICK_SEND = "";             //keydevice button
    /** "Applications:" */
    public static String LBL_APPLICATIONS = "";           //keydevice button
    /** "Default:" */
    public static String LBL_DEFAULT_APP = "";            //keydevice button
    /** "Enabled:" */
    public static String LBL_APPS_ENABLED = "";           //keydevice button
    /** "N/A" */
    public static String LBL_NOT_AVAILABLE = "";          //keydevice button
    /** "Email through server" */
    public static String LBL_MAIL_ROUTED = "";            //keydevice button
    /** "Email&nbsp;reading&nbsp;problem&nbsp;(network&nbsp;failed)" */
    public static String LBL_MAIL_DIRECT = "";            //touchscreen button

    /** "Internal Error: Page copying failed." */
    public static String MSG_JS_COPY_FAILED = "";
    /** "Internal Error: Temporary file storage failed." */
    public static String MSG_JS_STORING_FAILED = "";
    /** "is no longer available." */
    public static String MSG_APP_NOT_EXIST = "";
    /** "can't be started." */
    public static String MSG_APP_START_FAILED = "";

    /** "Spent credit" */
    public static String LBL_SPENT_CREDIT = "";           //web.ui message
    
    /** "Release" */
    public static String LBL_PANEL_UNLOCK = "";
    /** "Continuous Scan" */
    public static String LBL_CONTINUOUS_SCAN = "";
    /** "Next" */
    public static String LBL_NEXT = "";
    /** "Finished" */
    public static String LBL_FINISH = "";
    
    /** "USB" */
    public static String BTN_PANEL_USB = "";
    /** "FAX" */
    public static String BTN_PANEL_FAX = "";
    /** "COPY" */
    public static String BTN_QUICK_COPY = "";
    /** "COPY" */
    public static String BTN_PANEL_COPY = "";
    /** "SCAN" */
    public static String BTN_PANEL_SCAN = "";
    
    
    /** "This MFP is running in NFR (Not for Resale) mode.\n" */
    public static String MSG_NFR = "";
    
    /** "Domain" */
    public static String LBL_DOMAIN = "";
    /** "Key device is disabled." */
    public static String MSG_LOGOUT_KEYDEVICE = "";
    /** "Vend or cancel your selection." */
    public static String MSG_LOGOUT_COINVENDOR = "";
    /** "LOGIN" */
    public static String BTN_LOGIN = "";
    /** "GUEST" */
    public static String BTN_GUEST = "";
    /** "Login failed.\n Your account has been locked." */
    public static String MSG_LOGIN_ACCOUNT_LOCKED = "";
    /** "HDD is full." */
    public static String MSG_ERR_HDD_FULL = "";
    /** "Sorry, feature is not available in offline mode." */
    public static String MSG_NOT_SUPPORTED_OFFLINE = "";
    /** "Settings" */
    public static String SCAN_TAB_SETTINGS = "";
    /** "Metadata" */
    public static String SCAN_TAB_METADATA = "";
    /** "Fax &amp; Server" */
    public static String SCAN_TAB_FAX_SERVER = "";
    /** "SMTP port:&nbsp;" */
    public static String BTN_SMTP_PORT = "";
    /** "Icons:&nbsp;" */
    public static String BTN_ICONS = "";
    /** "BETA" */
    public static String BTN_BETA = "";
    /** Wipe jobs ... */
    public static String BTN_WIPE_JOBS = "";
    /** "MyQ server is online." */
    public static String MSG_CONNECTED_SERVER = "";
    /** "Jobs can't be logged.\nToo many jobs in offline-log file." */
    public static String SL_OFFLINE_LOG_FULL = "";
    /** "Offline login is not allowed." */
    public static String SL_OFFLINE_LOGIN_NOT_AVAILABLE = "";
    /** "Initializing..." */
    public static String MSG_INITIALIZING = "";
    /** Wipe all data ...*/
    public static String BTN_WIPE_ALL_DATA = "";

    /** Add ...*/
    public static String LBL_ADD_ITEM = "";
    /** Do you want to delete all jobs? */
    public static String LBL_WIPE_JOBS_CONFIRM = "";

    /** Common settings */
    public static String LBL_COMMON_SETTINGS = "";
    /** Server address or name */
    public static String LBL_SERVER_ADDRESS = "";
    /** Login settings */
    public static String LBL_LOGIN_SETTINGS = "";
    /** Login method */
    public static String LBL_LOGIN_METHOD = "";
    /** Default print method */
    public static String LBL_PRINT_ALL_AFTER_LOGIN = "";
    /** Printing can't start. */
    public static String MSG_DIALOG_FAILED = "";
    /** Enter document name to search for. */
    public static String MSG_ENTER_QUERY = "";
    /** Entered searching string contains too many matches. */
    public static String MSG_REFINE_QUERY = "";

    /** Login method: Card, PIN or name */
    public static String LBL_LOGIN_METHOD_SIMPLE = "";
    /** Login method: Card + PIN */
    public static String LBL_LOGIN_METHOD_CARDPIN = "";
    /** Login method: Name + password */
    public static String LBL_LOGIN_METHOD_CARDPASSWD = "";

    /** Required field */
    public static String LBL_REQUIRED_FIELD = "";
    /** Name */
    public static String LBL_NAME = "";
           /** Guest login */
    public static String LBL_GUEST_LOGIN = "";

    /**
     * Rows 269 to 287 of the vocabulary fill these at the end of setLocale(String[], ...). They
     * stay empty until the first load.
     */
    public static String LBL_SELECTED = "";

    public static String MSG_JOBS_DELETED = "";

    public static String MSG_JOBS_RESTORED = "";

    public static String BTN_LEAVE_ADMIN_MENU = "";
    public static String BTN_SYSTEM_SETTINGS = "";
    public static String BTN_DEVICE_SETTINGS = "";

    /** "Copies" */
    public static String LBL_COPIES = "";
    public static String LBL_FORCE_BW = "";
    public static String LBL_PRINT_OPTIONS = "";
    public static String LBL_PAGE_FORMAT = "";
    public static String BTN_CUSTOM_LOGO = "";
    public static String LBL_LOCAL_PAYMENT_TERMINAL = "";
    public static String LBL_REQUIRED_AMOUNT = "";
    public static String LBL_INSERTED_AMOUNT = "";
    public static String MSG_CASH_OUT_ALL = "";
    public static String LBL_CREDIT_CASH_OUT = "";
    public static String MSG_CASH_OUT_ERROR = "";
    public static String LBL_PAYMENT_PROVIDERS = "";
    public static String LBL_PRICES = "";
    //!!! All strings have to be visible in plug-ins !!!

    private static String LANG_0 = "MSG_DEFAULT";    //test if proper language file prepared
    /**
     * Key names that must appear in column 0 of rows 102, 164, 217, 252 and 278. Each number is
     * that field's assignment position in setLocale(String[], ...).
     */
    private static String LANG_102 = "TAB_JOBS_FAVORITE";
    private static String LANG_164 = "BTN_REPORT";
    private static String LANG_217 = "LBL_MAIL_DIRECT";
    private static String LANG_252 = "BTN_WIPE_ALL_DATA";
    private static String LANG_278 = "LBL_PAGE_FORMAT";


    /** Language cache. */
    private final LinkedHashMap langCache = new LinkedHashMap() {
        // Evicts the oldest insertion once more than MAX_CACHE_SLOTS vocabularies are held, so at
        // most 4 stay cached. The map keeps insertion order, not access order.
        protected boolean removeEldestEntry(Map.Entry eldest) {
            boolean result = MAX_CACHE_SLOTS < super.size();
            if(result && Logger.isFiner()) {
                Logger.finer(new StringBuffer().append("Languages cache full, removing eldest entry id ")
                        .append(eldest.getKey()).append('.').toString());
            }
            return result;
        }
    };

    /** Currency format. */
    private DecimalFormat currencyFormat;


    /** Validates localization strings. Checks a few by chance. */
    private static boolean checkLangStrings(List lst) {
        // Accepts the rows only if there are more than 287 of them after the header and column 0
        // holds the expected key names in rows 0, 102, 164, 217, 252 and 278. These indices are
        // the positions where setLocale(String[], ...) assigns MSG_DEFAULT, TAB_JOBS_FAVORITE,
        // BTN_REPORT, LBL_MAIL_DIRECT, BTN_WIPE_ALL_DATA and LBL_PAGE_FORMAT. A vocabulary whose
        // rows are shifted against the field order fails here instead of filling fields with the
        // wrong text.
        return null != lst && (287 < lst.size()) && LANG_0.equals(((String[])lst.get(0))[0])
            && LANG_102.equals(((String[])lst.get(102))[0]) && LANG_164.equals(((String[])lst.get(164))[0])
            && LANG_217.equals(((String[])lst.get(217))[0]) && LANG_252.equals(((String[])lst.get(252))[0])
            && LANG_278.equals(((String[])lst.get(278))[0]);
    }

    /**
     * Gets localization glue.
     * @return localization glue
     */
    public static Language getInstance() {
        return instance;
    }

    public static void setInstance(Language impl) {
        // The previous implementation is unplugged before the new one is plugged. Setting the same
        // object again unplugs it and then plugs it.
        if(null != instance) {
            instance.unplug();
        }
        instance = impl;
        instance.plug();
    }

    //module implementation

    public void setInstance(Module inst) {
        setInstance((Language)inst);
    }
    
    public void plug() {
    }

    public void unplug() {
    }

    public void start() {
        // The HDD file is checked here and after each import or clear, not on every load.
        extLangFileValid = checkExtLangFile(LANG_FN, true);
        setLocale(PropManager.getInstance().getGuiLangId());
    }

    public void stop() {
        // Only the cache is dropped; the loaded strings stay in the fields.
        langCache.clear();
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void reconfigure(Properties last, Properties current) {
        // Reloads only while nobody is logged in and only when the language id changed, so an open
        // session keeps its vocabulary.
        if(!GuiState.isUserLoggedIn() && !Utils.compare(current.guiLangId, last.guiLangId)) {
            init();
        }
    }

    public void restart() {
        init();
    }

    protected void init() {
        setLocale(PropManager.getInstance().getGuiLangId());
    }

    //member methods

    /** Converts ASCII lang code into lang id */
    public String getLocaleName(short code) {
        String result = null;
        try {
            // The low byte is the first character, so 0x6E65 gives "en".
            result = new String(new byte[]{(byte)code, (byte)(code>>8)}, "ASCII");
        } catch(UnsupportedEncodingException ex) {
        }
        return result;
    }

    /** Returns ASCII lang code */
    public short getCurrentLocaleCode() {
        byte[] b = null;
        try {
            b = currentLngRegId.getBytes("ASCII");
        } catch(UnsupportedEncodingException ex) {
        }
        // Packs the first two ASCII characters with the first in the low byte: "en" gives 0x65 +
        // 0x6E00 = 0x6E65. The region part is not encoded. getLocaleName does the reverse.
        return (short)((b[0]&0xff)  + ((b[1]<<8)&0xff00));
    }

    public String getCurrentLangRegId() {
        return currentLngRegId;
    }

    public String getCurrentLangId() {
        return Utils.split(currentLngRegId, "-")[0];
    }

    /**
     * Lower-cases the language and upper-cases the region using Locale.ENGLISH, so the device's
     * case rules cannot change the codes. For example, "EN- us" becomes "en-US". Only the first
     * two dash-separated parts are used.
     */
    private String normalizeLngRegId(String lngRegId) {
        String[] codes = Utils.split(lngRegId, "-");
        String result = codes[0].toLowerCase(Locale.ENGLISH).trim();
        if(1 < codes.length) {
            result = new StringBuffer().append(result).append('-').append(codes[1].toUpperCase(Locale.ENGLISH).trim()).toString();
        }
        return result;
    }

    /**
     * Used after the HDD file changed. The cache is cleared first so the old vocabulary cannot be
     * served from it. currentLngRegId is blanked because setLocale skips loading when the id is
     * unchanged.
     */
    private void reload() {
        langCache.clear();
        String lang = currentLngRegId;
        currentLngRegId = "";
        setLocale(lang);
    }


    /**
     * Sets localization strings.
     * @param langId current locale language code
     */
    public void setLocale(short langId) {
        synchronized(Terminal.appLock) {
            setLocale(getLocaleName(langId));
        }
    }

    /**
     * Sets localization strings.
     * @param langId current locale language code
     */
    public void setLocale(String langId) {
        // Keeps the current currency mask and fraction digits.
        setLocale(langId, currentCurrencyMask, currentCurrencyFractionDigits);
    }

    /**
     * Sets localization strings and currency format pattern, looks into the external language file container first.
     */
    public void setLocale(String lngRegId, String currencyMask, int currencyFractionDigits) {
        synchronized(Terminal.appLock) {
            lngRegId = normalizeLngRegId(lngRegId);
            // Strings reload only for a non-empty id that differs from the current one. The
            // currency settings below are updated either way.
            if(!Utils.isNullOrEmpty(lngRegId) && !lngRegId.equals(currentLngRegId)) {
                // If no source gives a vocabulary, the current strings and currency settings are
                // kept. Before the first successful load this is fatal for the terminal.
                if(!loadStrings(lngRegId)) {
                    if(!initialized) {
                        Terminal.getInstance().fail("Error accessing language file.");
                    }
                    Logger.severe("Error accessing language file.");
                    return;
                }
                initialized = true;
                currentLngRegId = lngRegId;
            }
            // The mask must contain '#', the place where addCurrenySymbol inserts the number. A
            // null mask or one without '#' falls back to the bare number.
            if(null == currencyMask || -1 ==  currencyMask.indexOf('#')) {
                currencyMask = "#";
            }
            // Dropping the format makes formatCredit rebuild it with the new fraction digits and
            // the Locale set by the load.
            currencyFormat = null;
            currentCurrencyMask = currencyMask;
            currentCurrencyFractionDigits = currencyFractionDigits;
        }
    }

    /** Clears external language file, if any. */
    public void clear() throws  IOException {
        synchronized(Terminal.appLock) {
            HddStorage.getInstance().delete(LANG_FN);
            // With the flag cleared, loadStrings stops reading HDD and reload falls back to the
            // built-in vocabulary.
            extLangFileValid = false;
            reload();
        }
    }

    /** Imports external language file from USB drive, removes internal cache. */
    public void importFromUsb(String fname) throws  IOException {
        importFrom(fname, false);
    }

    /** Imports external language file from HDD, removes internal cache. */
    public void importFromHdd(String fname) throws  IOException {
        importFrom(fname, true);
    }

    private void importFrom(String fname, boolean hdd) throws IOException {
        synchronized(Terminal.appLock) {
            // The file is checked before it replaces LANG_FN, so a rejected import leaves the
            // current HDD vocabulary in place.
            if(!checkExtLangFile(fname, hdd)) {
                throw new MyqException("Wrong input file format.");
            }
            // A file already on HDD is renamed and a USB file is copied. Either way it ends up
            // under LANG_FN.
            if(hdd) {
                HddStorage.getInstance().rename(fname, LANG_FN);
            }
            else {
                Utils.copyFile(UsbStorage.getInstance(), fname, HddStorage.getInstance(), LANG_FN);
            }
            // Set only once the file is in place. reload then picks it up ahead of the built-in
            // vocabulary.
            extLangFileValid = true;
            reload();
        }
    }

    /**
     * True only if the file exists, is at most MAX_EXT_LANG_FILE_LEN bytes long and has a matching
     * checksum. Read errors are logged and give false.
     */
    private boolean checkExtLangFile(String fname, boolean hdd) {
        InputStream is = null;
        try {
            if((hdd ? !HddStorage.getInstance().exists(fname) : !UsbStorage.getInstance().exists(fname))) {
                return false;
            }
            int len = (int)(hdd ? HddStorage.getInstance().getFileLen(fname) : UsbStorage.getInstance().getFileLen(fname));
            // The whole file is buffered, so its size is capped before the buffer is allocated.
            if(len < 16 || MAX_EXT_LANG_FILE_LEN < len) {
                Logger.error("The imported language file is too big.");
                return false;
            }
            byte[] buff = new byte[len];
            is = (hdd ? HddStorage.getInstance().openRead(fname) : UsbStorage.getInstance().openRead(fname));
            Utils.readBuff(is, buff);
            // Closed and nulled here so the finally block does not close it a second time.
            is.close();
            is = null;
            // Only the body, bytes 0 to len - 16, is hashed, so the stored checksum is not part of
            // its own input.
            long checksum = Ciph.getInstance().getFnv64(buff, 0, len - 16);
            byte[] chs = Utils.hexStringToByteArray(new String(buff, len - 16, 16, "ASCII"));
            // The last 16 bytes of the file are hex text for an 8-byte value. The FNV-64 hash of
            // every byte before them must exceed that value by exactly this fixed offset, or the
            // file is rejected. Any edit to the vocabulary text therefore also needs new trailing
            // 16 characters.
            if(192386761234L != checksum - Utils.readLong(chs, 0)) {
                Logger.error("The imported language file has a wrong checksum.");
                return false;
            }
            return true;
        } catch(IOException e) {
            Logger.error("Language file reading failed.", e);
        } finally {
            if(null != is) {
                try {
                    is.close();
                } catch(IOException ex) {
                }
            }
        }
        return false;
    }

    /**
     * Fills the public fields strictly by position: array entry i is data row i of the vocabulary,
     * and this sequence consumes 288 entries, 0 to 287. To add a field, put its assignment at the
     * same position as its row in every vocabulary file. If the new row lands before a checked
     * index, move the matching LANG_ constant and the index in checkLangStrings too.
     */
    private void setLocale(String[] strings, String lngId, String regId) {
        int pos = 0;
        MSG_DEFAULT  = strings[pos++];
        MSG_RESET = strings[pos++];
        MSG_RESET_OFFLINE = strings[pos++];
        MSG_RESET_HTTP_FAILED = strings[pos++];
        MSG_DISABLED = strings[pos++];
        MSG_IDLE_PIN = strings[pos++];
        MSG_IDLE_PIN_CARD = strings[pos++];
        MSG_IDLE_PIN_NAME = strings[pos++];
        MSG_IDLE_PIN_NAME_CARD = strings[pos++];
        MSG_IDLE_NAME = strings[pos++];
        MSG_IDLE_NAME_CARD = strings[pos++];
        MSG_IDLE_CARD = strings[pos++];
        MSG_PRESENT_CARD = strings[pos++];
        MSG_IDLE_PASSWORD = strings[pos++];
        SL_READER_INIT = strings[pos++];
        SL_READER_ERROR = strings[pos++];
        MSG_AUTHENTICATING = strings[pos++];
        MSG_IDC_REGISTRATION = strings[pos++];
        MSG_IDCREG_OK = strings[pos++];
        MSG_IDCREG_FAILED = strings[pos++];
        MSG_PENDING = strings[pos++];
        MSG_PENDING_UNLOCK = strings[pos++];
        MSG_PENDING_LOGOUT = strings[pos++];
        MSG_PENDING_TOPMENU = strings[pos++];
        MSG_PENDING_QFAX = strings[pos++];
        MSG_PENDING_QSCAN = strings[pos++];
        SL_PENDING_PRINT = strings[pos++];
        SL_PENDING_COPY = strings[pos++];
        SL_PENDING_SCAN = strings[pos++];
        SL_PENDING_FAX = strings[pos++];
        SL_PENDING_IDLE = strings[pos++];
        MSG_LOGIN_FAILED = strings[pos++];
        MSG_LOGIN_ACCESS_DENIED = strings[pos++];
        MSG_LOGIN_UNKNOWN_USER = strings[pos++];
        MSG_LOGIN_PRINTER_NOT_READY = strings[pos++];
        MSG_LOGIN_CREDIT_LOW = strings[pos++];
        MSG_LOGIN_QUOTA_REACHED = strings[pos++];
        MSG_LOGIN_DUAL_SESSION_PROHIBITED = strings[pos++];
        MSG_LOGIN_CERTIFICATE_INVALID = strings[pos++];
        MSG_LOGOUT_REQUESTED  = strings[pos++];
        MSG_LOGOUT_CREDIT_LOW = strings[pos++];
        MSG_LOGOUT_QUOTA_REACHED = strings[pos++];
        MSG_BUSY = strings[pos++];
        MSG_BUSY_DEVICE_ERROR = strings[pos++];
        MSG_BUSY_DEVICE_NOT_SUPPORTED = strings[pos++];
        MSG_BUSY_SERVER_NOT_SUPPORTED = strings[pos++];
        MSG_BUSY_LICENSE_ERROR = strings[pos++];
        MSG_BUSY_NO_SERVER_INFO = strings[pos++];
        MSG_JS_SEND_FAILED = strings[pos++];
        MSG_JS_SEND_BAD_ADDR = strings[pos++];
        MSG_JS_SCAN_ERROR = strings[pos++];
        LBL_USER_NAME = strings[pos++];
        LBL_PASSWORD = strings[pos++];
        LBL_PIN = strings[pos++];
        LBL_PROJECT = strings[pos++];
        LBL_QUOTA_REMAINS = strings[pos++];
        LBL_QUOTA_TOTAL_PAGES = strings[pos++];
        LBL_QUOTA_COLOR_PAGES = strings[pos++];
        LBL_QUOTA_PRICE = strings[pos++];
        LBL_QUOTA_SCAN = strings[pos++];
        LBL_QUOTA_WARNING = strings[pos++];
        LBL_QUOTA_SPENT = strings[pos++];
        LBL_CREDIT = strings[pos++];
        LBL_FIND = strings[pos++];
        LBL_NO_PROJECT = strings[pos++];
        LBL_PROJECT_UNKNOWN = strings[pos++];
        LBL_WITHOUT_PROJECT = strings[pos++];
        LBL_NO_JOBS = strings[pos++];
        LBL_ERROR = strings[pos++];
        LBL_FINISHED = strings[pos++];
        BTN_QUICK_FAX = strings[pos++];
        LBL_FAX_NUM = strings[pos++];
        LBL_FAX_REC = strings[pos++];
        BTN_CREDIT_LOW = strings[pos++];
        BTN_QUOTA_LOW = strings[pos++];
        BTN_DISABLED = strings[pos++];
        BTN_BUSY = strings[pos++];
        BTN_COPY = strings[pos++];
        BTN_SEND = strings[pos++];
        BTN_QUICK_SEND = strings[pos++];
        BTN_SEND_TO_EMAIL = strings[pos++];
        BTN_SEND_TO_FOLDER = strings[pos++];
        BTN_PRINT_ALL = strings[pos++];
        BTN_MY_JOBS = strings[pos++];
        BTN_JOBS_CNT = strings[pos++];
        BTN_OK = strings[pos++];
        BTN_BACK = strings[pos++];
        BTN_CANCEL = strings[pos++];
        BTN_YES = strings[pos++];
        BTN_NO  = strings[pos++];
        BTN_LOGOUT = strings[pos++];
        BTN_WITHOUT_PROJECT = strings[pos++];
        BTN_MENU = strings[pos++];
        BTN_PRINT = strings[pos++];
        BTN_APPLICATIONS = strings[pos++];
        BTN_DEFAULT_APPLICATION = strings[pos++];
        BTN_DOWNLOAD  = strings[pos++];
        BTN_SELECT = strings[pos++];
        BTN_OPTIONS = strings[pos++];
        BTN_NUMKEYPAD_OK = strings[pos++];
        BTN_NUMKEYPAD_DEL = strings[pos++];
        TAB_JOBS_READY = strings[pos++];
        TAB_JOBS_FAVORITE = strings[pos++];
        TAB_JOBS_PRINTED = strings[pos++];
        TAB_JOBS_REMOTE = strings[pos++];
        LBL_ID_CARD_REG = strings[pos++];
        LBL_UNROLL = strings[pos++];
        LBL_FOLD = strings[pos++];
        MSG_DELETE  = strings[pos++];
        MSG_DELETE_ALL = strings[pos++];
        MSG_PRINT_ALL = strings[pos++];
        MSG_LOW_CREDIT = strings[pos++];
        MSG_LOW_QUOTA = strings[pos++];
        MSG_ADD_ALL_FAVORITE = strings[pos++];
        MSG_REMOVE_ALL_FAVORITE = strings[pos++];
        MSG_DOWNLOAD_ALL = strings[pos++];
        MSG_CANCEL_ALL_DOWNLOADS = strings[pos++];
        MSG_CANCEL_DOWNLOAD = strings[pos++];
        MSG_REASSIGN_PROJECT = strings[pos++];
        MSG_PAGE_LOAD_ERROR = strings[pos++];
        MSG_MFP_UNLOCKED = strings[pos++];
        MSG_INFO_UNLOCKED = strings[pos++];
        MSG_CONFIRM_ACTION = strings[pos++];
        MSG_CREDIT_WARNING = strings[pos++];
        LBL_ALL_READY_JOBS = strings[pos++];
        LBL_SELECTED_JOBS = strings[pos++];
        BTN_PRICES  = strings[pos++];
        LBL_PAGE_PRICES  = strings[pos++];
        LBL_RECHARGE_CREDIT  = strings[pos++];
        LBL_SIMPLEX  = strings[pos++];
        LBL_DUPLEX  = strings[pos++];
        LBL_COLOR  = strings[pos++];
        LBL_MONO  = strings[pos++];
        LBL_PRINT  = strings[pos++];
        LBL_COPY  = strings[pos++];
        LBL_SCAN  = strings[pos++];
        LBL_UNLIMITED  = strings[pos++];
        LBL_LIMIT  = strings[pos++];
        MSG_BUSY_DEVICE_FW_NOT_SUPPORTED = strings[pos++];
        MSG_SKIP_RECHARGE = strings[pos++];
        LBL_LOGIN = strings[pos++];
        LBL_CODE = strings[pos++];
        BTN_OTHER_AMOUNT = strings[pos++];
        LBL_AMOUNT = strings[pos++];
        MSG_WRONG_PAYMENT_PARAMS = strings[pos++];
        LBL_RESERVE_CREDIT = strings[pos++];
        LBL_BUY_CREDIT = strings[pos++];
        MSG_SWIPE_CARD = strings[pos++];
        MSG_CREDIT_RECHARGED = strings[pos++];
        BTN_COMMIT = strings[pos++];
        MSG_COMMIT = strings[pos++];
        LBL_COST = strings[pos++];
        LBL_OF = strings[pos++];
        MSG_MEDIA_JAM = strings[pos++];
        MSG_NO_DOCUMENT  = strings[pos++];
        MSG_PAUSED  = strings[pos++];
        MSG_DOCUMENT_LEFT  = strings[pos++];
        MSG_SCANNER_OPEN  = strings[pos++];
        MSG_RETRY_CLOSE  = strings[pos++];
        LBL_DESCRIPTION  = strings[pos++];
        LBL_STATUS  = strings[pos++];
        MSG_PROBLEM_REPORT = strings[pos++];
        LBL_PROBLEM_REPORT = strings[pos++];
        MSG_MESSAGE_SENT  = strings[pos++];
        BTN_REPORT = strings[pos++];
        MSG_DEVICE_WORKING = strings[pos++];
        MSG_LOGOUT_DONE = strings[pos++];
        LBL_ADMIN_PIN = strings[pos++];
        LBL_USER_LOGIN = strings[pos++];
        LBL_NAME_PASSWORD = strings[pos++];
        LBL_ID_CARD = strings[pos++];
        LBL_IDC_READER  = strings[pos++];
        LBL_SAVE  = strings[pos++];
        LBL_LOCAL_READER = strings[pos++];
        LBL_NETWORK_READER = strings[pos++];
        LBL_ENABLED = strings[pos++];
        LBL_DISABLED = strings[pos++];
        LBL_VERSION = strings[pos++];
        LBL_UNLOCK = strings[pos++];
        LBL_CLEAR_CFG_PASSWD = strings[pos++];
        LBL_DISABLE_APP = strings[pos++];
        MSG_DISABLE_APP  = strings[pos++];
        LBL_IMPORT_SKIN = strings[pos++];
        LBL_IMPORT_LANGUAGE = strings[pos++];
        BTN_SERVER  = strings[pos++];
        BTN_LOGIN_TYPE = strings[pos++];
        BTN_IDLE_LOGOUT = strings[pos++];
        BTN_TOP_MENU = strings[pos++];
        LBL_TOP_MENU  = strings[pos++];
        BTN_DEBUG_LOG = strings[pos++];
        BTN_LOG_LEVEL = strings[pos++];
        LBL_LOG_NORMAL = strings[pos++];
        LBL_LOG_DETAILED = strings[pos++];
        LBL_DEVICE_UID = strings[pos++];
        LBL_SCR_ORIENTATION = strings[pos++];
        BTN_EXPORT_LOG = strings[pos++];
        MSG_SELECT_ACTION = strings[pos++];
        BTN_IMPORT = strings[pos++];
        BTN_CLEAR = strings[pos++];
        MSG_CLEAR_PASSWD = strings[pos++];
        MSG_CLEAR_SKIN = strings[pos++];
        MSG_CLEAR_LANG = strings[pos++];
        MSG_LOAD_SKIN = strings[pos++];
        MSG_LOAD_LANG = strings[pos++];
        LBL_QFAX_ADDR_TEMPLATE  = strings[pos++];
        LBL_QFAX_ADDR_HINT  = strings[pos++];
        LBL_FILE_FORMAT  = strings[pos++];
        LBL_ENTER_SERVER_NAME  = strings[pos++];
        LBL_RESOLVING_SERVER_ADDR  = strings[pos++];
        LBL_MAIN_SCREEN = strings[pos++];
        LBL_QUICK_FAX = strings[pos++];
        LBL_QUICK_SEND = strings[pos++];
        LBL_APPLICATIONS = strings[pos++];
        LBL_DEFAULT_APP = strings[pos++];
        LBL_APPS_ENABLED = strings[pos++];
        LBL_NOT_AVAILABLE = strings[pos++];
        LBL_MAIL_ROUTED = strings[pos++];
        LBL_MAIL_DIRECT = strings[pos++];
        MSG_JS_COPY_FAILED = strings[pos++];
        MSG_JS_STORING_FAILED = strings[pos++];
        MSG_APP_NOT_EXIST = strings[pos++];
        MSG_APP_START_FAILED = strings[pos++];
        LBL_SPENT_CREDIT = strings[pos++];
        
        LBL_PANEL_UNLOCK = strings[pos++];
        LBL_CONTINUOUS_SCAN = strings[pos++];
        LBL_NEXT = strings[pos++];
        LBL_FINISH = strings[pos++];
        BTN_PANEL_USB = strings[pos++];
        BTN_PANEL_FAX = strings[pos++];
        BTN_QUICK_COPY = strings[pos++];
        BTN_PANEL_COPY = strings[pos++];
        BTN_PANEL_SCAN = strings[pos++];

        MSG_NFR = strings[pos++];
        LBL_DOMAIN = strings[pos++];
        MSG_LOGOUT_KEYDEVICE  = strings[pos++];
        MSG_LOGOUT_COINVENDOR  = strings[pos++];
        BTN_LOGIN = strings[pos++];
        BTN_GUEST = strings[pos++];
        MSG_LOGIN_ACCOUNT_LOCKED = strings[pos++];
        MSG_ERR_HDD_FULL = strings[pos++];
        MSG_NOT_SUPPORTED_OFFLINE = strings[pos++];
        SCAN_TAB_SETTINGS = strings[pos++];
        SCAN_TAB_METADATA = strings[pos++];
        SCAN_TAB_FAX_SERVER = strings[pos++];
        BTN_SMTP_PORT = strings[pos++];
        BTN_ICONS = strings[pos++];
        BTN_BETA = strings[pos++];
        BTN_WIPE_JOBS = strings[pos++];
        MSG_CONNECTED_SERVER  = strings[pos++];
        SL_OFFLINE_LOG_FULL = strings[pos++];
        SL_OFFLINE_LOGIN_NOT_AVAILABLE = strings[pos++];
        MSG_INITIALIZING  = strings[pos++];
        BTN_WIPE_ALL_DATA = strings[pos++];
        
        LBL_ADD_ITEM = strings[pos++];
        LBL_WIPE_JOBS_CONFIRM = strings[pos++];
        LBL_COMMON_SETTINGS = strings[pos++];
        LBL_SERVER_ADDRESS = strings[pos++];
        LBL_LOGIN_SETTINGS = strings[pos++];
        LBL_LOGIN_METHOD = strings[pos++];
        LBL_PRINT_ALL_AFTER_LOGIN = strings[pos++];
        MSG_DIALOG_FAILED = strings[pos++];
        MSG_ENTER_QUERY = strings[pos++];
        MSG_REFINE_QUERY = strings[pos++];
        LBL_LOGIN_METHOD_SIMPLE = strings[pos++];
        LBL_LOGIN_METHOD_CARDPIN = strings[pos++];
        LBL_LOGIN_METHOD_CARDPASSWD = strings[pos++];
        LBL_REQUIRED_FIELD = strings[pos++];
        LBL_NAME = strings[pos++];
        LBL_GUEST_LOGIN = strings[pos++];
        LBL_SELECTED = strings[pos++];
        MSG_JOBS_DELETED = strings[pos++];
        MSG_JOBS_RESTORED = strings[pos++];
        BTN_LEAVE_ADMIN_MENU = strings[pos++];
        BTN_SYSTEM_SETTINGS = strings[pos++];
        BTN_DEVICE_SETTINGS = strings[pos++];
        LBL_COPIES = strings[pos++];
        LBL_FORCE_BW = strings[pos++];
        LBL_PRINT_OPTIONS = strings[pos++];
        LBL_PAGE_FORMAT = strings[pos++];
        BTN_CUSTOM_LOGO = strings[pos++];
        
        LBL_LOCAL_PAYMENT_TERMINAL = strings[pos++];
        LBL_REQUIRED_AMOUNT = strings[pos++];
        LBL_INSERTED_AMOUNT = strings[pos++];
        MSG_CASH_OUT_ALL = strings[pos++];
        LBL_CREDIT_CASH_OUT = strings[pos++];
        MSG_CASH_OUT_ERROR = strings[pos++];

        LBL_PAYMENT_PROVIDERS = strings[pos++];
        LBL_PRICES = strings[pos++];

        // The default Locale follows the requested language and region even when the strings came
        // from a fallback vocabulary. NumberFormat.getCurrencyInstance in formatCredit reads this
        // default, so it must be set before currencyFormat is rebuilt.
        Locale loc =  (null == regId ? new Locale(lngId) : new Locale(lngId, regId));
        Locale.setDefault(loc);

        // Runs after every load, cache hits included. The cache holds the array, not the fields,
        // so the cached array keeps the original text and the replacement is applied to the field
        // again each time.
        initStrings();
    }

    private void initStrings(){
        // 8: Letter page format
        if(8 == Accounting.getInstance().getDefaultFormat()){
            LBL_PAGE_PRICES = Utils.replace(LBL_PAGE_PRICES, "A4", "Letter");
        }
    }


    /**
     * Parses language/region specific strings from the input stream.
     * @param lngRegId the language id in a format "<language>[-<country/region>]"
     * @param lngId backup language
     * @param is input language file stream
     * @return initialized language/region specific strings, null in case
     *         of the requested vocabulary is absent
     */
    private String[] readStrings(String lngRegId, String lngId, InputStream is) throws IOException {
        // A missing id or stream gives null, so the caller moves on to the next source.
        if(Utils.isNullOrEmpty(lngRegId) || null == is) {
            return null;
        }
        // Without a separate language id, the language-only lookup uses the full id.
        if(null == lngId) {
            lngId = lngRegId;
        }
        InputStreamReader rd = null;
        try {
            // Read as UTF-8, semicolon-separated with double-quoted fields. Closing the reader in
            // finally also closes the supplied stream.
            rd = new InputStreamReader(is, "UTF-8");
            CSVReader csv = new CSVReader(rd, ';','"', '\\', 0, false, true);
            String[] hdr = csv.readNext();
            final int bkpPos = 1;
            int lngRegPos = -1;
            int lngPos = -1;
            // Header cells are normalized in place, so a header "DE-at" matches the request
            // "de-AT". The loop stops once both columns are found. When lngId equals lngRegId, one
            // column satisfies both.
            for(int pos = 0; pos < hdr.length && (-1 == lngRegPos || -1 == lngPos); pos++) {
                hdr[pos] = normalizeLngRegId(hdr[pos]);
                if(lngRegId.equals(hdr[pos])) {
                    lngRegPos = pos;
                }
                if(lngId.equals(hdr[pos])) {
                    lngPos = pos;
                }
            }
            // Neither column found means this file has no vocabulary for the request. Returning
            // null lets loadStrings try the next source.
            if(-1 == lngRegPos && -1 == lngPos) {
                return null;
            }
            // If one column is missing, the other stands in for it, so both positions used in the
            // row loop are valid.
            if(-1 == lngRegPos) {
                lngRegPos = lngPos;
            }
            if(-1 == lngPos) {
                lngPos = lngRegPos;
            }
            List lst = csv.readAll();
            if(!checkLangStrings(lst)) {
                return null;
            }
            String[] result = new String[lst.size()];
            for(int i = 0; i < result.length; i++) {
                String[] line = (String[])lst.get(i);
                // Each row takes its text from the exact language-region column, else the
                // language-only column, else column 1, else "". For example, with the header
                // "key;en;de;de-AT", a request for de-AT and the row "x;Print;Drucken;", the
                // result is "Drucken". A row with only English text gives the English text.
                result[i] = ((lngRegPos < line.length) && !Utils.isNullOrEmpty(line[lngRegPos]) ?
                                line[lngRegPos] :
                                ((lngPos < line.length) && !Utils.isNullOrEmpty(line[lngPos]) ?
                                 line[lngPos] : ((bkpPos < line.length) && !Utils.isNullOrEmpty(line[bkpPos]) ? line[bkpPos] : "")));
                result[i] = GuiManager.getInstance().sanitize(result[i]);
                // fix \n codes
                result[i] = Utils.replace(result[i], "\\n", NL);
            }
            return result;
        } finally {
            if(null != rd) {
                try { rd.close(); } catch(IOException ex) {}
            }
        }
    }

    private boolean readFromCache(String id, String lngId, String regId) {
        // Taking the hit out and putting it back moves it to the end of the insertion order. This
        // makes the eviction in langCache least-recently-used.
        String[] strings =  (String[])langCache.remove(id);
        if(null == strings) {
            return false;
        }
        if(Logger.isFiner()) {
            Logger.finer(new StringBuffer().append("Language '").append(id).append("' loaded from cache.").toString());
        }
        langCache.put(id, strings);
        setLocale(strings, lngId, regId);
        return true;
    }

    private boolean readFromStream(String id, String lngId, String regId, String resType, InputStream is) {
        if(null == is) {
            return false;
        }
        String[] strings = null;
        try {
            strings = readStrings(id, lngId, is);
        } catch(IOException e) {
            Logger.error(new StringBuffer().append("Reading language '").append(id).append("' from the ")
                    .append(resType).append(" resource failed.").toString());
        }
        if(null == strings) {
            return false;
        }
        if(Logger.isFiner()) {
            Logger.finer(new StringBuffer().append("Language '").append(id).append("' loaded from ")
                    .append(resType).append(" resource.").toString());
        }
        // Fields are set before the array is cached, so initStrings changes only the fields.
        setLocale(strings, lngId, regId);
        // The key is the id that was looked up. For a fallback this is the default or "en" id, not
        // the requested one.
        langCache.put(id, strings);
        return true;
    }

    /**
     * Loads localization strings from the cache, the external language file or the internal
     * resource, falling back to the default and English languages.
     * @return true in case of successfully done, false in case of problems with
     *              language file itself
     */
    private boolean loadStrings(String lngRegId) {
        String[] codes = Utils.split(lngRegId, "-");
        String lngId = codes[0];
        String regId = (1 < codes.length ? codes[1] : null);
        String defId = PropManager.getInstance().getGuiLangId();
        // Sources are tried in this order: the requested id from the cache, the HDD file (only if
        // it passed the checksum check), the built-in vocabulary.txt, the configured GUI language
        // from cache and then from the resource, and finally "en". The || short-circuits, so a
        // resource stream is opened only after every earlier source has failed. lngId and regId of
        // the request go to every step, so a fallback vocabulary still uses the requested
        // language's column as second choice and sets the requested Locale.
        return readFromCache(lngRegId, lngId, regId) ||
               (extLangFileValid && readFromStream(lngRegId, lngId, regId, "external", HddStorage.getInstance().getInputStream(LANG_FN))) ||
               readFromStream(lngRegId, lngId, regId, "internal", Language.class.getResourceAsStream("vocabulary.txt")) ||
               readFromCache(defId, lngId, regId) ||
               readFromStream(defId, lngId, regId, "internal", Language.class.getResourceAsStream("vocabulary.txt")) ||
               readFromCache("en", lngId, regId) ||
               readFromStream("en", lngId, regId, "internal", Language.class.getResourceAsStream("vocabulary.txt"));
    }

    /** Transforms value & currency id into string. */
    public String formatCredit(double credit) {
        return formatCredit(credit, true, true);
    }
    
    /** Transforms value & currency id into string. */
    public String formatCredit(double credit, boolean useCurrencySymbol) {
        // The one flag decides both symbol and sanitizing, so a bare number is returned
        // unsanitized.
        return formatCredit(credit, useCurrencySymbol, useCurrencySymbol);
    }
    
    public String addCurrenySymbol(String val) {
        // Every '#' in the mask is replaced by the value.
        return Utils.replace(currentCurrencyMask, "#", val);
    }

    /**
     * Transforms value & currency id into string, uses current locale
     * @param credit account value
     * @param useCurrencySymbol flag indicating if append the currency symbol
     */
    public String formatCredit(double credit, boolean useCurrencySymbol, boolean sanitize) {
        synchronized(Terminal.appLock) {
            // Built lazily under appLock and reset to null by setLocale, so it matches the current
            // default Locale and fraction digits.
            if(null == currencyFormat) {
                currencyFormat = (DecimalFormat)NumberFormat.getCurrencyInstance();
                DecimalFormatSymbols s = currencyFormat.getDecimalFormatSymbols();
                // The symbol is blanked here because the mask supplies it.
                s.setCurrencySymbol("");
                s.setInternationalCurrencySymbol("");
                currencyFormat.setDecimalFormatSymbols(s);
                // Forces a plain leading minus in place of whatever the locale's currency pattern
                // uses for negatives.
                currencyFormat.setNegativePrefix("-");
                currencyFormat.setNegativeSuffix("");
                currencyFormat.setMinimumFractionDigits(currentCurrencyFractionDigits);
                currencyFormat.setMaximumFractionDigits(currentCurrencyFractionDigits);
            }
            double creditRounded = getCreditRounded(credit);
            // Trimmed because the blanked symbol can leave spacing behind. For example, with en-US
            // and 2 digits, 1234.5 gives "1,234.50", and the mask "# CZK" then makes it "1,234.50
            // CZK".
            String result = currencyFormat.format(creditRounded).trim();                        
            if(useCurrencySymbol){
                result = addCurrenySymbol(result);
            }
            return sanitize ? GuiManager.getInstance().sanitize(result) : result;
        }
    }

    public double getCreditRounded(double credit) {
        // Rounds via the decimal string so the value rounds as it prints. With 2 digits, 1.005
        // gives 1.01, whereas the binary double 1.00499999... would round to 1.00. Half-up rounds
        // negatives away from zero, so -1.005 gives -1.01.
        return new BigDecimal(String.valueOf(credit)).setScale(currentCurrencyFractionDigits, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Message.
     */
    public static class Msg {
        public static final int NONE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;

        /** Message level. */
        public int level;
        
        /** Message taken from localization strings. */
        public String text;
        
        /** Additional paramater. */
        public Object param;

        /**
         * An empty message has level NONE, so isVisible hides it. param stays null.
         */
        public Msg() {
            this.level = NONE;
            this.text = "";
        }
        
        /** Constructs info message entry. */
        public Msg(String text) {
            this(text, INFO);
        }

        /** Constructs message entry. */
        public Msg(String text, int level) {
            this(text, level, null);
        }
        
        /** 
         * Constructs message entry.
         * 
         * @param text message to display
         * @param level message importance
         * @param param optional parameter related to the message
         */
        public Msg(String text, int level, Object param) {
            this.text = text;
            this.level = level;
            this.param = param;
        }

        /** Indicates if the message is valid and can be displayed. */
        public boolean isVisible() {
            // Level NONE or empty text means hidden.
            return 0 < level && !Utils.isNullOrEmpty(text);
        }

        /** Indicates info message. */
        public boolean isInfo() {
            return INFO == level;
        }

        /** Indicates warning message. */
        public boolean isVarning() {
            return WARNING == level;
        }

        /** Indicates error message. */
        public boolean isError() {
            return ERROR == level;
        }

        /** Converts message type into string. */
        public String levelAsString() {
            return levelAsString(level);
        }

        /** Transforms message level into string. */
        public static String levelAsString(int level) {
            return ERROR == level ? "error" : WARNING == level ? "warning" : INFO == level ? "info" : "none";
        }

        /** Serializes content into printable js literal.
         * @return the result in the format of response: {"level":"info", "text":"(warning xx%) Total pages: 4 of 100"}
         */
        public String toJS() {
            return appendToJS(new StringBuffer(64)).toString();
        }

        /** Serializes content into printable js literal.
         * @return the result in the format of response: {"level":"info", "text":"(warning xx%) Total pages: 4 of 100"}
         */
        public StringBuffer appendToJS(StringBuffer dst) {
            // The text is always JSON-quoted. Example output:
            // {"level":"warning","text":"...","param":5}.
            dst.append("{\"level\":\"").append(levelAsString()).append("\"").append(",\"text\":").append(JSONObject.quote(text));
            if(null != param) {
                // String params are quoted, and a JSONObject or wrapped primitive is inserted as
                // is. Any other object writes a literal null.
                dst.append(",\"param\":").append((param instanceof String ? JSONObject.quote((String)param) :
                        ((param instanceof JSONObject) || Utils.isWrappedPrimitive(param) ? param : null)));
            }
            dst.append("}");
            return dst;
        }
        
        /** Truncates message text. */
        public void truncate(int maxLen) {
            text = Utils.truncate(text, maxLen);
        }
    }

    /**
     * Generates caption message describing the quota rule state.
     *
     * @param rule quota rule
     * @return Msg object
     */
    private Msg getQuotaCaption(SessionQuota.QuotaRule rule) {
        Msg result = new Msg();
        // Japanese puts "/" between spent and limit; other languages use " of " with the localized
        // word. Example: "Pages 40% (40 of 100)".
        final String lbl_of = "ja".equals(getInstance().getCurrentLangId()) ? "/" : new StringBuffer().append(" ").append(LBL_OF).append(" ").toString();
        String spent;
        String limit;
        // Source 4 rules show amounts without a currency symbol. Other rules show whole numbers
        // truncated toward zero, so 12.9 shows as 12.
        if(4 == rule.source) {
            spent = formatCredit(rule.getSpent(), false);
            limit = formatCredit(rule.limit, false);
        } else {
            spent = Integer.toString((int)rule.getSpent());
            limit = Integer.toString((int)rule.limit);
        }

        result.text = new StringBuffer().append(result.text).append(GuiManager.getInstance().sanitize(rule.name)).append(" ")
                .append(rule.getSpentPercents()).append("% (").append(spent).append(lbl_of)
                .append(limit).append(")").toString();
        // State 4 maps to ERROR, 2 to WARNING and anything else to INFO.
        result.level = (4 == rule.getState() ? Msg.ERROR :
                ((2 == rule.getState()) ? Msg.WARNING : Msg.INFO));
        result.param = rule;
        return result;
    }
    
    /**
     * Generates caption messages showing the session credit or the most spent quota rules.
     *
     * @param session current session
     * @return Msg objects
     */
    public Msg[] getCaptionMsg(Session session) {
        // No session gives a single empty Msg, which isVisible reports as hidden.
        Msg[] result = new Msg[]{new Msg()};
        if(null == session) {
            return result;
        }
        // Credit takes precedence; quota captions appear only when credit is disabled.
        if(session.getCredit().isEnabled()) {
            double free = session.getCredit().getFreeTotal();
            double min = session.getCredit().getMin();
            // Example: a recharge prompt level of 5.00 and prints[0] of 0.50 give 15.00. Free
            // credit of 10.00 is then WARNING, and anything below 0.01 is ERROR.
            double warnLimit = (session.getCredit().getRechargePromptLevel() + (session.getPrice().prints[0] * 20.0));
            result = new Msg[]{new Msg()};
            // The amount shown is min + free, so free 3 with min 2 shows 5.
            result[0].text = new StringBuffer().append(LBL_CREDIT).append(" ").append(formatCredit(min + free)).toString();
            // The limit is appended only when it differs from zero by more than one cent.
            if(0.01 < Math.abs(min)) {
                result[0].text = new StringBuffer().append(result[0].text).append(" (").append(LBL_LIMIT).append(" ").append(formatCredit(min)).append(")").toString();
            }
            result[0].level = (free < 0.01 ? Msg.ERROR :
                               (free < warnLimit ? Msg.WARNING : Msg.INFO));
        } else if (session.getQuota().isEnabled()) {
            SessionQuota.QuotaRule[] rules = session.getQuota().getRules(7, false);
            int topRule = 0;
            int topPercent = -1;
            int secondRule = 0;
            int secondPercent = -1;
            // Keeps the two rules with the highest spent percentages. On a tie the earlier rule
            // ranks higher, since only a strictly greater percentage displaces one. A rule with a
            // negative percentage is never picked.
            for(int i = 0; i < rules.length; i++) {
                int p = rules[i].getSpentPercents();
                if(topPercent < p) {
                    secondRule = topRule;
                    secondPercent = topPercent;
                    topRule = i;
                    topPercent = p;
                }
                else if(secondPercent < p) {
                    secondRule = i;
                    secondPercent = p;
                }
            }
            // Two captions when two rules qualify, one when only one does, otherwise a single
            // empty caption.
            if(0 <= secondPercent) {
                result = new Msg[2];
                result[0] = getQuotaCaption(rules[topRule]);
                result[1] = getQuotaCaption(rules[secondRule]);
            }
            else if(0 <= topPercent) {
                result = new Msg[1];
                result[0] = getQuotaCaption(rules[topRule]);
            }
            else {
                result = new Msg[]{new Msg()};
            }
        }
        return result;
    }

    /**
     * Generates message explaining the GUI state, e.g. cause of the fail during login attempt.
     *
     * @param guiState state of GUI
     * @param reason reason code
     * @return Msg object
     */
    public Msg getMessage(int guiState, int reason) {
        Msg result = new Msg();
        result.level = Msg.INFO;
        result.text = MSG_DEFAULT;
        PropManager propManager = PropManager.getInstance();
        switch(guiState) {
            // No break: state 10 continues into state 20.
            case 10:
                // With a server configured, reason 0 is treated as 215, which later selects the
                // offline line.
                if(0 == reason && propManager.isServerNameSet()) {
                    reason = 215;
                }
            case 20:
                result.text = new StringBuffer().append(MSG_RESET).append(" ")
                        .append(Utils.versionToString(Device.getInstance().getAppVersion())).toString();
                // Precedence is disabled, then reason 140, then offline. If none applies, the
                // first line alone stays at INFO.
                if(Terminal.getInstance().isDisabled()) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_DISABLED).toString();
                    result.level = Msg.ERROR;
                    break;
                } else if(140 == reason) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_RESET_HTTP_FAILED).toString();
                    result.level = Msg.ERROR;
                    break;
                }
                // Offline is reported only when a server name is configured.
                boolean offline = (propManager.isServerNameSet() &&
                                         ((215 == reason) ||
                                          (141 == reason)));
                if(offline) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_RESET_OFFLINE).toString();
                    result.level = Msg.ERROR;
                    break;
                }
                break;
            case 30:
                result.text = MSG_CONNECTED_SERVER;
                // The certificate check comes first and replaces the connected text.
                if(!ServerLink.getInstance().isSSLCertificateValid()) {
                    result.text = MSG_LOGIN_CERTIFICATE_INVALID;
                    result.level = Msg.ERROR;
                }
                else if(!MfpState.getInstance().isIdle()) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_DEVICE_WORKING).toString();
                }
                else {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_DEFAULT).toString();
                }
                break;
            case 40:
                // The keyboard setting chooses the card prompt wording. The reader error shows
                // only when card login is enabled but not active. The offline error shows only
                // when PIN login is off.
                if(propManager.isIDCardLoginActive()) {
                    result.text = propManager.isKeyboardLoginEnabled() ? MSG_PRESENT_CARD : MSG_IDLE_CARD;
                }
                else if(propManager.isIDCardLoginEnabled() && IdcReader.getInstance().isError()) {
                    result.text = SL_READER_ERROR;
                    result.level = Msg.ERROR;
                }
                else if(!propManager.isPinLoginEnabled() && ServerLink.getInstance().isOffline()) {
                    result.text = new StringBuffer().append(MSG_RESET).append(" ")
                            .append(Utils.versionToString(Device.getInstance().getAppVersion())).append(NL)
                            .append(MSG_RESET_OFFLINE).toString();
                    result.level = Msg.ERROR;
                }
                break;
            case 60:
                result.text = MSG_AUTHENTICATING;
                break;
            // States 75 and 100 share this text. A target that matches no branch keeps
            // MSG_DEFAULT.
            case 75:
            case 100:
                if(2000 == GuiTarget.get()) {
                    result.text = new StringBuffer().append(MSG_PENDING).append(MSG_PENDING_TOPMENU).toString();
                }
                else if(GuiTarget.isPanel()) {
                    result.text = new StringBuffer().append(MSG_PENDING).append(MSG_PENDING_UNLOCK).toString();
                }
                else if(3000 == GuiTarget.get()) {
                    result.text = new StringBuffer().append(MSG_PENDING).append(MSG_PENDING_QFAX).toString();
                }
                else if(3010 == GuiTarget.get()) {
                    result.text = new StringBuffer().append(MSG_PENDING).append(MSG_PENDING_QSCAN).toString();
                }
                else if(3050 == GuiTarget.get()) {
                    result.text = new StringBuffer().append(MSG_PENDING).append(MSG_PENDING_LOGOUT).toString();
                }
                break;
            case 80:
                if(140 == reason) {
                    result.text = new StringBuffer().append(MSG_PENDING).append(MSG_PENDING_TOPMENU).toString();
                }
                break;
            case 120:
                // A message prepared by GuiManager replaces the whole result, level included.
                Msg msg =  GuiManager.getInstance().getLoginFailedMsg();
                if(null != msg) {
                    result = msg;
                }
                else {
                    result.text = MSG_LOGIN_FAILED;
                    // Reasons 120, 121 and any unlisted reason all give the access denied line.
                    if(120 == reason) {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_LOGIN_ACCESS_DENIED).toString();
                    }
                    else if(100 == reason) {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_LOGIN_UNKNOWN_USER).toString();
                    }
                    else if(121 == reason) {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_LOGIN_ACCESS_DENIED).toString();
                    }
                    else if(122 == reason) {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_LOGIN_CREDIT_LOW).toString();
                    }
                    else if(123 == reason) {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_LOGIN_QUOTA_REACHED).toString();
                    }
                    else if(124 == reason) {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_LOGIN_DUAL_SESSION_PROHIBITED).toString();
                    }
                    else if(129 == reason) {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_DEVICE_WORKING).toString();
                    }
                    else if(125 == reason) {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_LOGIN_ACCOUNT_LOCKED).toString();
                    }
                    else {
                        result.text = new StringBuffer().append(result.text).append(NL).append(MSG_LOGIN_ACCESS_DENIED).toString();
                    }
                    result.level = Msg.ERROR;
                }
                break;
            case 140:
                result.text = MSG_LOGOUT_DONE;
                break;
            case 160:
                result.text = new StringBuffer().append(MSG_LOGOUT_DONE).append(NL)
                        .append(MSG_DEVICE_WORKING).toString();
                break;
            // Always ERROR. An unlisted reason gives MSG_BUSY alone.
            case 200:
                result.text = MSG_BUSY;
                if(200 == reason) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_BUSY_DEVICE_ERROR).toString();
                }
                else if(80 == reason) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_BUSY_DEVICE_NOT_SUPPORTED).toString();
                }
                else if(60 == reason) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_BUSY_LICENSE_ERROR).toString();
                }
                else if(210 == reason) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_BUSY_NO_SERVER_INFO).toString();
                }
                else if(85 == reason) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_BUSY_SERVER_NOT_SUPPORTED).toString();
                }
                else if(86 == reason ) {
                    result.text = new StringBuffer().append(result.text).append(NL).append(MSG_BUSY_DEVICE_FW_NOT_SUPPORTED).toString();
                }
                result.level = Msg.ERROR;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Message on the very bottom of the screen.
     *
     * @param guiState state of GUI
     * @return Msg object
     */
    public Msg getStatusLine(int guiState) {
        // Priority order: app error, reader error, visible accounting status, visible reader
        // status, then the app status.
        Msg appStatus =  Terminal.getInstance().getStatusLine(guiState);
        if(appStatus.isError()) {
            return appStatus;
        }
        Msg rdStatus = IdcReader.getInstance().getStatusLine();
        if(rdStatus.isError()) {
            return rdStatus;
        }
        Msg mfpStatus = Accounting.getInstance().getStatusLine();
        return (mfpStatus.isVisible() ? mfpStatus : (rdStatus.isVisible() ? rdStatus : appStatus));
    }

    /**
     * Informs about available login types.
     *
     * @param guiState state of GUI
     * @return Msg object
     */
    public Msg getUserLoginHint(int guiState) {
        Msg result = new Msg();
        PropManager propManager = PropManager.getInstance();
        // Applies only in state 40 with keyboard login enabled; otherwise the result is the empty,
        // hidden Msg.
        if(guiState == 40 && propManager.isKeyboardLoginEnabled()) {
            boolean pin = propManager.isPinLoginEnabled();
            boolean passwd = propManager.isPasswdLoginActive();
            boolean cardReq = propManager.isIDCardLoginRequired();
            // A required card is not offered as an alternative. Combined with password login it
            // yields MSG_IDLE_PASSWORD.
            boolean card = !cardReq && propManager.isIDCardLoginActive();
            result.level = Msg.INFO;
            // The first match wins. PIN-only is the last resort, even when PIN login is disabled.
            result.text = (card && passwd && pin ? MSG_IDLE_PIN_NAME_CARD :
                            ((card && passwd) ? MSG_IDLE_NAME_CARD :
                              (card && pin) ? MSG_IDLE_PIN_CARD :
                              (cardReq && passwd) ? MSG_IDLE_PASSWORD :
                              (passwd && pin) ? MSG_IDLE_PIN_NAME :
                               passwd ? MSG_IDLE_NAME :
                               MSG_IDLE_PIN));
            return result;
        }
        return result;
    }

    /**
     * Informs about availability guest login.
     *
     * @param guiState state of GUI
     * @return Msg object
     */
    public Msg getGuestLoginHint(int guiState) {
        Msg result = new Msg();
        if(guiState == 40 && PropManager.getInstance().isGuestLoginEnabled()) {
            // The guest hint appears only when card login is active.
            if(PropManager.getInstance().isIDCardLoginActive()) {
                result.level = Msg.INFO;
                result.text = MSG_IDLE_CARD;
            }
            return result;
        }
        return result;
    }

    /** Informs about required login name. */
    public String getLoginPasswdHint() {
        PropManager propManager = PropManager.getInstance();
        // Returns the PIN label when password login is inactive, "Password / PIN" when both are
        // on, and the password label otherwise.
        return (!propManager.isPasswdLoginActive() ? LBL_PIN : (propManager.isPinLoginEnabled() ? new StringBuffer().append(LBL_PASSWORD).append(" / ").append(LBL_PIN).toString() : LBL_PASSWORD));
    }

}
