/*
 * Runs a document scan on the device and mails the result, either as one pass or as a series of
 * passes driven from a dedicated window. The constructor reads the active profile's scan
 * parameters, builds the request attributes, picks a holder for the output format and reads
 * per-model rotation and media size. makeScan picks a LifeCycle, whose start calls makeDoc and
 * then makeADF, which falls back to makeManual when the feeder reports no original set. Job events
 * reach MyScanJobListener and are forwarded to the current LifeCycle, which records converted
 * pages in the holder, updates counters and starts MailSender to attach and delete the files. The
 * fields sjob, service, scanName, usedRotation and holder are shared by these steps, so makeDoc
 * must run before every scan start.
 */
package cz.obranix.embedded.ricoh.alt.xLet;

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
import cz.obranix.embedded.ricoh.alt.utils.RicohSMTP;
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
import cz.obranix.embedded.ricoh.xLet.Scan;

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
import jp.co.ricoh.dsdk.function.scan.ScanException;
import jp.co.ricoh.dsdk.function.scan.ScanService;
import jp.co.ricoh.dsdk.function.scan.ScanServiceLookup;
import jp.co.ricoh.dsdk.function.scan.SimpleScanDoc;
import jp.co.ricoh.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanAttributeException;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanJobImpressionsCompleted;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanJobMediaSheetsCompleted;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanMediaSize;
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

/**
 * Scan interface with support for continuous scanning
 *
 */
public class AltScan {

    public static final int PARAMS_SCAN = 0;
    public static final int PARAMS_COPY = 1;

    protected final Session session;
    protected final HashScanRequestAttributeSet attrSet;
    protected final MachineParams machineParams;
    /**
     * Replaced on every lookup in the constructor, makeADF and makeManual; the old instance's
     * attribute listener is removed before each replacement so events from a stale service stop
     * reaching this object.
     */
    protected ScanService service;
    /**
     * Built by makeDoc and passed to sjob.scan, so makeDoc has to run before makeADF or
     * makeManual.
     */
    protected SimpleScanDoc doc = null;
    protected DocScanJob sjob;
    /**
     * Source mode value of the most recent start, ADF or manual; the job listener reads it to
     * decide whether an ORIGINAL_LEFT warning should end the job.
     */
    protected int scanMode;
    /**
     * Latest scanner attribute snapshot, overwritten by MyServiceListener on each service event
     * and read when the job asks for attention.
     */
    protected Attribute[] atts;
    protected String scanName;
    /**
     * Quarter-turn rotation chosen for the current start, the ADF or the manual value from
     * MachineParams; getPageRotation derives every page's rotation from it.
     */
    protected int usedRotation;
    protected MyServiceListener serviceListener;
    protected RicohSMTP smtp;
    protected Scan.ScanSettings scanSettings;

    /**
     * Created once per AltScan, so in continuous mode the pages of all passes collect in the same
     * holder until it attaches or deletes them.
     */
    protected ScanHolder holder;
    /**
     * Set by makeScan before the first start; every job listener callback goes through it, so scan
     * events before makeScan would fail.
     */
    protected LifeCycle lifeCycle;
    protected final ScanProfile activeProfile;

    /**
     * The order matters: scanSettings must exist before createHolder switches on its format, and
     * attrSet must exist before createMachineParams adds the media size to it. The first lookup
     * passes no flavor or attributes; the last one, after the media size has been added, replaces
     * it with a service for the chosen flavor.
     */
    public AltScan() throws ScanAttributeException {
        Logger.debug("Creating new ");
        session = SessionManager.getInstance().getGui();
        if (session == null) { Logger.error("Error starting scan, no session."); }
        Logger.debug("Getting Active scan profile");
        activeProfile = SessionManager.getInstance().getGui().getActiveScanProfile();
        Logger.debug(activeProfile.getLogHdr());
        //Initialize Scan Service and job
        service = ScanServiceLookup.lookupScanService(null, null);
        //get and apply user options
        scanSettings = getScanAttributes();
        attrSet = scanSettings.apply();

        holder = createHolder();
        if (holder == null) {
            throw new MyqException("Error in creating scan, no scanholder could be created");
        }
        machineParams = createMachineParams();
        service = ScanServiceLookup.lookupScanService(scanSettings.getFlavor(), attrSet);   //now create specific flavor
    }

    /**
     * Builds the settings from the active profile's scan parameters; the constructor calls apply
     * on the result to get the request attribute set.
     */
    protected Scan.ScanSettings getScanAttributes() throws ScanAttributeException {
        ScanParams scanParams = activeProfile.getScanParams();

        return new Scan.ScanSettings(scanParams);
    }

    /**
     * Adds the model's media size to the request attributes only when the model entry selects one;
     * otherwise attrSet keeps whatever the settings applied.
     */
    protected MachineParams createMachineParams() throws ScanAttributeException {
        MachineParams params = new MachineParams();
        if (params.sms != null)
            attrSet.add(params.sms);
        return params;
    }

