// Stand-in for the printer itself: what a person does at the machine, away from the panel.
package jp.co.ricoh.dsdk.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import javax.usb.UsbHostManager;
import jp.co.ricoh.dsdk.auth.CopyPermission;
import jp.co.ricoh.dsdk.auth.FaxPermission;
import jp.co.ricoh.dsdk.auth.ScanPermission;
import jp.co.ricoh.dsdk.auth.external.ColorModeName;
import jp.co.ricoh.dsdk.auth.external.DetectionCopyEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionFaxSendEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionPrinterEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionScannerEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionSystem;
import jp.co.ricoh.dsdk.auth.external.DuplexModeName;
import jp.co.ricoh.dsdk.auth.external.ExternalAuthManager;
import jp.co.ricoh.dsdk.function.scan.ScanService;
import jp.co.ricoh.dsdk.function.scan.ScanServiceLookup;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerState;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletSubStateEnum;

/**
 * The machine's events, one line each; each line gets one reply line "dsdk: ...":
 * card NUMBER, key CODE, copy|print N [color] [duplex] [A3|A4|SIZECODE] [user=NAME] (print),
 * scan N, fax N, originals [FILE...], sleep, wake, pause, start, pay CARD CREDIT [EMERGENCY] (a card put
 * in the payment terminal, amounts like 25.50), language TAG (the panel's language, e.g. cs).
 */
final class Machine {
    private final Frame root;
    private final Object xlet;

    Machine(Frame root, Object xlet) {
        this.root = root;
        this.xlet = xlet;
    }

    void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (!w[0].isEmpty() && !w[0].startsWith("#")) {
                String reply;
                try {
                    reply = act(w);
                } catch (Exception e) {
                    reply = "error: " + e;
                }
                System.out.println("dsdk: " + reply);
            }
        }
    }

    private String act(String[] w) throws Exception {
        switch (w[0]) {
            case "card":
                return ((UsbHost) UsbHostManager.getUsbServices()).swipe(w[1]) ? "card swiped"
                        : "no card swiped: no reader in use, or a character no key types";
            case "key":
                root.sendKey(Integer.parseInt(w[1]));
                return "key pressed";
            case "copy": case "print": case "scan": case "fax":
                return pages(w[0], Integer.parseInt(w[1]), Arrays.asList(w).subList(2, w.length));
            case "originals":
                return originals(w);
            case "sleep": case "wake":
                xlet.getClass().getMethod("sleep".equals(w[0]) ? "enterSubState" : "leaveSubState", XletSubStateEnum.class)
                        .invoke(xlet, XletSubStateEnum.PWD_ENERGY);
                return w[0] + " done";
            case "pay":
                return PaymentTerminal.insert(w[1], Math.round(Double.parseDouble(w[2]) * 100),
                        w.length > 3 ? Math.round(Double.parseDouble(w[3]) * 100) : 0);
            case "language":
                return PanelLanguage.set(w[1]);
            case "pause": case "start":
                xlet.getClass().getMethod(w[0] + "Xlet").invoke(xlet);
                return w[0] + " done";
            default:
                return "unknown line";
        }
    }

    /** A job of n pages: the panel's login must permit copy, scan or fax; a print asks the print module. */
    private String pages(String job, int n, List<String> options) {
        ColorModeName color = options.contains("color") ? ColorModeName.CHARGE_FULL_COLOR : ColorModeName.CHARGE_BLACK;
        DuplexModeName sides = options.contains("duplex") ? DuplexModeName.CHARGE_FACE_2 : null;
        int size = 5;
        String user = null;
        for (String option : options) {
            size = "A3".equalsIgnoreCase(option) ? 4 : "A4".equalsIgnoreCase(option) ? 5 : option.matches("\\d+") ? Integer.parseInt(option) : size;
            user = option.startsWith("user=") ? option.substring(5) : user;
        }
        boolean permitted;
        DetectionEvent page;
        if ("copy".equals(job)) {
            permitted = ExternalAuthManager.permits(color == ColorModeName.CHARGE_FULL_COLOR ? new CopyPermission() : new CopyPermission("MONOCHRO_COPY"));
            page = new DetectionCopyEvent(color, sides, size);
        } else if ("print".equals(job)) {
            permitted = ExternalAuthManager.permitsPrint(user);
            page = new DetectionPrinterEvent(color, sides, size);
        } else {
            permitted = ExternalAuthManager.permits("scan".equals(job) ? new ScanPermission() : new FaxPermission());
            page = "scan".equals(job) ? new DetectionScannerEvent() : new DetectionFaxSendEvent();
        }
        if (!permitted) {
            return job + " refused: not permitted";
        }
        ScanService scanner = ScanServiceLookup.lookupScanService(null, null);
        boolean scans = !"print".equals(job);
        // Nothing is scanned or printed here: for a copy, scan or fax the scanner's state is only
        // set to PROCESSING around the page count and set back to IDLE afterwards.
        if (scans) {
            scanner.change(ScannerState.PROCESSING, null);
        }
        int made = DetectionSystem.count(page, n);
        if (scans) {
            scanner.change(ScannerState.IDLE, null);
        }
        return job + " " + made + " of " + n + " pages";
    }

    /** Takes away the originals lying on the scanner and puts these in the feeder, in this order. */
    private String originals(String[] w) throws IOException {
        File folder = Launcher.file("dsdk.scan.originals", "originals");
        folder.mkdirs();
        for (File old : folder.listFiles(File::isFile)) {
            Files.delete(old.toPath());
        }
        // Originals are files here, not sheets of paper. Each one is copied under a four-digit
        // prefix of its position, so the first argument becomes 0001-NAME and the file names keep
        // the order in which they were given.
        for (int i = 1; i < w.length; i++) {
            Path original = Paths.get(w[i]);
            Files.copy(original, new File(folder, String.format("%04d-", i) + original.getFileName()).toPath());
        }
        ScanServiceLookup.lookupScanService(null, null).change(null, null);
        return (w.length - 1) + " originals in the feeder";
    }
}
