/*
 * Holds the device-wide settings as public fields and moves them to and from JSON. The constructor
 * calls reset, which fills defaults; parseJson then overwrites only the keys present in a JSON
 * object and checks no ranges. normalize clamps each field into its allowed range, filters the
 * cluster addresses and finally lets updateValues migrate settings stored under an older structure
 * version. Login and feature switches share the configFlags bit field, which isCFSet, isAnyCFSet,
 * setCF and toggleCF read and change, and which the JSON form also mirrors as named booleans.
 * toJson writes the current version and every field, so its output can be read back by parseJson.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.device.ScanParams;
import cz.obranix.embedded.core.device.Skin;
import cz.obranix.embedded.core.net.NetUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obecné informace o zařízení:<br>
 *   - jméno serveru,<br>
 *   - administrátorský PIN, hesla,<br>
 *   - nastavení způsobů přihlašování,<br>
 *   - základní nastavení zařízení,<br>
 *   - informace o periférii,<br>
 *   - nastavení autorizace atp.<br>
 *
 * Při nastavování hodnot by se měly volat i patřičné metody pro normalizaci hodnoty.
 */
public abstract class Properties {
  /** Struktura - major číslo verze. */
  public static final int VER_MAYOR = 0x02000000;
  /** Struktura - minor číslo verze. */
  public static final int VER_MINOR = 0x00090000;
  
  // =========================================================================
  // --- Config flags ---
  // =========================================================================
  /** Flag konfigurace. */
  public static final int CF_MYQ_DISABLED         = 0x0000001;
  /** Flag konfigurace. */
  public static final int CF_MYQ_DEBUG_MODE       = 0x0000002;
  /** Flag konfigurace. */
  public static final int CF_IDLE_LOGOUT          = 0x0000008;
  /** Flag konfigurace. */
  public static final int CF_LOGIN_READER_EXTERNAL= 0x0000010;
  /** Flag konfigurace. */
  public static final int CF_LOGIN_BY_PIN         = 0x0000020;
  /** Flag konfigurace. */
  public static final int CF_LOGIN_BY_PASSWD      = 0x0000040;
  /** Flag konfigurace. */
  public static final int CF_LOGIN_BY_IDCARD      = 0x0000080;
  /** Vyžadována ID karta. */
  public static final int CF_LOGIN_IDCARD_REQUIRED= 0x1000000;
  /** Archivace úloh. */
  public static final int CF_JOB_ARCHIVING        = 0x2000000;
  /** Spooler povolen. */
  public static final int CF_LOCAL_SPOOLER        = 0x4000000;
  /** Modul fax povolen */
  public static final int CF_FAX_MODULE           = 0x8000000;
  /** Offline login - tj. pri nedostupnosti serveru umozni pristup do tiskaren */
  public static final int CF_OFFLINE_LOGIN        = 0x10000000;
  /** Porovnavat domenu pri loginu - uzivatel je jine domeny tiskarna neakceptuje */
  public static final int CF_LOGIN_DOMAIN         = 0x20000000;
  /** Pri problemu s loginem zkusit prihlasit uzivatele *guest */
  public static final int CF_GUEST_LOGIN          = 0x40000000;
  /** Definice sady pro login. */
  public static final int CF_LOGIN_MASK = CF_LOGIN_BY_PIN | CF_LOGIN_BY_PASSWD | CF_LOGIN_BY_IDCARD;
  /** Rezervované bity jádra. */
  protected static final int CF_CORE_RESERVED_MASK = 0xFF0000FF;
  /** Implementvane vlastnosti. */
  protected static final int CF_CORE_IMPLEMENTED_MASK = 0x7F0000FF;

  // -------------------------------------------------------------------------
  // --- Bypass login screen ---
  // -------------------------------------------------------------------------
  /** Bypass login screen - Zadna nastaveni. */
  public static final int NL_NONE       = 0;
  /** Bypass login screen - Skenovani. */
  public static final int NL_SCAN       = 1;
  /** Bypass login screen - Kopirovani. */
  public static final int NL_COPY       = 2;
  /** Bypass login screen - Kopirovani barevne. */
  public static final int NL_COPY_COLOR = 3;
  /** Konec rozsahu */
  public static final int NL_END        = 4;
  // -------------------------------------------------------------------------
  // --- Start screen ---
  // -------------------------------------------------------------------------
  /** 0x0000 - login na serveru. */
  public static final int SS_USER_LOGIN = 0x0000;
  /** 0x0002 - panel. */
  public static final int SS_DEVICE_PANEL = 0x0002;

  /**
   * Exclusive upper bound for startScreen; with the check in normalize, only the values 1 and 2
   * survive below it.
   */
  public static final int SS_END = 0x0003;
  // -------------------------------------------------------------------------
  // --- Payment terminal ---
  // -------------------------------------------------------------------------
  /** Žádný platební terminál */
  public static final int PT_NONE = 0;
  /** Služby XTC */
  public static final int PT_XTC = 1;
  /** Služza Coin vendor CV-2000 */
  public static final int PT_CV2000 = 2;
  /** Služba kartový kapesní terminál */
  public static final int PT_KC_KEYCOUNTER = 3;
  /** Služba kartový stolní terminál */
  public static final int PT_KC_COINVENDOR = 4;
  /** Konec rozsahu */
  public static final int PT_END = 5;
  
