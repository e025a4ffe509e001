/*
 * Runs one scan for the logged-in session on the device scanner and mails the result. The
 * constructor turns the active scan profile's codes into a request attribute set, picks a holder
 * for the output format and reads per-model rotation and size settings. makeScan hands control to
 * a LifeCycle, which names the output document and starts an ADF job, falling back to the platen
 * (manual) when no original is set. Scan job events from the device go back to that LifeCycle:
 * each converted page goes into the holder with a computed rotation, and on completion counters
 * are updated and a background thread attaches the holder's files to an SMTP message and then
 * deletes them. The fields sjob, service, atts, scanName and usedRotation are written by the start
 * path and read by the listener callbacks, so a job must be started through makeDoc and makeADF
 * before any event can be handled.
 */
package cz.obranix.embedded.ricoh.xLet;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.device.ScanParams;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.session.ScanProfile;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.core.RicohProperties;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.gui.window.NewMyQWindow;
import cz.obranix.embedded.ricoh.system.CounterManager;
import cz.obranix.embedded.ricoh.system.ScanManager;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;
import cz.obranix.embedded.ricoh.system.XletContextManager;
import cz.obranix.embedded.ricoh.utils.RicohSMTP;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jp.co.ricoh.dsdk.function.Attribute;
import jp.co.ricoh.dsdk.function.OutputFiles;
import jp.co.ricoh.dsdk.function.Severity;
import jp.co.ricoh.dsdk.function.print.attribute.standard.MediaSizeName;
import jp.co.ricoh.dsdk.function.scan.DocScanJob;
import jp.co.ricoh.dsdk.function.scan.ScanDocFlavor;
import jp.co.ricoh.dsdk.function.scan.ScanException;
import jp.co.ricoh.dsdk.function.scan.ScanService;
import jp.co.ricoh.dsdk.function.scan.ScanServiceLookup;
import jp.co.ricoh.dsdk.function.scan.SimpleScanDoc;
import jp.co.ricoh.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanAttributeException;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanChromaticity;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanCompression;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanImageAds;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanImageDensity;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanJobImpressionsCompleted;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanJobMediaSheetsCompleted;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanMediaSize;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanOrgSizeMix;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanPixelDepth;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanResolution;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanSides;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanSourceMode;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerStateReason;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerStateReasons;
import jp.co.ricoh.dsdk.function.scan.event.ScanJobAdapter;
import jp.co.ricoh.dsdk.function.scan.event.ScanJobEvent;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeEvent;
import jp.co.ricoh.dsdk.function.scan.event.ScanServiceAttributeListener;
import jp.co.ricoh.dsdk.function.scan.event.ScanToFileJobEvent;
import jp.co.ricoh.dsdk.function.scan.event.ScanToFileListener;
import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.system.SystemInfo;
import jp.co.ricoh.dsdk.util.image.FormatException;
import jp.co.ricoh.dsdk.util.image.MultipagePdf;
import jp.co.ricoh.dsdk.util.image.MultipageTiff;

import ricoh.java.util.regex.Pattern;

public class Scan {
  public static final int PARAMS_SCAN = 0;
  public static final int PARAMS_COPY = 1;

  /**
   * Session of the current GUI user; its login becomes part of scanName, and updateCounters pushes
   * counter changes to it.
   */
  private final Session session;
  /**
   * Request attributes built once by ScanSettings.apply and then added to later:
   * createMachineParams may add a media size, and makeADF or makeManual add the source mode before
   * each service lookup.
   */
  protected final HashScanRequestAttributeSet attrSet;
  private final MachineParams machineParams;

  /**
   * Looked up again whenever the source mode changes, because the lookup takes the current
   * attribute set into account.
   */
  private ScanService service;
  private SimpleScanDoc doc = null;
  private DocScanJob sjob;
  /**
   * Source mode value of the job last started; the attention handler reads it so that
   * ORIGINAL_LEFT ends the job only in manual mode.
   */
  private int scanMode;
  /**
   * Latest snapshot of scan service attributes, written by MyServiceListener and read by
   * scanJobRequiresAttention; it stays null until the first attribute update arrives.
   */
  private Attribute[] atts;
  /**
   * Base file name set by makeDoc; the holders build their PDF, TIFF and HCPDF file names from it.
   */
  private String scanName;
  /**
   * Rotation code of the source mode that actually started (ADF or manual); getPageRotation bases
   * every page's rotation on it.
   */
  private int usedRotation;
  /**
   * Kept so the listener can be removed from the old service before a new service replaces it, and
   * again when the job emits its last event.
   */
  private MyServiceListener serviceListener;

  private RicohSMTP smtp;

  private ScanSettings scanSettings;
  //Holds the scanned files
  protected ScanHolder holder;
  //If set, every second page of a duplex scan is rotated by 180 degrees
  private boolean rotateDuplex;
  /**
   * Either a plain LifeCycle or the continuous window's lifecycle; every job listener callback is
   * routed through it.
   */
  private LifeCycle lifeCycle;
  /**
   * Profile whose scan params drive every setting; read in the constructor before any other setup.
   */
  protected final ScanProfile activeProfile;

  /**
   * The order of steps matters: ScanSettings must exist before apply and createHolder (which
   * switches on its format), and attrSet must exist before createMachineParams adds the model's
   * media size to it. The service is looked up a second time with the settings' flavor and the
   * final attribute set.
   */
  public Scan() throws ScanAttributeException {
    Logger.debug("Creating new Scan.");
    session = SessionManager.getInstance().getGui();
    if (session == null) {
      Logger.error("Error starting scan, no session.");
    }
    Logger.debug("Getting Active scan profile");
    activeProfile = SessionManager.getInstance().getGui().getActiveScanProfile();
    Logger.debug(activeProfile.getLogHdr());
    //Get scan service
    service = ScanServiceLookup.lookupScanService(null, null);
    // getScanAttributes reads activeProfile, so that field must be assigned first.
    scanSettings = getScanAttributes();
    attrSet = scanSettings.apply();
    holder = createHolder();
    if (holder == null) {
      throw new MyqException("Error in creating scan, no scanholder could be created");
    }

    // Can throw from parsing the model's property string, which aborts construction of the Scan.
    machineParams = createMachineParams();
    rotateDuplex = machineParams.rotateDuplex;
    //Get the correct service
    service = ScanServiceLookup.lookupScanService(scanSettings.getFlavor(), attrSet);
  }

  /**
   * Builds the scan settings from the scan params of the active scan profile.
   */
  protected ScanSettings getScanAttributes() throws ScanAttributeException {
    // Subclasses may override this to build settings from other params; the base version uses only
    // the active profile.
    ScanParams scanParams = activeProfile.getScanParams();
    return new ScanSettings(scanParams);
  }

  /**
   * Adds the model-specific media size to the shared request only when the model's third property
   * code defines one; with the fallback property string no size is added.
   */
  protected MachineParams createMachineParams() throws ScanAttributeException {
    MachineParams params = new MachineParams();
    if (params.sms != null) attrSet.add(params.sms);
    return params;
  }

  /**
   * Public method to be called.
   * Will create an ADF Scan if they are available and a Manual scan if not.
   */
  public void makeScan() {
    // The mail flag is cleared here because onNoMoreEvents only clears scan-in-progress while no
    // mail is being sent.
    SystemManager.getInstance().setSendingMail(false);

    try {
      //If Continuous Scan Window start it
      if (scanSettings.continuous && scanSettings.format != 105) {
        ContinuousScanWindow continuousScanWindow = new ContinuousScanWindow(WindowManager.getInstance().getRootFrame());
        WindowManager.getInstance().setToWindow(continuousScanWindow);
        // The window's own lifecycle replaces the plain one, so that job events update that window
        // and Next and Finish drive further jobs.
        lifeCycle = continuousScanWindow.lifeCycle;
      } else {
        lifeCycle = new LifeCycle();
      }
      lifeCycle.start();
    } catch (Exception ex) {
      Logger.error("Error Scanning", ex);
      GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
      WindowManager.getInstance().resetCurrentWindow();
    }
  }