    /**
     * Resets the sending-mail flag first, since onNoMoreEvents keeps the scan-in-progress flag set
     * while that flag is true. Any exception here, including one from the first continuous pass,
     * requests logout and resets the window.
     */
    public void makeScan() {
        SystemManager.getInstance().setSendingMail(false);
        try {
            // continuous scanning is not used for the HC PDF format
            if (scanSettings.continuous && scanSettings.format != 105) {
                // The continuous window owns its own ContinuousLifeCycle; taking that instance
                // keeps the window and the job listener sharing one pass counter and one
                // impression total.
                ContinuousScanWindow continuousScanWindow = new ContinuousScanWindow(WindowManager.getInstance().getRootFrame());
                WindowManager.getInstance().setToWindow(continuousScanWindow);
                lifeCycle = continuousScanWindow.lifeCycle;
            } else {
                lifeCycle = new LifeCycle();
            }
            // For continuous scans this starts the first pass right away; later passes start from
            // the window's Next button.
            lifeCycle.start();
        } catch (Exception ex) {
            Logger.error("Error Scanning", ex);
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
            WindowManager.getInstance().resetCurrentWindow();
        }
    }

    /**
     * Starts an ADF job after checking the scanner's current state through StartConditions. A true
     * canStart scans right away; otherwise a manual start request cancels this job and runs
     * makeManual, and any other refusal throws ScanStartException carrying the message
     * StartConditions picked. A false result from sjob.scan becomes ScanException.
     */
    private void makeADF() throws ScanException, ScanStartException {
        Logger.debug("Trying ADF");
        scanMode = ScanSourceMode.ADF_MODE.getValue();
        attrSet.add(ScanSourceMode.ADF_MODE);
        // The listener is removed from the service about to be replaced, so only the new service
        // updates atts.
        if (serviceListener != null) service.removeScanServiceAttributeListener(serviceListener);
        service = ScanServiceLookup.lookupScanService(scanSettings.getFlavor(), attrSet);
        sjob = service.createScanJob();
        sjob.addScanJobListener(new MyScanJobListener());
        serviceListener = new MyServiceListener();
        service.addScanServiceAttributeListener(serviceListener);
        boolean canStart = true;
        boolean startManual = false;
        // Reads the service's attributes once at this moment; the check is a snapshot and does not
        // follow later state changes.
        Attribute[] sAtts = sjob.getScanService().getAttributes().toArray();
        int size = sAtts.length;

        String errorMsg;

        errorMsg = Language.MSG_JS_SEND_FAILED + Language.MSG_JS_SCAN_ERROR;

        // Starts valid with no manual request and the generic send-failed plus scan-error message,
        // which invoke may overwrite.
        final StartConditions startConditions = new StartConditions(canStart, startManual, sAtts, size, errorMsg);
        startConditions.invoke();
        canStart = startConditions.isValid();
        startManual = startConditions.isManualStart();
        errorMsg = startConditions.getErrorMsg();

        if (canStart) { //run while scanner poses no errors
            Logger.info("Starting ADF with PDF rotation: " + machineParams.adfRotation);
            usedRotation = machineParams.adfRotation;
            if (!sjob.scan(doc, attrSet)) { throw new ScanException(); }
        } else {    //check possible states and react accordingly.
            // manualStart wins over any error flag: with a cover-open error but no original set,
            // the code still goes to manual mode and the cover message is never shown.
            if (!startManual) {
                Logger.info("Cannot start Scan, displaying error");
                throw new ScanStartException(errorMsg);
            } else {
                Logger.debug("Starting Manual");
                // The ADF job is stopped and cancelled before makeManual replaces sjob, so only
                // one job remains active.
                sjob.stopScanJob();
                sjob.cancelScanJob();
                makeManual();
            }
        }
        // Reached after an ADF start or a manual start that returned normally; every exception
        // path above skips it.
        ScanManager.getInstance().setScanInProgress(true);
    }

    /**
     * Same setup as makeADF but in manual mode with the manual rotation, and without a state
     * check; a false result from sjob.scan becomes ScanException.
     */
    private void makeManual() throws ScanException {
        Logger.debug("Trying Manual");
        scanMode = ScanSourceMode.MANUAL_MODE.getValue();
        attrSet.add(ScanSourceMode.MANUAL_MODE);
        if (serviceListener != null) service.removeScanServiceAttributeListener(serviceListener);
        service = ScanServiceLookup.lookupScanService(scanSettings.getFlavor(), attrSet);
        sjob = service.createScanJob();
        sjob.addScanJobListener(new MyScanJobListener());
        serviceListener = new MyServiceListener();
        service.addScanServiceAttributeListener(serviceListener);

        Logger.info("Starting Manual Scan with PDF rotation: " + machineParams.manualRotation);
        usedRotation = machineParams.manualRotation;
        if (!sjob.scan(doc, attrSet)) { throw new ScanException(); }
    }

    public void makeDoc() throws ScanException {
        Date d = new Date();
        // keep only alphanumeric characters in the file name
        scanName = session.getLogin() + "_" + d.getTime();
        // Every character outside A to Z, a to z and 0 to 9 is removed, the underscore too; login
        // "user.1" at time 12345 gives "user1_12345" and then "user112345". Continuous passes call
        // this again, so scanName changes on each pass and holders name output files after the
        // latest one.
        scanName = Pattern.compile("[^A-Za-z0-9]").matcher(scanName).replaceAll("");
        String dest = XletContextManager.getInstance().getHomeDir() + "/";
        OutputFiles file = new OutputFiles(dest, scanName);
        Logger.debug("Destination file: " + dest + scanName);
        doc = new SimpleScanDoc(file, scanSettings.getFlavor(), null);
    }

    /**
     * Format 103 gives TIFF, 102 gives JPEG, 105 gives HcPDFHolder, and any other value falls to
     * PdfHolder, so the result is never null.
     */
    ScanHolder createHolder() {
        ScanHolder holder = null;
        switch (scanSettings.format) {
            case 103: holder = new TiffHolder(); break;
            case 102: holder = new JpegHolder(); break;
            case 105: holder = new HcPDFHolder(); break;
            default: holder = new PdfHolder();
        }
        return holder;
    }