  // Hodnoty archivace
  /** Archivace všech domén */
  public static final int JOBS_ARCH_RANGE_ALL       = 0;
  /** Archivace konec rozsahu. */
  public static final int JOBS_ARCH_RANGE_END       = 6;
  /** Archivace formáty. Normální formát. */
  public static final int JOBS_ARCH_FORMAT_NORMAL   = 0;
  /** Archivace formáty. KISS formát. */
  public static final int JOBS_ARCH_FORMAT_KISS     = 1;
  /** Archivace formáty. */
  public static final int JOBS_ARCH_FORMAT_END      = 2;
  
  // =========================================================================
  // --- Properties values ---
  // =========================================================================  
  /** verze struktury properties. */
  protected int version;
  /** Jméno serveru. */
  public String serverName;
  /** Konfigurační bity. {@link #CF_MYQ_DISABLED}, {@link #CF_MYQ_DEBUG_MODE} atp. */
  public int configFlags;
  /** Úroveň logování. */
  public int logLevel;
  /** Platební terminál. {@link #PT_XTC}, {@link #PT_NONE} atp.*/
  public int paymentTerminal;
  /** Kód jazyka. */
  public String guiLangId;
  /** Doba neaktivity, kdy je už vyžadován nový login. */
  public int guiIdleTimeout;
  /** Administrátorský PIN. */
  public String adminPin;
  /** Povolování/zakazovaní přístupu bez loginu. {@link #NL_NONE}, {@link #NL_SCAN} atp. */
  public int noLoginOperations;
  /** Konfigurační heslo. */
  public byte[] configPassword;
  /** UDP key. */
  public byte[] udpKey;
  /** Doba, jak dlouho budou uložení uživatelé ve stavu PRIHLASEN. */
  public int userStoreTimeout;
  /** Doba, jak dlouho budou uložení uživatelé, kteří ještě neodtiskli úlohy. */
  public int readyJobStoreTimeout;
  /** Doba, jak dlouho budou uložení uživatelé, kteří již odtiskli úlohy. */
  public int printedJobStoreTimeout;
  /** Index screenu odpovídajícímu tlačítku na pozici dvojkliku. */
  public int doubleClickMap;
  /** Je zařízení schopno velkého formátu. */
  public int bigFormatDevice;
  /** Je zařízení s barevnou periférii. */
  public int colorDevice;
  /** Login jména guest uživatele. */
  public String guestName;
  /** Heslo guest uživatele. */
  public String guestPassword;
  /** Index screen, pro guest uživatele. */
  public int guestScreen;
  /** Index počátečního screenu. */
  public int startScreen;
  /** Rozlišení pro rasterizaci archivovaných tisků. */
  public int jobsArchResolution;
  /** Rozsah archivovaných dat. */
  public int jobsArchRange;
  /** Výběr formátu 0=normální 1=Kiss. */
  public int jobsArchFormat;
  /** Překlápět z barevné na černobílou konverzi ? */
  public boolean jobFilterColorOnBw;
  /** Překlápět z velkého velkého formátu na malý ? */
  public boolean jobFilterBigOnSmall;
  /** Zapnout anti-theft pro uživatele ? */
  public boolean loginGuardUser;
  /** Zapnout anti-theft pro guest uživatele ? */
  public boolean loginGuardGuest;
  /** Mame i vlastni lokalni pamet uzivatelu a jobu. */
  public boolean localFollowMe;
  /** TRUE - Aktivni server cluster. */
  public boolean serverCluster;
  /** Adresy serveru v clusteru. */
  public InetAddress[] serverClusterAddresses;
  /** TRUE - Po loginu uzivatele vytisknout vsechny */
  public boolean printAllAfterLogin;
  /** Hash zprovoznené konfigurace */
  public String configHash;
  /** JSON definice serverů, ke kterým se klient může připojit. */
  public String authServers;
  /** Adresa SMTP serveru. */
  public String siteSmtpAddress;
  /** Port SMTP serveru. */
  public int siteSmtpPort;
  /** Bezpecnostni schema pro SMTP protokol. */
  public String siteSmtpSecurity;
  /** Forwardovani skenu */
  public boolean scanForwarding;