  /**
   * Sets ADF mode, re-creates the service and job, registers listeners and then checks the scanner
   * state through StartConditions. There are three outcomes: the ADF scan starts with the model's
   * ADF rotation, the job falls back to a manual scan when no original is set, or a
   * ScanStartException carries the user message.
   */
  private void makeADF() throws ScanException, ScanStartException {
    Logger.debug("Trying ADF");
    scanMode = ScanSourceMode.ADF_MODE.getValue();
    attrSet.add(ScanSourceMode.ADF_MODE);
    // The old listener is removed from the old service before the field is replaced, so that
    // listener stops updating atts.
    if (serviceListener != null) service.removeScanServiceAttributeListener(serviceListener);
    service = ScanServiceLookup.lookupScanService(scanSettings.getFlavor(), attrSet);
    sjob = service.createScanJob();

    MyScanJobListener sjl = new MyScanJobListener();
    sjob.addScanJobListener(sjl);
    serviceListener = new MyServiceListener();
    service.addScanServiceAttributeListener(serviceListener);

    boolean canStart = true;
    boolean startManual = false;
    // A separate snapshot taken before start, used only for the pre-start checks; the running
    // job's checks use atts instead.
    Attribute[] sAtts = sjob.getScanService().getAttributes().toArray();

    int size = sAtts.length;
    // Default message for a blocked start; StartConditions replaces it for an open cover or an
    // unknown original size.
    String errorMsg = Language.MSG_JS_SEND_FAILED + Language.MSG_JS_SCAN_ERROR;
    StartConditions startConditions = new StartConditions(canStart, startManual, sAtts, size, errorMsg).invoke();
    canStart = startConditions.isValid();
    startManual = startConditions.isManualStart();
    errorMsg = startConditions.getErrorMsg();


    if (canStart) {
      Logger.info("Starting ADF with PDF rotation: " + machineParams.adfRotation);
      usedRotation = machineParams.adfRotation;
      // A false return is turned into ScanException, which LifeCycle.start reports as a failed
      // send.
      if (!sjob.scan(doc, attrSet)) {
        throw new ScanException();
      }
    } else {
      if (startManual) {
        Logger.debug("Starting Manual");
        // The ADF job is stopped and canceled before makeManual overwrites sjob and service with
        // the manual job.
        sjob.stopScanJob();
        sjob.cancelScanJob();
        makeManual();
      } else {
        Logger.info("Cannot start Scan, displaying error");
        throw new ScanStartException(errorMsg);
      }
    }
    // Reached after either an ADF or a manual start succeeds; any exception above skips it, so the
    // flag is left unset.
    ScanManager.getInstance().setScanInProgress(true);
  }

  /**
   * Same setup as makeADF but with no pre-start state check, and it records the model's manual
   * rotation for the pages.
   */
  private void makeManual() throws ScanException {
    Logger.debug("Trying Manual");
    scanMode = ScanSourceMode.MANUAL_MODE.getValue();
    attrSet.add(ScanSourceMode.MANUAL_MODE);
    if (serviceListener != null) service.removeScanServiceAttributeListener(serviceListener);
    service = ScanServiceLookup.lookupScanService(scanSettings.getFlavor(), attrSet);
    sjob = service.createScanJob();

    MyScanJobListener sjl = new MyScanJobListener();

    sjob.addScanJobListener(sjl);
    serviceListener = new MyServiceListener();
    service.addScanServiceAttributeListener(serviceListener);

    Logger.info("Starting Manual Scan with PDF rotation: " + machineParams.manualRotation);
    usedRotation = machineParams.manualRotation;
    if (!sjob.scan(doc, attrSet)) {
      throw new ScanException();
    }
  }

  /**
   * Builds the output document in the xlet home directory, named from the login and the current
   * time with every non-alphanumeric character removed, the underscore included; for example login
   * "j.doe" at time 12345 gives "jdoe12345". It must run before makeADF, since the job scans into
   * this doc.
   */
  public void makeDoc() throws ScanException {
    Date d = new Date();
    scanName = session.getLogin() + "_" + d.getTime();
    scanName = Pattern.compile("[^A-Za-z0-9]").matcher(scanName).replaceAll("");
    String dest = XletContextManager.getInstance().getHomeDir() + "/";

    OutputFiles file = new OutputFiles(dest, scanName);
    Logger.debug("Destination file: " + dest + scanName);


    doc = new SimpleScanDoc(file, scanSettings.getFlavor(), null);
  }

  /**
   * Format 102 keeps JPEG pages, 103 TIFF, 105 the scanner's own PDF; any other value, including
   * the default 101, uses PdfHolder, which builds PDFs from JPEG pages.
   */
  ScanHolder createHolder() {
    switch (scanSettings.format) {
      case 102:
        return new JpegHolder();
      case 103:
        return new TiffHolder();
      case 105:
        return new HcPDFHolder();
      default:
        return new PdfHolder();
    }
  }


  /**
   * Runs on its own thread so the listener callback that triggers it returns without waiting for
   * SMTP.
   */
  public void sendMail() {
    new MailSender().start();
  }


  /**
   * Turns the numeric codes of ScanParams into DSDK attributes; each getter maps known codes and
   * falls back to a default for any other value. The constructor logs both the raw params and the
   * resulting settings.
   */
  public static class ScanSettings {
    protected final ScanParams scanParams;

    public boolean color = true;
    public ScanResolution res;
    public ScanSides sides = ScanSides.ONE_SIDED;
    public int format = 101;
    public boolean multipage = true;
    public boolean mixed = false;
    public ScanImageDensity density;
    protected final ScanMediaSize size;
    public boolean continuous;

    public ScanSettings(ScanParams scanParams) throws ScanAttributeException {
      this.scanParams = scanParams;

      StringBuffer log = new StringBuffer();
      log.append("Parsing scan params: ");
      scanParams.appendToLog(log);

      color = getColor();
      res = getResolution();
      sides = getSides();
      format = getFormat();
      mixed = getMixedSize();
      multipage = getSeparation();
      density = getDensity();
      continuous = getContinous();
      size = getSize();

      log.append(" ").append(" to settings: ").append(toString());
      Logger.info(log.toString());
    }


    /**
     * Seven codes map to fixed levels, 1203 to LEVEL3 and 1208 to LEVEL9 among them; any other
     * code gives DENSITY_DEFAULT, which apply pairs with ADS_SET.
     */
    protected ScanImageDensity getDensity() {
      switch (scanParams.density) {
        case 1202:
          return ScanImageDensity.DENSITY_LEVEL1;
        case 1203:
          return ScanImageDensity.DENSITY_LEVEL3;
        case 1204:
          return ScanImageDensity.DENSITY_LEVEL4;
        case 1205:
          return ScanImageDensity.DENSITY_LEVEL5;
        case 1206:
          return ScanImageDensity.DENSITY_LEVEL6;
        case 1207:
          return ScanImageDensity.DENSITY_LEVEL7;
        case 1208:
          return ScanImageDensity.DENSITY_LEVEL9;
        default:
          return ScanImageDensity.DENSITY_DEFAULT;
      }
    }

    /**
     * Only code 801 enables continuous scanning.
     */
    protected boolean getContinous() {
      switch (scanParams.continuous) {
        case 801:
          return true;
        default:
          return false;
      }
    }