    /**
     * Runs the mail work on a separate thread so the job listener that triggers it is not held up
     * by SMTP traffic.
     */
    public void sendMail() {
        new MailSender().start();
    }

    public class MyServiceListener implements ScanServiceAttributeListener {
        MyServiceListener() {
        }

        public void attributeUpdate(ScanServiceAttributeEvent ssae) {
            ScanServiceAttributeSet ssas = ssae.getAttributes();

            // Keeps the whole array from the event; scanJobRequiresAttention reads whatever array
            // the last update stored.
            atts = ssas.toArray();
        }

    }

    /**
     * Blocks the scanner during the send and always unblocks it and refreshes the UI in finally,
     * even when the send or delete fails.
     */
    protected class MailSender extends Thread {
        public void run() {
            try {
                MfpState.getInstance().blockScanner();

                RicohProperties props = (RicohProperties) PropManager.getInstance().getStoredProperties();
                // Server name and port come from the stored terminal properties read on each send.
                smtp = new RicohSMTP(props.serverName, props.smtpPort, "", "");

                try {
                    Logger.info("Sending Mail");
                    smtp.to("profile@mail.example");
                    smtp.from("scanner@mail.example");
                    holder.attach(smtp);
                    smtp.send();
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
                    GuiManager.getInstance().showMessage(new Language.Msg("Scan corrupted Please try Again", 3));
                }
                // Runs after both success and failure, so the scanned and built files are removed
                // whether or not the mail went out.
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
     * Folds the scanner state attributes into three results: whether the ADF job may start,
     * whether to fall back to manual, and which message to show if neither.
     */
    protected class StartConditions {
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
         * Visits each attribute in array order; later ScannerStateReasons attributes can overwrite
         * earlier results, since each one sets the flags again.
         */
        public StartConditions invoke() {
            for (int i = 0; i < size; i++) {
                parseAttrSet(sAtts[i]);
            }
            return this;
        }

        /**
         * The first chain picks at most one reason, errors first, then warnings. ORIGINAL_LEFT
         * sets valid back to true. The second check always runs: LIFT_UP blocks the start, and
         * otherwise a missing ORIGINAL_SET report asks for a manual start, which overrides a true
         * valid from the first chain.
         */
        private void parseAttrSet(Attribute sAtt) {
            if (sAtt.getCategory().equals(ScannerStateReasons.class)) {
                Set errorSet = ((ScannerStateReasons) sAtt).scannerStateReasonSet(Severity.ERROR);
                Set warningSet = ((ScannerStateReasons) sAtt).scannerStateReasonSet(Severity.WARNING);
                Set reportSet = ((ScannerStateReasons) sAtt).scannerStateReasonSet(Severity.REPORT);
                // Only COVER_OPEN and ORG_SIZE_UNKNOWN replace the message; the other refusals
                // keep the generic one passed to the constructor.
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
                    // no original in the ADF, fall back to manual scan
                    Logger.debug("ADF STATE LISTENER : !(REPORT)ScannerStateReason.ORIGINAL_SET");
                    manualStart = true;
                    valid = false;
                }
            }
        }
    }

    /**
     * Attaches each converted page file unchanged, one attachment per page, in conversion order.
     */
    protected class JpegHolder extends ScanHolder {
        protected JpegHolder() {
            super();
        }

        public void attach(RicohSMTP smtp) throws IOException {
            for (int i = 0; i < pages.size(); i++) {
                Page page = (AltScan.Page) pages.get(i);
                smtp.attach(page.path);
            }
        }

        /**
         * Each delete failure is logged, and the loop goes on with the remaining pages.
         */
        public void deleteFiles() {
            for (int i = 0; i < pages.size(); i++) {
                AltScan.Page page = (AltScan.Page) pages.get(i);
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
     * Works on one file named scanName followed by 0001.pdf in the xlet directory rather than on
     * the collected page list; scanName "abc" gives abc0001.pdf.
     */
    protected class HcPDFHolder extends ScanHolder {
        protected HcPDFHolder() {
            super();
        }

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
     * Multipage settings produce a single TIFF built from all pages; otherwise the page files are
     * attached as they are.
     */
    protected class TiffHolder extends ScanHolder {
        List createdTiffs = new ArrayList();

        protected TiffHolder() {
            super();
        }

        public void attach(RicohSMTP smtp) throws IOException {
            if (scanSettings.multipage) {
                File file = build();
                smtp.attach(file.getAbsolutePath());
            } else {
                for (int i = 0; i < pages.size(); i++) {
                    Page page = (AltScan.Page) pages.get(i);
                    Logger.info("Adding " + page + " to smtp.");
                    smtp.attach(page.path);
                }
            }
        }

        /**
         * All pages go in with rotation 0, unlike PdfHolder, which applies each page's recorded
         * rotation.
         */
        public File build() throws IOException {
            // vytvorim tiff
            MultipageTiff tiff = new MultipageTiff();

            for (int i = 0; i < pages.size(); i++) {
                Logger.info("Adding Page to tiff with no rotation: ");
                Page page = (Page) pages.get(i);
                // A page with a bad format is logged and left out of the TIFF; an IOException
                // propagates to the caller.
                addPageToTiff(tiff, page.path, 0);
            }

            Logger.info("Writing TIFF to stream");
            String tiffName = scanName + ".tiff";
            // The file is written as scanName plus .tiff, and the File returned is looked up by
            // that name even when the write failed.
            buildTiff(tiff, tiffName);
            return XletContextManager.getInstance().getFile(tiffName);

        }

        /**
         * Removes the page files first and then every TIFF that buildTiff finished writing.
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
            for (Iterator iterator = createdTiffs.iterator(); iterator.hasNext();) {
                String tiff = (String) iterator.next();
                try {
                    Logger.debug("Deleting " + tiff);
                    HddStorage.getInstance().delete(tiff);
                } catch (IOException e) {
                    Logger.error("Error deleting file", e);
                }
            }
        }

        private void addPageToTiff(MultipageTiff tiff, String page, int rotation) throws IOException {
            try {
                tiff.addPage(page, rotation);
            } catch (FormatException e) {
                Logger.error("Error Adding page to tiff", e);
            }
        }

        /**
         * Write failures are logged and not passed on. The name goes into createdTiffs only after
         * a complete write, and the stream is closed in finally even if the write throws.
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
     * Builds PDF attachments with each page's recorded rotation, as one file for multipage
     * settings or one file per page otherwise.
     */
    protected class PdfHolder extends ScanHolder {
        List createdPdfs = new ArrayList();

        protected PdfHolder() {
            super();
        }

        public void attach(RicohSMTP smtp) throws IOException {
            if (scanSettings.multipage) {
                MultipagePdf pdf = new MultipagePdf();

                for (int i = 0; i < pages.size(); i++) {
                    Page page = (AltScan.Page) pages.get(i);
                    Logger.info("Adding Page to pdf with rotation: " + page.rotation);
                    addPageToPdf(pdf, page.path, page.rotation);
                }
                String pdfName = scanName + ".pdf";
                buildPdf(pdf, pdfName);
                smtp.attach(XletContextManager.getInstance().getFile(pdfName).getAbsolutePath());
            } else { //neni multipage, musime vsat vsechny stranky priradit k vice prilohovam
                // Each page gets its own one-page PDF named scanName plus the page index; scanName
                // "abc" with two pages gives abc0.pdf and abc1.pdf.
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
         * Removes the page files first and then every PDF that buildPdf finished writing.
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
            for (Iterator iterator = createdPdfs.iterator(); iterator.hasNext();) {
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
         * A page with a bad format is logged and skipped; an IOException propagates through attach
         * to MailSender, which shows the send-failed message.
         */
        private void addPageToPdf(MultipagePdf pdf, String page, int rotation) throws IOException {
            try {
                pdf.addPage(page, rotation);
            } catch (FormatException e) {
                Logger.error("Error Adding page to pdf", e);
            }
        }

        /**
         * Write failures are logged and not passed on. The name goes into createdPdfs only after a
         * complete write and close, so deleteFiles only removes files that were written.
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

    protected abstract class ScanHolder {
        /**
         * Page entries in the order scanJobPageConverted reported them; in continuous mode this
         * covers every pass since the holder was created.
         */
        List pages = new ArrayList();

        void addPage(Page page) {
            pages.add(page);
        }

        public abstract void attach(RicohSMTP smtp) throws IOException;

        public abstract void deleteFiles();
    }

    /**
     * One converted page file as reported by the scan job, with the quarter-turn rotation that
     * getPageRotation assigned when it arrived.
     */
    protected class Page {
        String path;
        int rotation;

        public Page(String path, int rotation) {
            this.path = path;
            this.rotation = rotation;
        }
    }

    /**
     * Receives job events for the current sjob and forwards the lifecycle ones to lifeCycle;
     * makeADF and makeManual attach a new instance to each job they create.
     */
    protected class MyScanJobListener extends ScanJobAdapter implements ScanToFileListener {

        public void scanJobNoMoreEvents(ScanJobEvent sje) {
            Logger.debug("Listener : scanJobNoMoreEvents");

            lifeCycle.onNoMoreEvents();
        }

        public void scanJobCanceled(ScanJobEvent e) {
            Logger.debug("Listener : scanJobCanceled");
            lifeCycle.onCanceled();
        }

        /**
         * Works on the latest atts from the service listener; InterruptedException from the pause
         * in parseAttrSet restores the thread's interrupt flag.
         */
        public void scanJobRequiresAttention(final ScanJobEvent e) {
            try {
                Logger.debug("Listener : scanJobRequiresAttention1");
                int size = atts.length;
                Logger.debug("scanJobRequiresAttention atts size : " + size);
                for (int i = 0; i < size; i++) {
                    parseAttrSet(atts[i]);
                }
                Logger.debug("Listener : scanJobRequiresAttention2");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                Logger.error("", ex);
            }
        }

        /**
         * Checks reasons in a fixed order and acts on the first one found. Most cancel the job,
         * some after showing a message. ORIGINAL_LEFT ends the job only in manual mode. LIFT_UP
         * shows a popup whose OK cancels the job, then pauses this listener thread for 2000 ms.
         */
        private void parseAttrSet(final Attribute att) throws InterruptedException {
            Class category = att.getCategory();
            if (category.equals(ScannerStateReasons.class)) {
                Set errorSet = ((ScannerStateReasons) att).scannerStateReasonSet(Severity.ERROR);
                Set warningSet = ((ScannerStateReasons) att).scannerStateReasonSet(Severity.WARNING);
                Set reportSet = ((ScannerStateReasons) att).scannerStateReasonSet(Severity.REPORT);
                if (errorSet.contains(ScannerStateReason.DOWN)) {
                    Logger.debug("MyServiceListener : (ERROR)ScannerStateReason.DOWN");
                    sjob.cancelScanJob();
                } else if (errorSet.contains(ScannerStateReason.OTHER)) {
                    Logger.debug("MyServiceListener : (ERROR)ScannerStateReason.OTHER");
                    GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_ERR_HDD_FULL, 3));
                    sjob.cancelScanJob();
                } else if (errorSet.contains(ScannerStateReason.MEDIA_JAM)) {
                    Logger.debug("MyServiceListener : (ERROR)ScannerStateReason.MEDIA_JAM");
                    GuiManager.getInstance().showMessage(new Language.Msg(Language.MSG_MEDIA_JAM, 3));
                    sjob.cancelScanJob();
                } else if (errorSet.contains(ScannerStateReason.COVER_OPEN)) {
                    Logger.debug("MyServiceListener : (ERROR)ScannerStateReason.COVER_OPEN");
                    sjob.cancelScanJob();
                }
                else if (warningSet.contains(ScannerStateReason.CONNECTING_TO_DEVICE)) {
                    Logger.debug("MyServiceListener : (WARNING)ScannerStateReason.CONNECTING_TO_DEVICE");
                    sjob.cancelScanJob(); //if adf is not present
                } else if (warningSet.contains(ScannerStateReason.ORG_SIZE_UNKNOWN)) {
                    Logger.debug("MyServiceListener : (WARNING)ScannerStateReason.ORG_SIZE_UNKNOWN");
                    lifeCycle.showMsg(new Language.Msg(Language.MSG_JS_SCAN_ERROR, 3));
                    sjob.cancelScanJob();
                } else if (warningSet.contains(ScannerStateReason.ORIGINAL_LEFT)) {
                    Logger.debug("MyServiceListener : (WARNING)ScannerStateReason.ORIGINAL_LEFT"); //if adf was emptied
                    // In ADF mode an emptied feeder is left to the job; only a manual job is ended
                    // here.
                    if (scanMode == ScanSourceMode.MANUAL_MODE.getValue()) //force end scan on manual
                        sjob.endScanJob();
                } else if (warningSet.contains(ScannerStateReason.LIFT_UP)) {
                    Logger.debug("MyServiceListener : (WARNING)ScannerStateReason.LIFT_UP");
                    Button cancel = new Button(Language.BTN_CANCEL);
                    cancel.addActionListener(new TimeOutListener() {
                        public void action(ActionEvent e) {
                            AltScan.this.sjob.cancelScanJob();
                            ((Window)((Button) e.getSource()).getParent()).dispose();
                        }
                    });
                    Button continueBT = new Button("Continue");
                    continueBT.addActionListener(new TimeOutListener() {
                        public void action(ActionEvent e) {
                            AltScan.this.sjob.continueScanJob();
                            ((Window)((Button) e.getSource()).getParent()).dispose();
                        }
                    });
                    new WindowManager.Popup.Builder().setMsg(new Language.Msg(Language.MSG_NO_DOCUMENT, 3))
                            .setOkButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_OK) {
                                public void action() {
                                    sjob.cancelScanJob();
                                }
                            })
                            .build().show();
                    // Blocks the event thread for 2000 ms after showing the popup; an interrupt
                    // comes out as InterruptedException to scanJobRequiresAttention.
                    Thread.sleep(2000);
                } else if (reportSet.contains(ScannerStateReason.PAUSED)) {
                    Logger.debug("MyServiceListener : (REPORT)ScannerStateReason.PAUSED");
                    sjob.cancelScanJob();
                }
            }
        }

        public void scanJobScanEnd(ScanJobEvent e) {
            Logger.debug("Listener : scanJobScanEnd");
            lifeCycle.onEnd();
        }

        public void scanJobCompleted(ScanJobEvent e) {
            Logger.debug("Listener : scanJobCompleted");
            lifeCycle.onComplete();
        }

        public void scanJobFailed(final ScanJobEvent e) {
            Logger.debug("Listener : scanJobFailed");
            lifeCycle.onFail();
        }

        /**
         * Pages must arrive in scan order, since each call advances the lifecycle's page counter
         * that decides the duplex rotation.
         */
        public void scanJobPageConverted(final ScanToFileJobEvent e) {
            Logger.debug("Listener : scanJobPageConverted");

            int pageRotation = lifeCycle.getPageRotation();
            Logger.debug("Adding Page to ScanHolder: " + e.getFileName() + " page: " + e.getPage() + " rotation: " + pageRotation);
            holder.addPage(new Page(e.getFileName(), pageRotation));
        }
    }

    /**
     * Parses the semicolon-separated entry for the device model: field 0 is the ADF rotation,
     * field 1 the manual rotation, field 2 the media size choice and field 4, when present, the
     * duplex rotation flag.
     */
    protected static class MachineParams {
        protected boolean rotateDuplex;
        protected int adfRotation;
        protected int manualRotation;
        protected ScanMediaSize sms;
        protected final String[] props;

        public MachineParams() throws ScanAttributeException {
            SystemInfo si = new SystemInfo();
            // The model name is upper-cased before lookup, so property keys have to be upper case
            // to match.
            String name = si.getProperty("dsdk.machine.model.name");
            name = name.toUpperCase();

            Properties scanProps = ScanManager.getInstance().getScanProps();
            Logger.info("Checking in Machine: " + name + " in list: " + scanProps);
            Logger.info("Setting machine Scan Properties: " + scanProps.getProperty(name, "3;1;0;0,0"));
            // Without an entry the default "3;1;0;0,0" applies: ADF rotation 3 (270), manual
            // rotation 1 (90), no media size, and rotateDuplex false since field 4 is missing. An
            // entry with fewer than three fields or non-numeric fields makes the constructor
            // throw.
            props = Pattern.compile(";").split(scanProps.getProperty(name, "3;1;0;0,0"));

            getAdfRotation();
            getManualRotation();
            getSize();
            getDuplexRotation();
        }

        /**
         * Any non-zero field 4 turns on the 180-degree turn of every second duplex page; a missing
         * field counts as 0.
         */
        protected void getDuplexRotation() {
            int rotation = props.length > 4
                    ? Integer.parseInt(props[4])
                    : 0;
            Logger.info("Duplex Scan rotation is: " + rotation);
            rotateDuplex = rotation != 0;
        }

        /**
         * Values 1, 2 and 3 are stored as quarter turns of 90, 180 and 270 degrees; any other
         * value means no rotation.
         */
        protected void getAdfRotation() {
            Logger.info("ADF Scan rotation is: " + Integer.parseInt(props[0]));
            switch (Integer.parseInt(props[0])) {
                case 1: Logger.info("Setting Adf PDF Rotation: 90"); adfRotation = 1; break;
                case 2: Logger.info("Setting Adf PDF Rotation: 180"); adfRotation = 2; break;
                case 3: Logger.info("Setting Adf PDF Rotation: 270"); adfRotation = 3; break;
                default: Logger.info("Setting Adf PDF Rotation: 0"); adfRotation = 0;
            }
        }

        protected void getManualRotation() {
            Logger.info("Manual Scan rotation is: " + Integer.parseInt(props[1]));
            switch (Integer.parseInt(props[1])) {
                case 1: Logger.info("Setting Manual PDF Rotation: 90"); manualRotation = 1; break;
                case 2: Logger.info("Setting Manual PDF Rotation: 180"); manualRotation = 2; break;
                case 3: Logger.info("Setting Manual PDF Rotation: 270"); manualRotation = 3; break;
                default: Logger.info("Setting Manual PDF Rotation: 0"); manualRotation = 0;
            }
        }

        /**
         * Choice 1 selects A4 SEF and 2 selects A4 LEF; any other value leaves sms null, and
         * createMachineParams then adds nothing.
         */
        protected void getSize() throws ScanAttributeException {
            Logger.info("Scan media size is: " + Integer.parseInt(props[2]));
            switch (Integer.parseInt(props[2])) {
                case 1: Logger.info("Setting Media Size: A4SEF + duplex rotate"); sms = new ScanMediaSize(MediaSizeName.ISO_A4, "SEF"); break;
                case 2: Logger.info("Setting Media Size: A4LEF + no duplex rotate"); sms = new ScanMediaSize(MediaSizeName.ISO_A4, "LEF"); break;
                default: Logger.info("Setting Media Size: Other + no duplex rotate");
            }
        }
    }

    /**
     * Carries the message picked by StartConditions when the ADF job may not start and no manual
     * fallback applies.
     */
    protected class ScanStartException extends Exception {
        public ScanStartException(String message) {
            super(message);
        }
    }

    /**
     * Screen for continuous scanning: Next starts another pass, Finish mails everything collected,
     * and the labels show the status and the total page count.
     */
    protected class ContinuousScanWindow extends NewMyQWindow {
        private final LifeCycle lifeCycle;
        private CenteredJPEGButton continueButton;
        private CenteredJPEGButton endButton;
        private int impressions = 0;
        private Label status;
        private Label count;
        private final Object labelLock = new Object();
        /**
         * Cleared by dispose and set again by show; a pass that completes while it is false has
         * its files deleted.
         */
        private boolean valid = true;

        protected ContinuousScanWindow(Window owner) {
            super(owner);
            lifeCycle = new ContinuousLifeCycle();

        }

        /**
         * Deletes the collected files when the window closes before Finish has marked the
         * lifecycle complete.
         */
        public void dispose() {
            Logger.debug("Disposing continuous scan window");
            super.dispose();
            this.valid = false;
            if (!this.lifeCycle.isComplete()) {
                lifeCycle.deleteFiles();
            }
        }

        public void show() {
            super.show();
            valid = true;
        }

        /**
         * Replaces every newline with a full stop and a space, so "A\nB" becomes "A. B". The lock
         * keeps concurrent messages from different threads from interleaving text and colour
         * updates.
         */
        void setStatusMsg(String text, final AttributeColor color) {
            synchronized (labelLock) {
                // show the message on a single line
                String s = Pattern.compile("\\n").matcher(text).replaceAll(". ");
                status.setText(s);
                status.repaint();
                status.setAttributeColor(color);
                status.repaint();
            }
        }

        public boolean createGUI() throws Exception {
            AttributeColor attributeColor = new QuickColor(Color.WHITE,
                    new Color(0x99, 0x99, 0x99),
                    Color.GRAY,
                    new Color(0x33, 0x33, 0x33));
            // The two buttons split the window width: each is half of it minus 4, and Finish
            // starts 2 px right of the middle.
            continueButton = new ContinuousButton("new_scan_continous_add", Language.LBL_NEXT, attributeColor);
            continueButton.setBounds(R.d.cs_button_continue_x, R.d.cs_button_y, R.d.WINDOW_WIDTH / 2 - 4, R.d.cs_button_h, R.d.cs_button_icon_w, R.d.cs_button_icon_w);
            // Each press runs one pass through ContinuousLifeCycle.start; errors are logged and
            // leave the window open.
            continueButton.addActionListener(new TimeOutListener() {
                public void action(ActionEvent e) {
                    try {
                        lifeCycle.start();
                    } catch (Exception e1) {
                        Logger.error("Error starting scan job", e1);
                    }
                }
            });
            add(continueButton);

            attributeColor = new QuickColor(Color.WHITE,
                    new Color(0x33, 0x99, 0x99),
                    Color.GRAY,
                    new Color(0x33, 0x33, 0x33));

            endButton = new ContinuousButton("new_scan_continous_send", Language.LBL_FINISH, attributeColor);
            endButton.setBounds(R.d.WINDOW_WIDTH / 2 + 2, R.d.cs_button_y, R.d.WINDOW_WIDTH / 2 - 4, R.d.cs_button_h, R.d.cs_button_icon_w, R.d.cs_button_icon_w);
            endButton.addActionListener(new TimeOutListener() {
                public void action(ActionEvent e) {
                    lifeCycle.end();
                }
            });
            add(endButton);

            status = new Label(Language.SL_PENDING_SCAN);
            status.setAttributeColor(R.c.whiteOnBlack);
            // The status label sits one F16 line plus 4 px above the window bottom, and the count
            // label one more F16 line plus 3 px above it.
            status.setBounds(R.d.cs_label_x, R.d.WINDOW_HEIGHT - R.d.F16_HEIGHT - 4, R.d.WINDOW_WIDTH - 2 * R.d.cs_label_x, R.d.F16_HEIGHT);
            status.setFont(R.f.cs_status);
            add(status);

            count = new Label(Language.LBL_QUOTA_TOTAL_PAGES + ": " + 0);
            count.setBounds(R.d.cs_label_x, R.d.WINDOW_HEIGHT - R.d.F16_HEIGHT - 4 - R.d.F16_HEIGHT - 3, R.d.WINDOW_WIDTH - 2 * R.d.cs_label_x, R.d.F16_HEIGHT);
            count.setFont(R.f.cs_status);
            count.setAttributeColor(R.c.whiteOnBlack);
            add(count);

            ///////////////////////////////////////////////////////////////////////////////////////////////////////////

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

            ///////////////////////////////////////////////////////////////////////////////////////////////////////////

            return true;
        }

        /**
         * Leaving cancels any running job and returns to job selection; a failure there requests
         * logout instead.
         */
        protected void onExit() {
            super.onExit();
            try {
                if (sjob != null) { sjob.cancelScanJob(); }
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
         * Button with a text label drawn over the lower part of the icon; the label is a separate
         * component that follows the button's bounds, attribute type and add/remove calls.
         */
        class ContinuousButton extends CenteredJPEGButton {
            private final Label label;
            boolean initialized = false;

            public ContinuousButton(String icon, String l, AttributeColor color) {
                super(icon, color);
                label = new Label(l);
                label.setFont(Font.F16);

                label.setAttributeColor(color);
                initialized = true;
            }

            public void setAttributeType(AttributeType attributeType) {
                super.setAttributeType(attributeType);
                // the label does not exist yet while the super constructor runs
                if (initialized) {
                    label.setAttributeType(attributeType);
                }
            }

            public void repaint() {
                super.repaint();
                label.repaint();
            }

            public void setBounds(int x, int y, int w, int h, int iconW, int iconH) {
                super.setBounds(x, y, w, h, iconW, iconH);//set JPEGbutton bounds
                // The label is inset 5 px on each side, and its bottom sits 5 px above the
                // button's bottom edge.
                label.setBounds(x + 5, y + (h - 5 - R.d.F16_HEIGHT), w - 10, R.d.F16_HEIGHT);
            }

            /**
             * The label has to be added to the window next to the button, otherwise it is never
             * drawn.
             */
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
         * Lifecycle for repeated passes: each pass adds its impressions to a running total, and
         * only end sends the mail and updates the counters.
         */
        private class ContinuousLifeCycle extends LifeCycle {
            boolean complete = false;

            private ContinuousLifeCycle() {
                super();
            }

            boolean isComplete() { return this.complete; }

            /**
             * Replaces the base onFail, so a failed pass here neither cancels the job nor clears
             * the scan-in-progress flag.
             */
            void onFail() {
            }

            /**
             * A pass finishing after the window closed is discarded together with all files
             * collected so far.
             */
            void onComplete() {
                if (!valid) {
                    Logger.debug("Continuous scan is no longer valid, discarding");
                    deleteFiles();
                    return;
                }

                ScanJobImpressionsCompleted impressionsCompleted = (ScanJobImpressionsCompleted) sjob.getAttributes().get(ScanJobImpressionsCompleted.class);
                Logger.debug("Job Impressions: " + impressionsCompleted);

                ScanJobMediaSheetsCompleted sheets = (ScanJobMediaSheetsCompleted) sjob.getAttributes().get(ScanJobMediaSheetsCompleted.class);
                Logger.debug("Job Media Sheets: " + sheets);

                // A missing impressions attribute counts as zero; passes of 3 and then 2 pages
                // give a total of 5 shown on the count label.
                impressions += (impressionsCompleted == null) ? 0 : impressionsCompleted.getValue();
                count.setText(Language.LBL_QUOTA_TOTAL_PAGES + ": " + impressions);
                count.repaint();

                GuiManager.getInstance().resetIdleTimer();

                setStatusMsg(Language.LBL_FINISHED, R.c.whiteLabelColor);
            }

            /**
             * Resets the page counter so duplex rotation parity starts over with each pass, then
             * runs the base cleanup.
             */
            public void onNoMoreEvents() {
                enableButtons();
                page = 0;
                super.onNoMoreEvents();
            }

            /**
             * Buttons are disabled before anything else so no second pass can start while this one
             * runs. A refused ADF start shows its message on the status label and re-enables the
             * buttons; a ScanException also returns to job selection.
             */
            void start() throws Exception {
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

            void end() {
                // Set first because dispose deletes files only while complete is false, so the
                // pages stay for the mail thread that send starts.
                complete = true;
                // With no impressions nothing is mailed and no counters change; the window still
                // returns to job selection.
                if (impressions > 0) {
                    send();
                    updateCounters(impressions);
                }
                try {
                    ServerApi.getInstance().setJobSelectionState();
                } catch (Exception ex) {
                    Logger.error("Error setting JobSelection State", ex);
                }
                WindowManager.getInstance().resetCurrentWindow();
            }

            public void showMsg(Language.Msg msg) {

                synchronized (labelLock) {
                    setStatusMsg(msg.text, (msg.level == 3) ? R.c.redOnBlackColor : R.c.whiteOnBlack);
                }
            }

            /**
             * Finish is enabled only once at least one page has been counted; releasing the
             * locking listener lets the buttons take input again.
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
             * Grays both buttons and shows the pending message for the pass about to start.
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

    /**
     * Single-pass lifecycle: one start, then counters and mail once the job completes. The
     * continuous subclass overrides the steps that differ.
     */
    protected class LifeCycle {
        /**
         * Counts converted pages for getPageRotation; only the continuous subclass resets it
         * between passes.
         */
        int page = 0;

        boolean isComplete() { return true; }

        /**
         * ScanException shows the send-failed message, and ScanStartException shows its own
         * message and returns. Either way the scan-in-progress flag is cleared, and the finally
         * block returns to job selection even on that return. Anything else goes to Terminal.fail.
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
                    return;
                } finally {
                    ServerApi.getInstance().setJobSelectionState();
                }
            } catch (Exception e) {
                Terminal.getInstance().fail("Error while executing scan", e);
            }
        }

        /**
         * Sends on a new MailSender thread, so the caller does not wait for the mail to finish.
         */
        void send() { sendMail(); }

        void end() {}

        /**
         * Without an impressions attribute the job counts as empty: the flag is cleared and no
         * mail is sent. Otherwise counters are updated before the mail thread starts.
         */
        void onComplete() {
            ScanJobImpressionsCompleted impressions = (ScanJobImpressionsCompleted) sjob.getAttributes().get(ScanJobImpressionsCompleted.class);
            Logger.debug("Job Impressions: " + impressions);
            if (impressions == null) {
                ScanManager.getInstance().setScanInProgress(false);
                return;
            }

            ScanJobMediaSheetsCompleted sheets = (ScanJobMediaSheetsCompleted) sjob.getAttributes().get(ScanJobMediaSheetsCompleted.class);
            Logger.debug("Job Media Sheets: " + sheets);

            updateCounters(impressions.getValue());
            send();
            GuiManager.getInstance().resetIdleTimer();
        }

        void onFail() {
            sjob.cancelScanJob();
            ScanManager.getInstance().setScanInProgress(false);
        }

        /**
         * Adds the page count to the global scan counter, then lets the session update its own
         * counters.
         */
        void updateCounters(int value) {
            CounterManager.getInstance().getGlobal().scan += value;
            session.updateCounters();
        }

        /**
         * Skips the wait while a continuous scan is unfinished. Otherwise it waits under the
         * application lock up to 2000 ms for the GUI to leave PENDING, and if it does not, puts
         * the window back to the current state.
         */
        void onEnd() {
            try {
                if (!isComplete())
                    return;
                synchronized (Terminal.appLock) {
                    Logger.info("Scan Wait for State change from pending");
                    boolean stateChanged = GuiState.waitChanged(GuiState.PENDING, 2000);
                    if (!stateChanged) { WindowManager.getInstance().setWindowToCurrentState(); }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                Logger.error("Error ending scan", ex);
                SystemManager.getInstance().logout();
                WindowManager.getInstance().resetCurrentWindow();
            }
        }

        public void onNoMoreEvents() {
            // While mail is being sent the in-progress flag stays set here, so a new scan cannot
            // start before the send has finished.
            if ((!SystemManager.getInstance().isSendingMail())) {
                ScanManager.getInstance().setScanInProgress(false);
            }
            WindowManager.getInstance().updateUI();
            // Drops the finished job so later code such as onExit sees no job to cancel.
            sjob = null;
            if (serviceListener != null) service.removeScanServiceAttributeListener(serviceListener);
        }

        public void showMsg(Language.Msg msg) {
            GuiManager.getInstance().showMessage(msg);
        }

        public void onCanceled() {
            ScanManager.getInstance().setScanInProgress(false);
        }

        public void deleteFiles() {
            holder.deleteFiles();
        }

        /**
         * The post-increment makes the first page of each pass even and the second odd. With
         * rotateDuplex on, a duplex scan and usedRotation 3, page 0 gets 3 and page 1 gets (3 + 2)
         * % 4 = 1; without duplex, every page gets 3.
         */
        public int getPageRotation() {
            // every second page of a duplex scan is turned by 180 degrees
            boolean duplexPage = (page++ % 2 == 1);
            return (scanSettings.isDuplex() && duplexPage && machineParams.rotateDuplex)
                    ? (usedRotation + 2) % 4
                    : usedRotation;
        }
    }
}