  /**
   * Implicitní nastavení parametrů.
   **/
  public void reset() {
    // Combined value 0x02090000. It equals the current version, so updateValues skips all
    // migrations for an object that was only reset.
    version                  = VER_MAYOR | VER_MINOR;
    serverName               = "";
    // Login by PIN plus idle logout. At least one CF_LOGIN_MASK bit must be set, and normalize
    // would otherwise turn PIN login back on.
    configFlags              = CF_LOGIN_BY_PIN | CF_IDLE_LOGOUT;
    logLevel                 = 20;
    paymentTerminal          = PT_NONE;
    guiLangId                = "en";
    guiIdleTimeout           = 60;
    adminPin                 = "1087";
    noLoginOperations        = 0;
    // Empty arrays keep both fields non-null. normalize empties any udpKey whose length is not
    // exactly 16, so an empty key stays empty.
    configPassword           = new byte[0];
    udpKey                   = new byte[0];
    // All three timeouts are in seconds: 259200, 10800 and 1200. They clear the normalize minimums
    // of 3600 for users and 1200 for ready jobs.
    userStoreTimeout         = 72 * 60 * 60;    // 3 dny
    readyJobStoreTimeout     = (3 * 60 * 60);   // 3 hodiny
    printedJobStoreTimeout   = (20 * 60);       // 20 min
    // -1 is also the value parseJson treats as absent, so a stored -1 for these three fields never
    // overwrites the current value.
    doubleClickMap           = -1;
    bigFormatDevice          = -1;
    colorDevice              = -1;
    guestName                = "*guest";
    // The guest password defaults to the same text as the name, but normalize replaces a null
    // password with an empty string, not with this.
    guestPassword            = "*guest";
    guestScreen              = 2000;
    startScreen              = SS_USER_LOGIN;
    // Fallback resolution, which normalize also restores whenever
    // ScanParams.IntScanParam.isResParam rejects the stored value.
    jobsArchResolution       = 502;
    jobsArchRange            = JOBS_ARCH_RANGE_ALL;
    jobsArchFormat           = JOBS_ARCH_FORMAT_NORMAL;
    jobFilterColorOnBw       = false;
    jobFilterBigOnSmall      = false;
    loginGuardUser           = false;
    loginGuardGuest          = false;
    localFollowMe            = false;
    serverCluster            = false;
    serverClusterAddresses   = new InetAddress[0];
    printAllAfterLogin       = false;
    configHash               = "";
    // An empty JSON array, the same fallback normalize uses when the text does not parse as a
    // JSONArray.
    authServers              = "[]";
    siteSmtpAddress          = "";
    siteSmtpPort             = 25;
    siteSmtpSecurity         = "";
    scanForwarding           = false;
  }
  
  /**
   * Normalizace polí.
   */
  public void normalize() {
    // With no source packet, the updateValues migrations that read the packet are skipped. Yet
    // version is still raised to current, so those migrations cannot run later for this object.
    normalize(null);
  }
  /**
   * Normalizace polí.
   * Předaný JSON paket slouží k převodu hodnot ze starších verzí.
   */
  protected void normalize(JSONObject src) {
    serverName = Utils.trim(serverName);
    
    // Kontrola hodnot loginů.
    if(!isAnyCFSet(CF_LOGIN_MASK)) {
      setCF(CF_LOGIN_BY_PIN, true);
    }
    
    // Musí být vždy zaplý i login.
    if(isCFSet(CF_LOGIN_IDCARD_REQUIRED)) {
      setCF(CF_LOGIN_BY_IDCARD, true);
      // isCFSet needs both bits. Flags PIN|PASSWD|IDCARD_REQUIRED end as
      // PIN|IDCARD|IDCARD_REQUIRED, while password alone without PIN keeps its bit.
      if (isCFSet(CF_LOGIN_BY_PIN | CF_LOGIN_BY_PASSWD)) {
        setCF(CF_LOGIN_BY_PASSWD, false);
      }
    }
    
    // Kontrola logovací úrovně.
    if(0 > logLevel || 100 < logLevel) {
      // Any log level outside 0..100 falls back to 20, the reset default.
      logLevel = 20;
    }
    
    // Kontrola platebního terminálu.
    if (0 > paymentTerminal || PT_END <= paymentTerminal) {
      // Valid terminals run from PT_NONE through PT_KC_COINVENDOR (0..4). Negatives and PT_END or
      // above reset to none.
      paymentTerminal = PT_NONE;
    }
    
    // Kontrola jazyka
    if(null == guiLangId || 2 != guiLangId.length()) {
      // Only a two-character code is kept; null or a longer code such as "eng" becomes "en".
      guiLangId = "en";
    }
    
    // Kontrola Doby, kdy už je považováný Idle.
    if(10 > guiIdleTimeout) {
      // The idle timeout has a floor of 10; larger values stay unchanged.
      guiIdleTimeout = 10;
    }
    
    adminPin = Utils.trim(adminPin);        
    // Any non-digit character empties the PIN, and the length check below then restores the reset
    // default. For example, "12a4" and "123" both end as the default, while "12345" is kept.
    for(int i = 0; i < adminPin.length(); i++) {
      if('0' > adminPin.charAt(i) || '9' < adminPin.charAt(i)) {
        adminPin = ""; // Pokud je PIN nevadní ,tak je odstraněný.
        break;
      }
    }
    if(4 > adminPin.length()) {
      adminPin = "1087";
    }
    
    // Only NL_NONE through NL_COPY_COLOR (0..3) are accepted; anything else disables operations
    // without login.
    if(0 > noLoginOperations || NL_END <= noLoginOperations) {
      noLoginOperations = NL_NONE;
    }
    
    // A null value, for example after clearPrivateFields, is replaced by an empty array.
    if(null == configPassword) {
      configPassword = new byte[0];
    }
    
    // The UDP key is kept only at exactly 16 bytes; null or any other length becomes empty.
    if(null == udpKey || 16 != udpKey.length) {
      udpKey = new byte[0];
    }
    
    // Doby uložených stavů. Minimální doba je 1 hodina.
    if(3600 > userStoreTimeout) {
      // Users are stored for at least one hour, so 1800 becomes 3600.
      userStoreTimeout = 3600;
    }
    
    // Ready jobs are stored for at least 1200 seconds (20 minutes). Printed jobs, below, may drop
    // to 0 but not below it.
    if(1200 > readyJobStoreTimeout) {
      readyJobStoreTimeout = (20 * 60);
    }
    
    if(0 > printedJobStoreTimeout) {
      printedJobStoreTimeout = 0;
    }
    
    // Both device capability values pass through Utils.normalizeIntbool; their reset value -1 is
    // what it receives when they were never set.
    bigFormatDevice = Utils.normalizeIntbool(bigFormatDevice);
    colorDevice = Utils.normalizeIntbool(colorDevice);
    
    if(null == guestName) {
      guestName = "*guest";
    }
    // A null guest password becomes empty rather than the reset default, so a password cleared by
    // clearPrivateFields stays empty.
    if(null == guestPassword) {
      guestPassword = "";
    }

    // Vstup pro guest uživatele
    boolean result = 1000 == guestScreen
           || 1010 == guestScreen
           || 1020 == guestScreen
           || 1043 == guestScreen
           || 1040 == guestScreen
           || 2000 == guestScreen;
    // Any guest screen outside the six listed values falls back to 2000, the reset default.
    if(!result) {
      guestScreen = 2000;
    }

    // Only 1 and 2 survive. 0, negatives and SS_END or above are set to SS_USER_LOGIN.
    if(0 >= startScreen || SS_END <= startScreen) {
      startScreen = SS_USER_LOGIN;
    }
    
    if(!ScanParams.IntScanParam.isResParam(jobsArchResolution)) {
      jobsArchResolution = 502;
    }
    
    // Ranges 0..5 are kept; JOBS_ARCH_RANGE_END (6) and beyond reset to JOBS_ARCH_RANGE_ALL.
    if(0 > jobsArchRange || JOBS_ARCH_RANGE_END <= jobsArchRange) {
      jobsArchRange = JOBS_ARCH_RANGE_ALL;
    }
    
    // Only the normal (0) and KISS (1) formats are valid.
    if(0 > jobsArchFormat || JOBS_ARCH_FORMAT_END <= jobsArchFormat) {
      jobsArchFormat = JOBS_ARCH_FORMAT_NORMAL;
    }
    
    if(null == configHash) {
      configHash = "";
    }
    
    if(null == authServers) {
      authServers = "[]";
    }
    else {
      // Parsing only validates. The array is discarded and the text is kept as given, while text
      // such as "{}" throws JSONException and becomes "[]".
      try {
        new JSONArray(authServers);
      }
      catch (JSONException err) {
        authServers = "[]";
      }
    }

    siteSmtpAddress = Utils.trim(siteSmtpAddress);

    // A port below 1, including 0 from an unset value, falls back to the standard SMTP port 25.
    if (1 > siteSmtpPort) {
      siteSmtpPort = 25;
    }

    siteSmtpSecurity = Utils.trim(siteSmtpSecurity);
    
    // Address filtering and version migration run last, after all range checks, so values set by
    // migrations are not checked again in this pass.
    normalizeServerClusterAddresses();
    updateValues(src);
  }
  