    /**
     * All listed sizes use short-edge feed; an unknown code returns null, and apply then adds no
     * size attribute.
     */
    protected ScanMediaSize getSize() throws ScanAttributeException {
      switch (scanParams.size) {
        case 1302:
          return new ScanMediaSize(MediaSizeName.ISO_A3, "SEF");
        case 1303:
          return new ScanMediaSize(MediaSizeName.ISO_A4, "SEF");
        case 1304:
          return new ScanMediaSize(MediaSizeName.ISO_A5, "SEF");
        case 1305:
          return new ScanMediaSize(MediaSizeName.ISO_A6, "SEF");
        case 1306:
          return new ScanMediaSize(MediaSizeName.JIS_B4, "SEF");
        case 1307:
          return new ScanMediaSize(MediaSizeName.JIS_B5, "SEF");
        case 1308:
          return new ScanMediaSize(MediaSizeName.JIS_B6, "SEF");
        case 1309:
          return new ScanMediaSize(MediaSizeName.FOLIO, "SEF");
        case 1310:
          return new ScanMediaSize(MediaSizeName.LEDGER, "SEF");
        case 1311:
          return new ScanMediaSize(MediaSizeName.NA_LETTER, "SEF");
        case 1312:
          return new ScanMediaSize(MediaSizeName.NA_LEGAL, "SEF");
        default:
          return null;
      }
    }

    /**
     * Code 901 makes multipage false, which gives one file per page in the PDF and TIFF holders;
     * any other code keeps one combined file.
     */
    protected boolean getSeparation() {
      switch (scanParams.separation) {
        case 901:
          return false;
        default:
          return true;
      }
    }

    /**
     * Codes 701 and 702 both mean no color; every other code, including unset ones, scans in
     * color.
     */
    protected boolean getColor() {
      switch (scanParams.color) {
        case 701:
        case 702:
          return false;
        default:
          return true;
      }
    }

    /**
     * 501 gives 100, 502 gives 200, and 504 to 506 give 400 in both directions; every other code,
     * 503 included, falls back to 300.
     */
    protected ScanResolution getResolution() {
      switch (scanParams.resolution) {
        case 501:
          return new ScanResolution(100, 100, 100);
        case 502:
          return new ScanResolution(200, 200, 100);
        case 504:
        case 505:
        case 506:
          return new ScanResolution(400, 400, 100);
        default:
          return new ScanResolution(300, 300, 100);
      }
    }

    /**
     * Only 302 and 303 select duplex (long and short edge); isDuplex depends on this result.
     */
    protected ScanSides getSides() {
      switch (scanParams.sides) {
        case 302:
          return ScanSides.TWO_SIDED_LONG_EDGE;
        case 303:
          return ScanSides.TWO_SIDED_SHORT_EDGE;
        default:
          return ScanSides.ONE_SIDED;
      }
    }

    /**
     * Passes through only 102, 103 and 105; every other code collapses to 101.
     */
    protected int getFormat() {
      switch (scanParams.format) {
        case 102:
          return 102;
        case 103:
          return 103;
        case 105:
          return 105;
        default:
          return 101;
      }
    }

    protected boolean getMixedSize() {
      switch (scanParams.mixedSize) {
        case 1701:
          return true;
        default:
          return false;
      }
    }

    /**
     * Builds a new request set from the parsed fields. Format 103 is always monochrome with 1-bit
     * MH compression, even if color was requested; 101 and 102 both scan 8-bit JPEG, since
     * PdfHolder makes PDFs from JPEG pages. A mixed-size original takes priority over a fixed
     * size, and automatic density (ADS_SET) is on only at default density.
     */
    public HashScanRequestAttributeSet apply() {
      HashScanRequestAttributeSet attrSet = new HashScanRequestAttributeSet();
      attrSet.add(color && format != 103 ? ScanChromaticity.COLOR : ScanChromaticity.MONOCHROME);
      attrSet.add(res);
      attrSet.add(sides);
      switch (format) {
        case 102:
          attrSet.add(ScanPixelDepth.DEPTH_BITS_8);
          attrSet.add(ScanCompression.JPEG);
          break;
        case 101:
          attrSet.add(ScanPixelDepth.DEPTH_BITS_8);
          attrSet.add(ScanCompression.JPEG);
          break;
        case 103:
          attrSet.add(ScanPixelDepth.DEPTH_BITS_1);
          attrSet.add(ScanCompression.MH);
          break;
        case 105:
          attrSet.add(ScanPixelDepth.DEPTH_BITS_8);
          attrSet.add(ScanCompression.HCPDF);
          break;
      }
      if (mixed) {
        attrSet.add(ScanOrgSizeMix.ORG_SIZE_MIX_SET);
      } else if (size != null) {
        attrSet.add(size);
      }
      attrSet.add(density);
      attrSet.add(density == ScanImageDensity.DENSITY_DEFAULT ? ScanImageAds.ADS_SET : ScanImageAds.ADS_RESET);

      return attrSet;
    }

    /**
     * Reads the code through getFormat again, so it follows scanParams rather than the format
     * field; format 101 scans to JPEG files, which PdfHolder later wraps.
     */
    public ScanDocFlavor.OUTPUT_FILES getFlavor() {
      switch (getFormat()) {
        case 102:
          return ScanDocFlavor.OUTPUT_FILES.JPEG;
        case 103:
          return ScanDocFlavor.OUTPUT_FILES.TIFF;
        case 105:
          return ScanDocFlavor.OUTPUT_FILES.HCPDF;
        default:
          return ScanDocFlavor.OUTPUT_FILES.JPEG;
      }
    }

    public String toString() {
      return "ScanSettings{" +
          "color=" + color +
          ", res=" + res +
          ", sides=" + sides +
          ", mixed=" + mixed +
          ", format=" + format +
          ", multipage=" + multipage +
          ", density=" + density +
          '}';
    }

    public boolean isDuplex() {
      return sides != ScanSides.ONE_SIDED;
    }
  }