  /**
   * Normalizace pole adres serverů.
   */
  protected void normalizeServerClusterAddresses() {
    // Null becomes an empty array so the loop below can read the length.
    if (null == serverClusterAddresses) {
      serverClusterAddresses = new InetAddress[0];
    }

    // Builds a new array holding only the non-null entries that NetUtils.isValidHostAddr accepts,
    // in their original order; for example, [a, null, b] becomes [a, b].
    ArrayList lst = new ArrayList();
    for (int i = 0; i < serverClusterAddresses.length; i++) {
      if (null != serverClusterAddresses[i] && NetUtils.isValidHostAddr(serverClusterAddresses[i].getAddress(), true)) {
        lst.add(serverClusterAddresses[i]);
      }
    }
    serverClusterAddresses = (InetAddress[])lst.toArray(new InetAddress[lst.size()]);
  }
  
  /**
   * Přídavné úpravy jednotlivý změn parametrích.
   * @param inPacket JSONObject dat ze serveru, se předávajícíma informacema o jednotlivýjch hodnotách.
   */
  protected void updateValues(JSONObject inPacket) {
    // Migration works on the combined version, and 0x02090000 or newer needs nothing. Each step
    // below applies when the stored version predates the minor version that introduced the change.
    // So version 0x02010000 skips the idle-logout step but runs the log-level step.
    if ((VER_MAYOR | VER_MINOR) <= version) {
      return;
    }

    if(version < (VER_MAYOR | 0x00010000)) {
      configFlags = configFlags | CF_IDLE_LOGOUT;
    }
    // -----------------------------------------------------------------------
    // --- Prevod hodnoty logovací úrovně ---
    // -----------------------------------------------------------------------
    if(version < (VER_MAYOR | 0x00020000)) {
      // A log level of 30 stored before minor version 2 is mapped to 20.
      if(30 == logLevel) {
        logLevel = 20;
      }
    }
    // -----------------------------------------------------------------------
    // --- Nastataveni pro vypnuti PT za behu ---
    // -----------------------------------------------------------------------
    if(version < (VER_MAYOR | 0x00070000) && null != inPacket) {
      // This step needs the source packet. optInt yields 0 for a missing key, so only an explicit
      // 10 selects PT_XTC.
      int paymentTerminalType = inPacket.optInt("paymentTerminalType");
      if (10 == paymentTerminalType) { // 10 odpovida XTC
        paymentTerminal = PT_XTC;
      }
    }
    // -----------------------------------------------------------------------
    // --- Pokud neco nastavil v IN ---
    // -----------------------------------------------------------------------
    if(version < (VER_MAYOR | VER_MINOR) && null != inPacket) {
      // loginGuardFlags & jobsFilterFlags
      int loginGuardFlags = inPacket.optInt("loginGuardFlags");
      // Bits 1 and 2 of loginGuardFlags switch on the user and guest guards. These bits only turn
      // settings on; a clear bit leaves the current value.
      if (0 != (loginGuardFlags & 1)) {
        loginGuardUser = true;
      }
      if (0 != (loginGuardFlags & 2)) {
        loginGuardGuest = true;
      }
      int jobsFilterFlags = inPacket.optInt("jobsFilterFlags");
      // Bit 1 selects color-on-BW filtering and bit 4 big-on-small; bit 2 of jobsFilterFlags is
      // not read.
      if (0 != (jobsFilterFlags & 1)) {
        jobFilterColorOnBw = true;
      }
      if (0 != (jobsFilterFlags & 4)) {
        jobFilterBigOnSmall = true;
      }
    }
    // -----------------------------------------------------------------------
    version = VER_MAYOR | VER_MINOR; // Mam novou verze.
  }
  
  /**
   * Konstruktor objektu properties.
   */
  protected Properties() {
    // Each new instance starts from the defaults, with version already current.
    reset();
  }
 
  /**
   * Copies every field without normalizing. The two byte arrays and the address array pass through
   * Utils.duplicate, and all other references, Strings included, are shared with orig.
   */
  protected Properties(Properties orig) {
    this.version                = orig.version;
    this.serverName             = orig.serverName;
    this.configFlags            = orig.configFlags;
    this.logLevel               = orig.logLevel;
    this.paymentTerminal        = orig.paymentTerminal;
    this.guiLangId              = orig.guiLangId;
    this.guiIdleTimeout         = orig.guiIdleTimeout;
    this.adminPin               = orig.adminPin;
    this.noLoginOperations      = orig.noLoginOperations;
    this.configPassword         = Utils.duplicate(orig.configPassword);
    this.udpKey                 = Utils.duplicate(orig.udpKey);
    this.userStoreTimeout       = orig.userStoreTimeout;
    this.readyJobStoreTimeout   = orig.readyJobStoreTimeout;
    this.printedJobStoreTimeout = orig.printedJobStoreTimeout;
    this.doubleClickMap = orig.doubleClickMap;
    this.bigFormatDevice = orig.bigFormatDevice;
    this.colorDevice = orig.colorDevice;
    this.guestName = orig.guestName;
    this.guestPassword = orig.guestPassword;
    this.guestScreen = orig.guestScreen;
    this.startScreen = orig.startScreen;
    this.jobsArchResolution     = orig.jobsArchResolution;
    this.jobsArchRange          = orig.jobsArchRange;
    this.jobsArchFormat         = orig.jobsArchFormat;
    this.jobFilterColorOnBw     = orig.jobFilterColorOnBw;
    this.jobFilterBigOnSmall    = orig.jobFilterBigOnSmall;
    this.loginGuardUser         = orig.loginGuardUser;
    this.loginGuardGuest        = orig.loginGuardGuest;
    this.localFollowMe          = orig.localFollowMe;
    this.serverCluster          = orig.serverCluster;
    this.serverClusterAddresses = (InetAddress[])Utils.duplicate(orig.serverClusterAddresses);
    this.printAllAfterLogin  = orig.printAllAfterLogin;
    this.configHash = orig.configHash;
    this.authServers = orig.authServers;
    this.siteSmtpAddress     = orig.siteSmtpAddress;
    this.siteSmtpPort        = orig.siteSmtpPort;
    this.siteSmtpSecurity    = orig.siteSmtpSecurity;
    this.scanForwarding = orig.scanForwarding;
  }
  
  /**
   * Získání adresy serveru.
   * @param pos Index adresy.
   * @return Adresa nebo null.
   */
  public InetAddress getServerClusterAddress(int pos) {
    // An index out of range, including a negative one, returns null instead of throwing.
    if(0 <= pos && serverClusterAddresses.length > pos) {
      return serverClusterAddresses[pos];
    }
    return null;
  }

  /**
   * Získání adresy serveru v bajtové podobě.
   * @param pos Index adresy.
   * @return Adresa nebo null.
   */
  public byte[] getServerClusterAddr(int pos) {
    // Returns the raw bytes from InetAddress.getAddress: 4 for IPv4 and 16 for IPv6.
    if(0 <= pos && serverClusterAddresses.length > pos) {
      return serverClusterAddresses[pos].getAddress();
    }
    return null;
  }
  
  /**
   * Nastaveni FollowMe serveru. 
   * Automaticky je volana i normalizace.
   * @param addrs Adresy serveru. Hodnota null by vedla k reinicializaci. Dulezite poradi
   */
  public void setServerClusterAddresses(InetAddress[] addrs) {
    // The field is replaced at once by a filtered new array, so the caller's array is not kept;
    // null yields an empty list.
    serverClusterAddresses = addrs;
    normalizeServerClusterAddresses();
  }
  
  /**
   * Nastaveni FollowMe serveru. 
   * Automaticky je volana i normalizace.
   * @param addrs Adresy serveru. Hodnota null by vedla k reinicializaci. Dulezite poradi
   */
  public void setServerClusterAddresses(byte[][] addrs) {
    if (null == addrs) {
      serverClusterAddresses = new InetAddress[0];
      return;
    }
    
    // A slot stays null when its entry is null or when InetAddress.getByAddress rejects the length
    // (anything but 4 or 16 bytes). The normalization below then drops these slots and keeps the
    // rest in order.
    serverClusterAddresses = new InetAddress[addrs.length];
    for (int i = 0; i < addrs.length; i++) {
      if (null != addrs[i]) {
        try {
          serverClusterAddresses[i] = InetAddress.getByAddress(addrs[i]);
        } catch (UnknownHostException ex) {
          if (Logger.isDebug()) {
            Logger.debug("Invalid server cluster address.", ex);
          }
        }
      }
    }
    normalizeServerClusterAddresses();
  }