  /**
   * Mails the holder's files on a background thread while the scanner is blocked. Network and file
   * errors show a send-failed message, and any other exception shows a scan-corrupted message. The
   * files are deleted after any send attempt, and the scanner is unblocked and the UI refreshed in
   * finally, even when something fails.
   */
  private class MailSender extends Thread {
    public void run() {
      try {
        MfpState.getInstance().blockScanner();

        RicohProperties props = (RicohProperties) PropManager.getInstance().getStoredProperties();
        // Server name and port come from the stored RicohProperties, which this cast requires to
        // be the stored properties type.
        smtp = new RicohSMTP(props.serverName, props.smtpPort, "", "");
        try {
          Logger.info("Sending Mail");
          smtp.to("profile@mailer.example");
          smtp.from("scanner@mailer.example");
          holder.attach(smtp);
          smtp.send();
          // Contents and recipients are cleared only after a successful send; on an exception the
          // catch branches skip these calls.
          smtp.clearContents();
          smtp.clearTo();
        } catch (UnknownHostException ex) {
          Logger.error("Send Mail Error Unknown host", ex);
          GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_JS_SEND_FAILED, 3));
        } catch (FileNotFoundException ex) {
          Logger.error("Send Mail Error FNF", ex);
          GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_JS_SEND_FAILED, 3));
        } catch (ProtocolException ex) {
          Logger.error("Send Mail Error protocol", ex);
          GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_JS_SEND_FAILED, 3));
        } catch (IOException ex) {
          Logger.error("Send Mail Error IOE", ex);
          GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_JS_SEND_FAILED, 3));
        } catch (Exception ex) {
          Logger.error("Error sending mail", ex);
          GuiManager.getInstance().showMessage(new Language.Msg("Scan corrupted " + "Please try Again", 3));
        }
        // Deletion runs whether or not the send succeeded; its failure is only logged.
        try {
          holder.deleteFiles();
        } catch (Exception ex) {
          Logger.error("Deleting PDF File Error", ex);
        }
      } finally {
        MfpState.getInstance().unblockScanner();
        WindowManager.getInstance().updateUI();
      }
    }
  }

  /**
   * Copies each scan service attribute update into atts so the job listener can inspect the latest
   * scanner state when attention is required.
   */
  public class MyServiceListener implements ScanServiceAttributeListener {
    MyServiceListener() {
    }

    public void attributeUpdate(ScanServiceAttributeEvent ssae) {
      ScanServiceAttributeSet ssas = ssae.getAttributes();
      atts = ssas.toArray();
    }
  }

  /**
   * Forwards scan job events to the current lifeCycle; attention events are decided from the
   * latest service attributes, and converted pages are added to the holder.
   */
  private class MyScanJobListener extends ScanJobAdapter implements ScanToFileListener {
    public void scanJobNoMoreEvents(ScanJobEvent sje) {
      Logger.debug("Listener : scanJobNoMoreEvents");
      lifeCycle.onNoMoreEvents();
    }

    public void scanJobCanceled(ScanJobEvent e) {
      Logger.debug("Listener : scanJobCanceled");
      lifeCycle.onCanceled();
    }

    /**
     * Goes through the latest atts snapshot; an interrupt from the sleep in parseAttrSet restores
     * the thread's interrupt flag and ends the loop.
     */
    public void scanJobRequiresAttention(ScanJobEvent e) {
      try {
        Logger.debug("Listener : scanJobRequiresAttention1");
        int size = atts.length;
        Logger.debug("scanJobRequiresAttention atts size : " + size);

        for (int ii = 0; ii < size; ii++) {
          parseAttrSet(atts[ii]);
        }
        Logger.debug("Listener : scanJobRequiresAttention2");
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        Logger.error("", ex);
      }
    }

    /**
     * Checks are ordered errors first, then warnings, then reports, and only the first matching
     * reason acts. Most reasons cancel the job; ORIGINAL_LEFT ends it only in manual mode, and
     * LIFT_UP shows a no-document popup whose OK cancels, then holds this thread for two seconds.
     */
    private void parseAttrSet(Attribute att) throws InterruptedException {
      if (att.getCategory().equals(ScannerStateReasons.class)) {

        Set errorSet = ((ScannerStateReasons) att).scannerStateReasonSet(Severity.ERROR);
        Set warningSet = ((ScannerStateReasons) att).scannerStateReasonSet(Severity.WARNING);
        Set reportSet = ((ScannerStateReasons) att).scannerStateReasonSet(Severity.REPORT);

        if (errorSet.contains(ScannerStateReason.DOWN)) {
          Logger.debug("MyServiceListener : (ERROR)ScannerStateReason.DOWN");
          sjob.cancelScanJob();
        } else if (errorSet.contains(ScannerStateReason.OTHER)) {
          Logger.debug("MyServiceListener : (ERROR)ScannerStateReason.OTHER");
          // A scanner OTHER error is shown to the user as the disk-full message before canceling.
          GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_ERR_HDD_FULL, 3));
          sjob.cancelScanJob();
        } else if (errorSet.contains(ScannerStateReason.MEDIA_JAM)) {
          Logger.debug("MyServiceListener : (ERROR)ScannerStateReason.MEDIA_JAM");
          GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_MEDIA_JAM, 3));
          sjob.cancelScanJob();
        } else if (errorSet.contains(ScannerStateReason.COVER_OPEN)) {
          Logger.debug("MyServiceListener : (ERROR)ScannerStateReason.COVER_OPEN");
          sjob.cancelScanJob();

        } else if (warningSet.contains(ScannerStateReason.CONNECTING_TO_DEVICE)) {
          Logger.debug("MyServiceListener : (WARNING)ScannerStateReason.CONNECTING_TO_DEVICE");
          sjob.cancelScanJob();

        } else if (warningSet.contains(ScannerStateReason.ORG_SIZE_UNKNOWN)) {
          Logger.debug("MyServiceListener : (WARNING)ScannerStateReason.ORG_SIZE_UNKNOWN");
          // Goes through lifeCycle.showMsg, so a continuous window shows it in its status label
          // rather than as a popup.
          lifeCycle.showMsg(new Language.Msg(Language.MSG_JS_SCAN_ERROR, 3));
          sjob.cancelScanJob();

        } else if (warningSet.contains(ScannerStateReason.ORIGINAL_LEFT)) {
          Logger.debug("MyServiceListener : (WARNING)ScannerStateReason.ORIGINAL_LEFT");
          if (scanMode == ScanSourceMode.MANUAL_MODE.getValue()) {
            // In manual mode a left original means the platen page is done, so the job is ended
            // normally instead of canceled.
            sjob.endScanJob();
          }

        } else if (warningSet.contains(ScannerStateReason.LIFT_UP)) {
          Logger.debug("MyServiceListener : (WARNING)ScannerStateReason.LIFT_UP");

          Button cancel = new Button(Language.BTN_CANCEL);
          cancel.addActionListener(new TimeOutListener() {
            public void action(ActionEvent e) {
              sjob.cancelScanJob();
              ((Window) ((Button) e.getSource()).getParent()).dispose();
            }
          });
          Button continueBT = new Button("Continue");
          continueBT.addActionListener(new TimeOutListener() {
            public void action(ActionEvent e) {
              sjob.continueScanJob();
              ((Window) ((Button) e.getSource()).getParent()).dispose();
            }
          });
          new WindowManager.Popup.Builder().setMsg(new Language.Msg(Language.MSG_NO_DOCUMENT, 3))
              .setOkButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_OK) {
                public void action() {
                  sjob.cancelScanJob();
                }
              }).build().show();
          // Blocks the listener thread for 2000 ms after showing the popup.
          Thread.sleep(2000);
        } else if (reportSet.contains(ScannerStateReason.PAUSED)) {
          Logger.debug("MyServiceListener : (REPORT)ScannerStateReason.PAUSED");
          sjob.cancelScanJob();

        }
      }
    }

    public void scanJobScanEnd(ScanJobEvent e) {
      Logger.debug("Listener : scanJobScanEnd");
      // In the plain lifecycle this waits for the GUI to leave the pending state.
      lifeCycle.onEnd();
    }

    public void scanJobCompleted(ScanJobEvent e) {
      Logger.debug("Listener : scanJobCompleted");
      // The single lifecycle counts pages and sends mail here; the continuous one only adds up
      // impressions.
      lifeCycle.onComplete();
    }

    public void scanJobFailed(ScanJobEvent e) {
      Logger.debug("Listener : scanJobFailed");
      lifeCycle.onFail();
    }

    /**
     * The rotation comes from getPageRotation, which advances the page counter on each call, so
     * pages must arrive in scan order for duplex back sides to be found.
     */
    public void scanJobPageConverted(ScanToFileJobEvent e) {
      Logger.debug("Listener : scanJobPageConverted");
      Logger.debug("Adding Page to ScanHolder: " + e.getFileName() + " page: " + e.getPage());
      holder.addPage(new Page(e.getFileName(), lifeCycle.getPageRotation()));
    }

  }

  /**
   * Collects converted pages in arrival order; each subclass decides how to turn them into mail
   * attachments and which files to delete afterwards.
   */
  abstract class ScanHolder {
    List pages = new ArrayList();

    void addPage(Page page) {
      pages.add(page);
    }

    public abstract void deleteFiles();

    public abstract void attach(RicohSMTP smtp) throws IOException;
  }

  /**
   * Path of one converted page file and its rotation code in quarter turns, as produced by
   * getPageRotation.
   */
  class Page {
    String path;
    int rotation;

    public Page(String path, int rotation) {
      this.path = path;
      this.rotation = rotation;
    }
  }

  /**
   * The scanner writes the whole document itself, so the pages list is ignored and only the file
   * named scanName followed by "0001.pdf" is attached and deleted.
   */
  class HcPDFHolder extends ScanHolder {
    public void attach(RicohSMTP smtp) throws IOException {

      String filename = scanName + "0001.pdf";
      File file = XletContextManager.getInstance().getFile(filename);
      String absolutePath = file.getAbsolutePath();
      Logger.debug("Attaching HCPDF to smtp, " + absolutePath + " exists: " + file.exists());
      smtp.attach(absolutePath);
    }

    public void deleteFiles() {
      try {
        Logger.debug("Deleting " + scanName + "0001.pdf");
        HddStorage.getInstance().delete(scanName + "0001.pdf");
      } catch (IOException e) {
        Logger.error("Error deleting file", e);
      }
    }
  }

  /**
   * Wraps scanned JPEG pages into PDFs; createdPdfs records each PDF that was fully written so
   * that deleteFiles removes it with the page images.
   */
  class PdfHolder extends ScanHolder {
    List createdPdfs = new ArrayList();

    /**
     * Multipage gives one PDF named scanName plus ".pdf"; otherwise each page gets its own PDF
     * with its index, so scanName "jdoe12345" and three pages give jdoe123450.pdf to
     * jdoe123452.pdf. buildPdf reports no failure back here, so the attach runs either way.
     */
    public void attach(RicohSMTP smtp) throws IOException {
      if (scanSettings.multipage) {
        MultipagePdf pdf = new MultipagePdf();
        for (int i = 0; i < pages.size(); i++) {
          Page page = (Page) pages.get(i);
          Logger.info("Adding Page to pdf with rotation: " + page.rotation);
          addPageToPdf(pdf, page.path, page.rotation);
        }
        String pdfName = scanName + ".pdf";
        buildPdf(pdf, pdfName);

        smtp.attach(XletContextManager.getInstance().getFile(pdfName).getAbsolutePath());
      } else {
        for (int i = 0; i < pages.size(); i++) {
          Page page = (Page) pages.get(i);
          MultipagePdf pdf = new MultipagePdf();
          addPageToPdf(pdf, page.path, page.rotation);
          Logger.info("Writing PDF to stream");
          String pdfName = scanName + i + ".pdf";
          buildPdf(pdf, pdfName);
          smtp.attach(XletContextManager.getInstance().getFile(pdfName).getAbsolutePath());
        }
      }
    }

    /**
     * Removes the page images first, then the generated PDFs; each failed delete is logged and the
     * loop goes on.
     */
    public void deleteFiles() {
      for (int i = 0; i < pages.size(); i++) {
        Page page = (Page) pages.get(i);
        try {
          Logger.debug("Deleting " + page);
          HddStorage.getInstance().delete(page.path);
        } catch (IOException e) {
          Logger.error("Error deleting file", e);
        }
      }
      for (Iterator iterator = createdPdfs.iterator(); iterator.hasNext(); ) {
        String pdf = (String) iterator.next();
        try {
          Logger.debug("Deleting " + pdf);
          HddStorage.getInstance().delete(pdf);
        } catch (IOException e) {
          Logger.error("Error deleting file", e);
        }
      }
    }

    /**
     * A FormatException is logged and the page is left out of the PDF; an IOException propagates
     * to attach and on to MailSender's IOException branch.
     */
    private void addPageToPdf(MultipagePdf pdf, String page, int rotation) throws IOException {
      try {
        pdf.addPage(page, rotation);
      } catch (FormatException e) {
        Logger.error("Error Adding page to pdf", e);
      }
    }

    /**
     * The output stream is closed in finally; the name is recorded in createdPdfs only after write
     * and close both succeed.
     */
    private void buildPdf(MultipagePdf pdf, String pdfName) {
      if (pdf != null) {
        try {
          Logger.debug("Creating pdf file, " + pdfName + ".");
          OutputStream outputStream = HddStorage.getInstance().openWrite(pdfName);
          try {
            pdf.write(outputStream);
          } finally {
            outputStream.close();
          }
          createdPdfs.add(pdfName);
        } catch (FileNotFoundException ex) {
          Logger.error("", ex);
        } catch (IOException ex) {
          Logger.error("", ex);
        }
      }
    }


  }

  /**
   * Attaches each converted JPEG file as it stands, in scan order, without applying page rotation.
   */
  class JpegHolder extends ScanHolder {
    public void attach(RicohSMTP smtp) throws IOException {
      for (int i = 0; i < pages.size(); i++) {
        Page page = (Page) pages.get(i);
        smtp.attach(page.path);
      }
    }

    public void deleteFiles() {
      for (int i = 0; i < pages.size(); i++) {
        Page page = (Page) pages.get(i);
        try {
          Logger.debug("Deleting " + page);
          HddStorage.getInstance().delete(page.path);
        } catch (IOException e) {
          Logger.error("Error deleting file", e);
        }
      }
    }
  }

  /**
   * Multipage merges every page into one TIFF, otherwise each page file is attached on its own;
   * the merged file is recorded in createdTiffs for deletion.
   */
  class TiffHolder extends ScanHolder {
    List createdTiffs = new ArrayList();

    public void attach(RicohSMTP smtp) throws IOException {
      if (scanSettings.multipage) {
        File file = build();
        smtp.attach(file.getAbsolutePath());
      } else {
        for (int i = 0; i < pages.size(); i++) {
          Page page = (Page) pages.get(i);
          Logger.info("Adding " + page + " to smtp.");
          smtp.attach(page.path);
        }
      }

    }

    /**
     * Every page is added with rotation 0, whatever getPageRotation gave; the returned File refers
     * to scanName plus ".tiff" even when writing failed.
     */
    public File build() throws IOException {
      MultipageTiff tiff = new MultipageTiff();
      for (int i = 0; i < pages.size(); i++) {
        Logger.info("Adding Page to tiff with no rotation: ");

        Page page = (Page) pages.get(i);
        addPageToTiff(tiff, page.path, 0);
      }
      Logger.info("Writing TIFF to stream");
      String tiffName = scanName + ".tiff";
      buildTiff(tiff, tiffName);

      return XletContextManager.getInstance().getFile(tiffName);
    }

    /**
     * Deletes page files, then any merged TIFF; errors are logged per file.
     */
    public void deleteFiles() {
      for (int i = 0; i < pages.size(); i++) {
        Page page = (Page) pages.get(i);
        try {
          Logger.debug("Deleting " + page);
          HddStorage.getInstance().delete(page.path);
        } catch (IOException e) {
          Logger.error("Error deleting file", e);
        }
      }
      for (Iterator iterator = createdTiffs.iterator(); iterator.hasNext(); ) {
        String tiff = (String) iterator.next();
        try {
          Logger.debug("Deleting " + tiff);
          HddStorage.getInstance().delete(tiff);
        } catch (IOException e) {
          Logger.error("Error deleting file", e);
        }
      }
    }

    /**
     * A FormatException drops the page and is logged; an IOException propagates to the caller.
     */
    private void addPageToTiff(MultipageTiff tiff, String page, int rotation) throws IOException {
      try {
        tiff.addPage(page, rotation);
      } catch (FormatException e) {
        Logger.error("Error Adding page to tiff", e);
      }
    }

    /**
     * Like buildPdf, the name is recorded only after the stream was written and closed without
     * error.
     */
    private void buildTiff(MultipageTiff tiff, String tiffName) {
      if (tiff != null) {
        try {
          OutputStream outputStream = HddStorage.getInstance().openWrite(tiffName);
          try {
            tiff.write(outputStream);
          } finally {
            outputStream.close();
          }
          createdTiffs.add(tiffName);
        } catch (FileNotFoundException ex) {
          Logger.error("", ex);
        } catch (IOException ex) {
          Logger.error("", ex);
        }
      }
    }
  }

  /**
   * Reads the upper-cased device model name, looks it up in the scan properties and splits the
   * value at semicolons into codes: [0] ADF rotation, [1] manual rotation, [2] media size. An
   * unknown model uses "3;1;0;0", which gives ADF 3, manual 1, no size and no duplex rotation. A
   * value with fewer fields or non-numeric fields throws, which aborts the Scan constructor.
   */
  protected static class MachineParams {
    private int adfRotation;
    private int manualRotation;
    private ScanMediaSize sms;
    private boolean rotateDuplex;
    private final String[] props;

    public MachineParams() throws ScanAttributeException {
      SystemInfo si = new SystemInfo();
      String name = si.getProperty("dsdk.machine.model.name");
      name = name.toUpperCase();
      Properties scanProps = ScanManager.getInstance().getScanProps();
      Logger.info("Checking in Machine: " + name + " in list: " + scanProps);
      Logger.info("Setting machine Scan Properties: " + scanProps.getProperty(name, "3;1;0;0"));
      props = Pattern.compile(";").split(scanProps.getProperty(name, "3;1;0;0"));

      getAdfRotation();
      getManualRotation();
      getSize();
    }

    /**
     * Codes 1 to 3 are kept as quarter-turn counts (logged as 90, 180, 270); every other value
     * becomes 0.
     */
    protected void getAdfRotation() {
      Logger.info("ADF Scan rotation is: " + Integer.parseInt(props[0]));

      switch (Integer.parseInt(props[0])) {
        case 1:
          Logger.info("Setting Adf PDF Rotation: 90");
          adfRotation = 1;
          break;
        case 2:
          Logger.info("Setting Adf PDF Rotation: 180");
          adfRotation = 2;
          break;
        case 3:
          Logger.info("Setting Adf PDF Rotation: 270");
          adfRotation = 3;
          break;
        default:
          Logger.info("Setting Adf PDF Rotation: 0");
          adfRotation = 0;
          break;
      }
    }

    /**
     * Same mapping as getAdfRotation, applied to the second field and used when a manual scan
     * starts.
     */
    protected void getManualRotation() {
      Logger.info("Manual Scan rotation is: " + Integer.parseInt(props[1]));

      switch (Integer.parseInt(props[1])) {
        case 1:
          Logger.info("Setting Manual PDF Rotation: 90");
          manualRotation = 1;
          break;
        case 2:
          Logger.info("Setting Manual PDF Rotation: 180");
          manualRotation = 2;
          break;
        case 3:
          Logger.info("Setting Manual PDF Rotation: 270");
          manualRotation = 3;
          break;
        default:
          Logger.info("Setting Manual PDF Rotation: 0");
          manualRotation = 0;
          break;
      }
    }

    /**
     * Code 1 selects A4 short-edge feed and turns on rotation of duplex back sides, 2 selects A4
     * long-edge feed, and any other value leaves sms null so no size is added.
     */
    protected void getSize() throws ScanAttributeException {
      Logger.info("Scan media size is: " + Integer.parseInt(props[2]));

      switch (Integer.parseInt(props[2])) {
        case 1:
          Logger.info("Setting Media Size: A4SEF + duplex rotate");
          sms = new ScanMediaSize(MediaSizeName.ISO_A4, "SEF");
          rotateDuplex = true;
          break;
        case 2:
          Logger.info("Setting Media Size: A4LEF + no duplex rotate");
          sms = new ScanMediaSize(MediaSizeName.ISO_A4, "LEF");
          break;
        default:
          Logger.info("Setting Media Size: Other + no duplex rotate");
          break;
      }
    }

  }

  /**
   * Carries the user-facing message chosen by StartConditions; LifeCycle.start shows it as the
   * error text.
   */
  private class ScanStartException extends Exception {
    public ScanStartException(String message) {
      super(message);
    }
  }

  /**
   * Checks the scanner state before an ADF start. The result is valid, manualStart and errorMsg,
   * which makeADF reads after invoke; manualStart only matters when valid is false.
   */
  private class StartConditions {
    private boolean valid;
    private boolean manualStart;
    private Attribute[] sAtts;
    private int size;
    private String errorMsg;

    public StartConditions(boolean valid, boolean manualStart, Attribute[] sAtts, int size, String errorMsg) {
      this.valid = valid;
      this.manualStart = manualStart;
      this.sAtts = sAtts;
      this.size = size;
      this.errorMsg = errorMsg;
    }

    public boolean isValid() {
      return valid;
    }

    public boolean isManualStart() {
      return manualStart;
    }

    public String getErrorMsg() {
      return errorMsg;
    }

    /**
     * Every ScannerStateReasons attribute is checked in order, and a later attribute can overwrite
     * what an earlier one set.
     */
    public StartConditions invoke() {
      for (int ii = 0; ii < size; ii++) {
        parseAttrSet(sAtts[ii]);
      }
      return this;
    }

    /**
     * Two independent checks run: the first chain blocks the start on errors and some warnings
     * (ORIGINAL_LEFT sets valid back to true), and the second either blocks on LIFT_UP or asks for
     * a manual start when no original is set. For example, an empty feeder with no errors gives
     * manualStart true, so makeADF falls back to the platen, and an open cover with no original
     * set also goes to manual, since manualStart wins when valid is false.
     */
    private void parseAttrSet(Attribute sAtt) {
      if (sAtt.getCategory().equals(ScannerStateReasons.class)) {
        Set errorSet = ((ScannerStateReasons) sAtt).scannerStateReasonSet(Severity.ERROR);
        Set warningSet = ((ScannerStateReasons) sAtt).scannerStateReasonSet(Severity.WARNING);
        Set reportSet = ((ScannerStateReasons) sAtt).scannerStateReasonSet(Severity.REPORT);
        if (errorSet.contains(ScannerStateReason.DOWN)) {
          Logger.debug("ADF STATE LISTENER : (ERROR)ScannerStateReason.DOWN");
          valid = false;
        } else if (errorSet.contains(ScannerStateReason.OTHER)) {
          Logger.debug("ADF STATE LISTENER : (ERROR)ScannerStateReason.OTHER");
          valid = false;
        } else if (errorSet.contains(ScannerStateReason.MEDIA_JAM)) {
          Logger.debug("ADF STATE LISTENER : (ERROR)ScannerStateReason.MEDIA_JAM");
          valid = false;
        } else if (errorSet.contains(ScannerStateReason.COVER_OPEN)) {
          Logger.debug("ADF STATE LISTENER : (ERROR)ScannerStateReason.COVER_OPEN");
          valid = false;
          errorMsg = Language.MSG_SCANNER_OPEN;
        } else if (warningSet.contains(ScannerStateReason.CONNECTING_TO_DEVICE)) {
          Logger.debug("ADF STATE LISTENER : (WARNING)ScannerStateReason.CONNECTING_TO_DEVICE");
          valid = false;
        } else if (warningSet.contains(ScannerStateReason.ORG_SIZE_UNKNOWN)) {
          Logger.debug("ADF STATE LISTENER : (WARNING)ScannerStateReason.ORG_SIZE_UNKNOWN");
          errorMsg = Language.MSG_NO_DOCUMENT;
          valid = false;
        } else if (warningSet.contains(ScannerStateReason.ORIGINAL_LEFT)) {
          Logger.debug("ADF STATE LISTENER : (WARNING)ScannerStateReason.ORIGINAL_LEFT");
          valid = true;
        }
        if (warningSet.contains(ScannerStateReason.LIFT_UP)) {
          Logger.debug("ADF STATE LISTENER : (WARNING)ScannerStateReason.LIFT_UP");
          valid = false;
        } else if (!reportSet.contains(ScannerStateReason.ORIGINAL_SET)) {
          Logger.debug("ADF STATE LISTENER : !(REPORT)ScannerStateReason.ORIGINAL_SET");
          manualStart = true;
          valid = false;
        }
      }
    }
  }

  /**
   * Behaviour for a single job: start names the doc and starts ADF, completion counts and mails,
   * and the page counter feeds rotation. The continuous subclass overrides the parts that must
   * allow several batches.
   */
  class LifeCycle {
    /**
     * Index of the next converted page within the current job, advanced by getPageRotation.
     */
    int page = 0;

    /**
     * Always true for a single job, so onEnd always waits for the state change.
     */
    boolean isComplete() {
      return true;
    }

    /**
     * Start failures from the scanner or the start checks clear scan-in-progress and show a
     * message; job selection state is set in finally in every case. Any other exception, including
     * one from setJobSelectionState, goes to Terminal.fail.
     */
    void start() throws Exception {
      try {
        try {
          makeDoc();
          makeADF();
        } catch (ScanException e) {
          ScanManager.getInstance().setScanInProgress(false);
          GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_JS_SEND_FAILED + Language.MSG_JS_SCAN_ERROR, 3));
        } catch (ScanStartException e) {
          ScanManager.getInstance().setScanInProgress(false);
          GuiManager.getInstance().showMessage(new Language.Msg(e.getMessage(), 3));
        } finally {
          ServerApi.getInstance().setJobSelectionState();
        }
      } catch (Exception e1) {
        Terminal.getInstance().fail("Error while executing scan", e1);
      }
    }

    void send() {
      sendMail();
    }

    void end() {
    }

    /**
     * Without an impressions attribute the job counts nothing, sends no mail and only clears
     * scan-in-progress; otherwise the impressions are added to the counters and mail is sent
     * before the idle timer is reset.
     */
    void onComplete() {
      ScanJobImpressionsCompleted impressionsCompleted = (ScanJobImpressionsCompleted) sjob.getAttributes().get(ScanJobImpressionsCompleted.class);
      Logger.debug("Job Impressions: " + impressionsCompleted);
      ScanJobMediaSheetsCompleted mscs = (ScanJobMediaSheetsCompleted) sjob.getAttributes().get(ScanJobMediaSheetsCompleted.class);
      Logger.debug("Job Media Sheets: " + mscs);
      if (impressionsCompleted == null) {
        ScanManager.getInstance().setScanInProgress(false);
        return;
      }
      updateCounters(impressionsCompleted.getValue());
      send();
      GuiManager.getInstance().resetIdleTimer();
    }

    /**
     * Cancels the job so the device ends it, then clears the progress flag.
     */
    void onFail() {
      sjob.cancelScanJob();
      ScanManager.getInstance().setScanInProgress(false);
    }

    /**
     * Adds to the global scan counter first, then lets the session push its counters.
     */
    void updateCounters(int value) {
      CounterManager.getInstance().getGlobal().scan += value;
      session.updateCounters();
    }

    /*
    * Wait for the state change before doing anything.
    * */
    void onEnd() {
      try {
        if (!isComplete()) return;
        //wait for the pending state to change, at most 2000 ms
        synchronized (Terminal.appLock) {
          Logger.info("Scan Wait for State change from pending");
          if (!GuiState.waitChanged(GuiState.PENDING, 2000)) {
            WindowManager.getInstance().setWindowToCurrentState();
          }
        }
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      } catch (Exception ex) {
        Logger.error("Error ending scan", ex);
        SystemManager.getInstance().logout();
        WindowManager.getInstance().resetCurrentWindow();
      }
    }

    /**
     * Last event of a job. While mail is sending, scan-in-progress stays set; sjob is cleared, so
     * a later exit finds no job to cancel, and the service listener is detached.
     */
    public void onNoMoreEvents() {
      if (!SystemManager.getInstance().isSendingMail()) {
        ScanManager.getInstance().setScanInProgress(false);
      }
      WindowManager.getInstance().updateUI();
      sjob = null;
      if (serviceListener != null) service.removeScanServiceAttributeListener(serviceListener);
    }

    public void showMsg(Language.Msg msg) {
      GuiManager.getInstance().showMessage(msg);
    }

    public void onCanceled() {
      ScanManager.getInstance().setScanInProgress(false);
    }

    /**
     * Lets the continuous window drop all pages collected so far when it is closed or no longer
     * valid.
     */
    public void deleteFiles() {
      holder.deleteFiles();
    }

    /**
     * Only odd page indexes (2nd, 4th and so on) of a duplex scan on a model with rotateDuplex get
     * a half turn added in quarter-turn units modulo 4. With usedRotation 3, page index 1 gives
     * (3+2)%4 = 1 and index 0 stays 3; single-sided scans keep usedRotation for every page.
     */
    public int getPageRotation() {
      boolean duplexPage = page++ % 2 == 1;
      return (scanSettings.isDuplex() && duplexPage && rotateDuplex) ? (usedRotation + 2) % 4 : usedRotation;
    }
  }

  /**
   * Lets the user scan several batches before sending: Next calls makeDoc and starts a new job
   * each time, pages keep going into the same holder and impressions are summed, and Finish sends
   * everything once. Closing without Finish deletes the collected files.
   */
  private class ContinuousScanWindow extends NewMyQWindow {

    private final LifeCycle lifeCycle;
    private CenteredJPEGButton continueButton, endButton;
    private int impressions = 0;
    private Label status, count;
    /**
     * Guards the status label so that listener threads and button actions do not interleave text
     * and color updates.
     */
    private final Object labelLock = new Object();
    /**
     * Cleared on dispose; a job completing after that discards its files instead of updating the
     * closed window.
     */
    private boolean valid = true;

    protected ContinuousScanWindow(Window owner) {
      super(owner);
      lifeCycle = new ContinuousLifeCycle();
    }

    /**
     * If Finish was never pressed, the collected files are deleted here; after Finish, the mail
     * thread handles deletion.
     */
    public void dispose() {
      Logger.debug("Disposing continuous scan window");
      super.dispose();
      valid = false;
      if (!lifeCycle.isComplete()) lifeCycle.deleteFiles();
    }

    /**
     * Newlines become ". ", so "Error\nRetry" shows as "Error. Retry"; the label is repainted
     * after both the text and the color change.
     */
    void setStatusMsg(String text, AttributeColor color) {
      synchronized (labelLock) {
        String s = Pattern.compile("\\n").matcher(text).replaceAll(". ");
        status.setText(s);
        status.repaint();
        status.setAttributeColor(color);
        status.repaint();
      }
    }

    /**
     * Lays out two half-width buttons side by side (Next starts another batch, Finish ends and
     * sends), a back button that exits, the title, and the count and status labels stacked above
     * the bottom edge; the count starts at 0.
     */
    public boolean createGUI() throws Exception {
      AttributeColor attributeColor = new QuickColor(Color.WHITE, new Color(0x99, 0x99, 0x99), Color.GRAY, new Color(0x33, 0x33, 0x33));
      continueButton = new ContinuousButton("new_scan_continous_add", Language.LBL_NEXT, attributeColor);
      continueButton.setBounds(R.d.cs_button_continue_x,
          R.d.cs_button_y,
          R.d.WINDOW_WIDTH / 2 - 4,
          R.d.cs_button_h,
          R.d.cs_button_icon_w,
          R.d.cs_button_icon_w
      );

      continueButton.addActionListener(new TimeOutListener() {
        public void action(ActionEvent e) {
          try {
            // Errors from starting a batch are only logged; the lifecycle's own start has already
            // re-enabled the buttons for scan failures.
            lifeCycle.start();
          } catch (Exception e1) {
            Logger.error("Error starting scan job", e1);
          }
        }
      });
      add(continueButton);

      attributeColor = new QuickColor(Color.WHITE, new Color(0x33, 0x99, 0x99), Color.GRAY, new Color(0x33, 0x33, 0x33));
      endButton = new ContinuousButton("new_scan_continous_send", Language.LBL_FINISH, attributeColor);
      endButton.setBounds(R.d.WINDOW_WIDTH / 2 + 2,
          R.d.cs_button_y,
          R.d.WINDOW_WIDTH / 2 - 4,
          R.d.cs_button_h,
          R.d.cs_button_icon_w,
          R.d.cs_button_icon_w
      );

      endButton.addActionListener(new TimeOutListener() {
        public void action(ActionEvent e) {
          lifeCycle.end();
        }
      });
      add(endButton);

      status = new Label(Language.SL_PENDING_SCAN);
      status.setAttributeColor(R.c.whiteOnBlack);
      status.setBounds(R.d.cs_label_x, R.d.WINDOW_HEIGHT - R.d.F16_HEIGHT - 4, R.d.WINDOW_WIDTH - 2 * R.d.cs_label_x, R.d.F16_HEIGHT);
      status.setFont(R.f.cs_status);
      add(status);

      count = new Label(Language.LBL_QUOTA_TOTAL_PAGES + ": " + 0);
      count.setBounds(R.d.cs_label_x, R.d.WINDOW_HEIGHT - R.d.F16_HEIGHT - 4 - R.d.F16_HEIGHT - 3, R.d.WINDOW_WIDTH - 2 * R.d.cs_label_x, R.d.F16_HEIGHT);
      count.setFont(R.f.cs_status);
      count.setAttributeColor(R.c.whiteOnBlack);
      add(count);

      CenteredJPEGButton back = new CenteredJPEGButton("new_back");
      back.setBounds(0, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
      back.addActionListener(new TimeOutListener() {
        public void action(ActionEvent actionEvent) {
          onExit();
        }
      });
      add(back);

      Label label = new Label(Language.LBL_CONTINUOUS_SCAN);
      label.setBounds(R.d.pw_BUTTON_WIDTH, (R.d.pw_LINE_HEIGHT - R.d.F24_HEIGHT) / 2, 300, R.d.F24_HEIGHT);
      label.setAttributeColor(R.c.whiteOnBlack);
      label.setFont(Font.F24);
      add(label);


      return true;
    }

    /**
     * Cancels a job still running, returns to job selection and resets the window; if that fails,
     * a logout is requested.
     */
    protected void onExit() {
      super.onExit();
      try {
        if (sjob != null) sjob.cancelScanJob();
        ServerApi.getInstance().setJobSelectionState();
        WindowManager.getInstance().resetCurrentWindow();
      } catch (Exception e) {
        Logger.error("Error Setting job selection", e);
        GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
      }
    }

    public boolean updateUI() {
      return false;
    }


    /**
     * An icon button with a separate text label; the label is kept in step with the button's
     * bounds, attribute type, repaints and window membership.
     */
    class ContinuousButton extends CenteredJPEGButton {
      private final Label label;
      /**
       * True only after the label exists, so an attribute type change that arrives before then
       * skips the label.
       */
      boolean initialized = false;

      public ContinuousButton(String icon, String l, AttributeColor color) {
        super(icon, color);
        this.label = new Label(l);
        label.setFont(Font.F16);
        label.setAttributeColor(color);
        initialized = true;
      }

      public void setAttributeType(AttributeType attributeType) {
        super.setAttributeType(attributeType);
        if (initialized) label.setAttributeType(attributeType);
      }

      public void repaint() {
        super.repaint();
        label.repaint();
      }

      public void setBounds(int x, int y, int w, int h, int iconW, int iconH) {
        super.setBounds(x, y, w, h, iconW, iconH);
        // The label sits 5 px inside the sides and 5 px above the bottom; a button at y 10 with
        // height 100 puts the label at 10 + (95 - F16_HEIGHT).
        label.setBounds(x + 5, y + (h - 5 - R.d.F16_HEIGHT), w - 10, R.d.F16_HEIGHT);
      }

      public void addExtrasToWindow(Window window) {
        super.addExtrasToWindow(window);
        window.add(label);
      }

      public void removeExtrasFromWindow(Window window) {
        super.removeExtrasFromWindow(window);
        window.remove(label);
      }
    }

    /**
     * complete becomes true only on Finish, so a closed window deletes files until then. onFail
     * does nothing, and onComplete adds to the running impression count instead of mailing.
     */
    private class ContinuousLifeCycle extends LifeCycle {
      boolean complete = false;

      private ContinuousLifeCycle() {
        super();
      }

      boolean isComplete() {
        return complete;
      }

      void onFail() {
        //do nothing here...
      }

      void onComplete() {
        // If the window was disposed during the job, the pages it produced are thrown away instead
        // of counted.
        if (!valid) {
          Logger.debug("Continuous scan is no longer valid, discarding");
          deleteFiles();
          return;
        }

        ScanJobImpressionsCompleted impressionsCompleted = (ScanJobImpressionsCompleted) sjob.getAttributes().get(ScanJobImpressionsCompleted.class);
        Logger.debug("Job Impressions: " + impressionsCompleted);
        ScanJobMediaSheetsCompleted mscs = (ScanJobMediaSheetsCompleted) sjob.getAttributes().get(ScanJobMediaSheetsCompleted.class);
        Logger.debug("Job Media Sheets: " + mscs);
        // A missing impressions attribute adds 0, so the total count keeps its old value.
        impressions += (impressionsCompleted == null) ? 0 : impressionsCompleted.getValue();
        count.setText(Language.LBL_QUOTA_TOTAL_PAGES + ": " + impressions);
        count.repaint();
        GuiManager.getInstance().resetIdleTimer();
        setStatusMsg(Language.LBL_FINISHED, R.c.whiteLabelColor);
      }

      /**
       * Resets the page counter so that each batch's duplex rotation starts again at page index 0,
       * and re-enables the buttons before the shared cleanup.
       */
      public void onNoMoreEvents() {
        enableButtons();
        page = 0;
        super.onNoMoreEvents();
      }

      /**
       * The ScanStartException path only re-enables the buttons and shows the message in the
       * status label; a ScanException also returns the server link to job selection.
       */
      void start() throws Exception {
        // The buttons are disabled before the job starts, so Next or Finish cannot be pressed
        // while a batch runs. onNoMoreEvents, or a start that fails, enables them again.
        disableButtons();
        try {
          makeDoc();
          try {
            makeADF();
          } catch (ScanStartException e) {
            Logger.info("Error starting continuous scan", e);
            showMsg(new Language.Msg(e.getMessage(), 3));
            enableButtons();
            ScanManager.getInstance().setScanInProgress(false);
          }
        } catch (ScanException e) {
          Logger.info("Error starting continuous scan", e);
          enableButtons();
          ServerApi.getInstance().setJobSelectionState();
          ScanManager.getInstance().setScanInProgress(false);
        }
      }

      /**
       * complete is set first, so the dispose triggered by resetCurrentWindow does not delete the
       * files the mail thread still needs. Mail and counters run only when at least one page was
       * counted.
       */
      void end() {
        complete = true;
        if (impressions > 0) {
          send();
          updateCounters(impressions);
        }
        try {
          ServerApi.getInstance().setJobSelectionState();
        } catch (Exception e) {
          Logger.error("Error setting JobSelection State", e);
        }
        WindowManager.getInstance().resetCurrentWindow();
      }

      /**
       * Level 3 messages are shown in red in the status label, all others white on black.
       */
      public void showMsg(Language.Msg msg) {
        synchronized (labelLock) {
          setStatusMsg(msg.text, msg.level == 3 ? R.c.redOnBlackColor : R.c.whiteOnBlack);
        }
      }

      /**
       * Finish is enabled only once at least one impression has been counted; releasing the
       * LockingListener lock lets button presses through again.
       */
      private void enableButtons() {
        continueButton.setEnabled(true);
        continueButton.setAttributeType(AttributeType.NONE);
        endButton.setEnabled(impressions > 0);
        endButton.setAttributeType(AttributeType.NONE);
        continueButton.invalidate();
        endButton.invalidate();
        LockingListener.releaseLock();
      }

      /**
       * Both buttons are greyed and disabled and the status is set to pending while a batch runs.
       */
      private void disableButtons() {
        continueButton.setEnabled(false);
        continueButton.setAttributeType(AttributeType.GRAY);
        endButton.setEnabled(false);
        endButton.setAttributeType(AttributeType.GRAY);
        continueButton.invalidate();
        endButton.invalidate();

        setStatusMsg(Language.SL_PENDING_SCAN, R.c.whiteOnBlack);
      }
    }
  }

}