  // -------------------------------------------------------------------------
  // --- Private ---
  // -------------------------------------------------------------------------
  private InetAddress[] jsonToClusterAddresses(JSONArray js) {
    // Each element is a Base64 string of raw address bytes. Empty elements and decodings of an
    // illegal length are logged and skipped, so the result can be shorter than js.
    ArrayList lst = new ArrayList();
    
    for(int i = 0; i < js.length(); i++) {
      InetAddress addr = null;
      String s = js.optString(i);
      
      if(Utils.isNullOrEmpty(s)) {
        Logger.error("Empty server cluster address at position " + i + ".");
      }
      else {
        try {
          addr = InetAddress.getByAddress(Base64.decode(s));
          lst.add(addr);
        }
        catch(UnknownHostException err) {
          Logger.error("Invalid server cluster address at position " + i + ".", err);
        }
      }
    }
    
    return (InetAddress[])lst.toArray(new InetAddress[lst.size()]);
  }
  
  /**
   * Inverse of jsonToClusterAddresses: each address becomes Base64 of its raw bytes, in array
   * order.
   */
  private JSONArray clusterAddressesToJson(InetAddress[] addrs) {
    JSONArray result = new JSONArray();
    
    for(int i = 0; i < addrs.length; i++) {
      byte[] addr = addrs[i].getAddress();
      result.put(Base64.encodeToString(addr, false));
    }
    return result;
  }

  // -------------------------------------------------------------------------
  // --- JSON operations ---
  // -------------------------------------------------------------------------
  public void parseJson(JSONObject js) throws JSONException, MyqException {
    Object o;
    // getInt throws JSONException when version is missing. The value is stored before the check
    // below, so a rejected version is already in the field when MyqException is thrown.
    version = js.getInt("version");
    
    // Only the top byte must match, since ~0xffffff keeps bits 24-31. So 0x02050000 passes and
    // 0x01090000 throws, and minor differences are left to updateValues.
    if(VER_MAYOR != (~0xffffff & version)) {
      throw new MyqException("Bad stored properties version.");
    }
    
    o = js.opt("serverName");
    if(null != o) {
      this.serverName = o.toString();
    }

    // Bits inside configFlagsMask are taken from configFlags, and all others are kept; a missing
    // mask reads as 0 and leaves the flags untouched. For example, flags 0x28 with mask 0x7F0000FF
    // and incoming 0x20 give 0x20. The named booleans further down can still override single bits.
    int mask = js.optInt("configFlagsMask");
    configFlags = (configFlags & ~mask) | (mask & js.optInt("configFlags"));
    
    // Položky kde se zapise jen pokud dostanu hodnotu;
    int value = js.optInt("logLevel", -1);
    // -1 doubles as absent, so an explicit -1 is never applied. Values are not range-checked here;
    // that happens in normalize.
    if(-1 != value) {
      this.logLevel = value;
    }
    
    value = js.optInt("paymentTerminal", -1);
    if(-1 != value) {
      this.paymentTerminal = value;
    }
    
    o = js.opt("guiLangId");
    if(null != o) {
      this.guiLangId = o.toString();
    }
    
    value = js.optInt("guiIdleTimeout", -1);
    if(-1 != value) {
      this.guiIdleTimeout = value;
    }
    
    o = js.opt("adminPin");
    if(null != o) {
      this.adminPin = o.toString();
    }

    // Starší název klíče je localSession.
    value = js.optInt("noLoginOperations", js.optInt("localSession", -1));
    // The new key wins, and the older localSession key is read only when noLoginOperations is
    // missing.
    if(-1 != value) {
      this.noLoginOperations = value;
    }
    
    o = js.opt("configPassword");
    if(null != o) {
      // Base64 text is decoded as is; normalize later empties a udpKey that is not 16 bytes long.
      this.configPassword = Base64.decode(o.toString());
    }

    o = js.opt("udpKey");
    if(null != o) {
      this.udpKey = Base64.decode(o.toString());
    }
    
    value = js.optInt("userStoreTimeout", -1);
    if(-1 != value) {
      this.userStoreTimeout = value;
    }
    
    value = js.optInt("readyJobStoreTimeout", -1);
    if(-1 != value) {
      this.readyJobStoreTimeout = value;
    }
    
    value = js.optInt("printedJobStoreTimeout", -1);
    if(-1 != value) {
      this.printedJobStoreTimeout = value;
    }
    
    value = js.optInt("doubleClickMap", -1);
    if(-1 != value) {
      this.doubleClickMap = value;
    }
    
    value = js.optInt("bigFormatDevice", -1);
    if(-1 != value) {
      this.bigFormatDevice = value;
    }
    
    value = js.optInt("colorDevice", -1);
    if(-1 != value) {
      this.colorDevice = value;
    }
    
    o = js.opt("guestName");
    if(null != o) {
      this.guestName = o.toString();
    }
    
    o = js.opt("guestPassword");
    if(null != o) {
      this.guestPassword = o.toString();
    }
    
    value = js.optInt("guestScreen", -1);
    if(-1 != value) {
      this.guestScreen = value;
    }
    
    value = js.optInt("startScreen", -1);
    if(-1 != value) {
      this.startScreen = value;
    }
    
    value = js.optInt("jobsArchResolution", -1);
    if(-1 != value) {
      this.jobsArchResolution = value;
    }
    
    value = js.optInt("jobsArchRange", -1);
    if(-1 != value) {
      this.jobsArchRange = value;
    }
    
    value = js.optInt("jobsArchFormat", -1);
    if(-1 != value) {
      this.jobsArchFormat = value;
    }
    
    o = js.opt("jobFilterColorOnBw");
    if(null != o) {
      // Boolean fields must hold JSON booleans; the cast throws ClassCastException for other
      // types, such as the string "true".
      this.jobFilterColorOnBw = (Boolean)o;
    }
    
    o = js.opt("jobFilterBigOnSmall");
    if(null != o) {
      this.jobFilterBigOnSmall = (Boolean)o;
    }
    
    o = js.opt("loginGuardUser");
    if(null != o) {
      this.loginGuardUser = (Boolean)o;
    }
    
    o = js.opt("loginGuardGuest");
    if(null != o) {
      this.loginGuardGuest = (Boolean)o;
    }

    o = js.opt("localFollowMe");
    if(null != o) {
      this.localFollowMe = (Boolean)o;
    }
    
    o = js.opt("serverCluster");
    if(null != o) {
      this.serverCluster = (Boolean)o;
    }
    
    o = js.opt("printAllAfterLogin");
    if(null != o) {
      this.printAllAfterLogin = (Boolean)o;
    }
    
    JSONArray jsAddr = js.optJSONArray("serverClusterAddresses");
    if(null != jsAddr) {
      // Replaces the list with the decoded addresses without the NetUtils check; that filtering
      // happens in normalize.
      this.serverClusterAddresses = jsonToClusterAddresses(jsAddr);
    }
    
    o = js.opt("myqDisabled");
    if(null != o) {
      // These named booleans run after the configFlags merge, so when both forms are present, the
      // boolean decides its bit.
      setCF(CF_MYQ_DISABLED, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("myqDebugMode");
    if(null != o) {
      setCF(CF_MYQ_DEBUG_MODE, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("idleLogout");
    if(null != o) {
      setCF(CF_IDLE_LOGOUT, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("loginReaderExternal");
    if(null != o) {
      setCF(CF_LOGIN_READER_EXTERNAL, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("loginByPin");
    if(null != o) {
      setCF(CF_LOGIN_BY_PIN, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("loginByPass");
    if(null != o) {
      setCF(CF_LOGIN_BY_PASSWD, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("loginByIdCard");
    if(null != o) {
      setCF(CF_LOGIN_BY_IDCARD, ((Boolean)o).booleanValue());
    }

    o = js.opt("loginIdCardRequired");
    if(null != o) {
      setCF(CF_LOGIN_IDCARD_REQUIRED, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("jobArchiving");
    if(null != o) {
      setCF(CF_JOB_ARCHIVING, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("localSpooler");
    if(null != o) {
      setCF(CF_LOCAL_SPOOLER, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("faxModule");
    if(null != o) {
      setCF(CF_FAX_MODULE, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("offlineLogin");
    if(null != o) {
      setCF(CF_OFFLINE_LOGIN, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("loginDomain");
    if(null != o) {
      setCF(CF_LOGIN_DOMAIN, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("guestLogin");
    if(null != o) {
      setCF(CF_GUEST_LOGIN, ((Boolean)o).booleanValue());
    }
    
    o = js.opt("configHash");
    if(null != o) {
      this.configHash = o.toString();
    }
    
    o = js.opt("authServers");
    if(null != o) {
      this.authServers = o.toString();
    }

    o = js.opt("siteSmtpAddress");
    if(null != o) {
      this.siteSmtpAddress = o.toString();
    }

    value = js.optInt("siteSmtpPort", -1);
    if(-1 != value) {
      this.siteSmtpPort = value;
    }

    o = js.opt("siteSmtpSecurity");
    if(null != o) {
      this.siteSmtpSecurity = o.toString();
    }

    o = js.opt("scanForwarderActive");
    if(null != o) {
      // The JSON key scanForwarderActive differs from the field name and must match the key used
      // in toJson.
      this.scanForwarding = (Boolean)o;
    }
  }

  public JSONObject toJson() throws JSONException {
    JSONObject js = new JSONObject();
    
    // Always writes the current version, whatever this.version holds, so reading the output back
    // makes updateValues return early.
    js.put("version", VER_MAYOR | VER_MINOR);
    
    js.put("serverName", serverName);
    
    // The mask tells parseJson which bits configFlags carries, here bits 0-7 and 24-30; the reader
    // keeps its other bits.
    js.put("configFlagsMask", CF_CORE_IMPLEMENTED_MASK);
    js.put("configFlags", configFlags);
    
    js.put("logLevel", logLevel);
    
    js.put("paymentTerminal", paymentTerminal);
    
    js.put("guiLangId", guiLangId);
    
    js.put("guiIdleTimeout", guiIdleTimeout);
    
    js.put("adminPin", adminPin);

    // The value is written under both the new and the older key; parseJson prefers the new one.
    js.put("noLoginOperations", noLoginOperations);
    // Hodnota i pod starším názvem klíče.
    js.put("localSession", noLoginOperations);
    
    // Byte arrays go out as Base64, matching the decoding in parseJson.
    js.put("configPassword", Base64.encodeToString(configPassword, false));
    
    js.put("udpKey", Base64.encodeToString(udpKey, false));
    
    js.put("userStoreTimeout", userStoreTimeout);
    
    js.put("readyJobStoreTimeout", readyJobStoreTimeout);
    
    js.put("printedJobStoreTimeout", printedJobStoreTimeout);
    
    js.put("doubleClickMap", doubleClickMap);
    
    js.put("bigFormatDevice", bigFormatDevice);
    
    js.put("colorDevice", colorDevice);

    js.put("guestName", guestName);
    
    js.put("guestPassword", guestPassword);
    
    js.put("guestScreen", guestScreen);
    
    js.put("startScreen", startScreen);
    
    js.put("jobsArchResolution", jobsArchResolution);
    
    js.put("jobsArchRange", jobsArchRange);
    
    js.put("jobsArchFormat", jobsArchFormat);
    
    js.put("jobFilterColorOnBw", jobFilterColorOnBw);

    js.put("jobFilterBigOnSmall", jobFilterBigOnSmall);
    
    js.put("loginGuardUser", loginGuardUser);
    
    js.put("loginGuardGuest", loginGuardGuest);

    js.put("localFollowMe", localFollowMe);

    js.put("serverCluster", serverCluster);
    
    js.put("printAllAfterLogin", printAllAfterLogin);
    
    // Each flag is also written as a named boolean, which parseJson applies after merging
    // configFlags.
    js.put("myqDisabled", isCFSet(CF_MYQ_DISABLED));
    
    js.put("myqDebugMode", isCFSet(CF_MYQ_DEBUG_MODE));
    
    js.put("idleLogout", isCFSet(CF_IDLE_LOGOUT));
    
    js.put("loginReaderExternal", isCFSet(CF_LOGIN_READER_EXTERNAL));
    
    js.put("loginByPin", isCFSet(CF_LOGIN_BY_PIN));

    js.put("loginByPass", isCFSet(CF_LOGIN_BY_PASSWD));
    
    js.put("loginByIdCard", isCFSet(CF_LOGIN_BY_IDCARD));
    
    js.put("loginIdCardRequired", isCFSet(CF_LOGIN_IDCARD_REQUIRED));

    js.put("jobArchiving", isCFSet(CF_JOB_ARCHIVING));

    js.put("localSpooler", isCFSet(CF_LOCAL_SPOOLER));

    js.put("faxModule", isCFSet(CF_FAX_MODULE));

    js.put("offlineLogin", isCFSet(CF_OFFLINE_LOGIN));
    
    js.put("loginDomain", isCFSet(CF_LOGIN_DOMAIN));

    js.put("guestLogin", isCFSet(CF_GUEST_LOGIN));
    
    // The skin name is written only when Skin.getInstance reports a loaded skin, and parseJson
    // does not read it back.
    if(Skin.getInstance().isLoaded()) {
      js.put("guiSkinName", Skin.getInstance().getResource().getName());    
    }
    
    js.put("serverClusterAddresses", clusterAddressesToJson(serverClusterAddresses));

    js.put("configHash", configHash);

    js.put("authServers", authServers);

    js.put("siteSmtpAddress", siteSmtpAddress);

    js.put("siteSmtpPort", siteSmtpPort);

    js.put("siteSmtpSecurity", siteSmtpSecurity);

    js.put("scanForwarderActive", scanForwarding);

    return js;
  }

  /**
   * Odstraní vlastnosti obsahující přistupová hesla aj.
   */
  public void clearPrivateFields() {
    // normalize later replaces these nulls with an empty array, an empty key and an empty string.
    configPassword = null;
    udpKey         = null;
    guestPassword  = null;
  }
  
  public boolean isCFSet(int mask) {
    // All bits of mask must be set. With only PIN set, isCFSet(PIN|PASSWD) is false while
    // isAnyCFSet with the same mask is true.
    return mask == (mask & configFlags);
  }
  
  public boolean isAnyCFSet(int mask) {
    return 0 != (mask & configFlags);
  }
  
  public boolean setCF(int mask, boolean val) {
    // Returns true only when the flags actually changed; setting an already set bit returns false.
    int old = configFlags;
    
    if (val) {
      configFlags |= mask;
    }
    else {
      configFlags &= ~mask;
    }
    return old != configFlags;
  }
  
  public boolean setCF(int mask, int val) {
    int old = configFlags;
    // Only bits inside mask are taken from val. With mask PIN|PASSWD (0x60) and val 0x20, PIN
    // login turns on and password login turns off, and bits of val outside mask are ignored.
    configFlags = (configFlags & ~mask) | (val & mask);
    return old != configFlags;
  }
  
  public void toggleCF(int mask) {
    // Flips each bit of mask. No normalization follows, so this can clear every login method.
    configFlags = configFlags ^ mask;
  }
  
  private String[] jsonToResourceUrls(JSONObject jo) {
    // Reads the keys "0", "1" and "2" into a three-element array in that order; optString gives ""
    // for a missing key, so no element is null.
    ArrayList lst = new ArrayList();
    for (int i = 0; i < 3; i++) {
      String url = jo.optString(Integer.toString(i));
      if (null == url) {
        url = "";
      }
      lst.add(url);
    }
    return (String[])lst.toArray(new String[lst.size()]);
  }
  
}
