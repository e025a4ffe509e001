// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import jp.co.ricoh.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanJobImpressionsCompleted;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanJobMediaSheetsCompleted;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanResolution;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanSides;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanSourceMode;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerState;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScannerStateReason;
import jp.co.ricoh.dsdk.function.scan.event.ScanJobAdapter;
import jp.co.ricoh.dsdk.function.scan.event.ScanJobEvent;
import jp.co.ricoh.dsdk.function.scan.event.ScanToFileJobEvent;
import jp.co.ricoh.dsdk.function.scan.event.ScanToFileListener;

/**
 * A scan job. scan() starts it on its own thread when the scanner is idle: ADF mode scans every
 * original in the feeder; MANUAL mode scans the glass, then waits (STOPPED, warning
 * ORIGINAL_LEFT, scanJobRequiresAttention) until told to continue (one more page), end or cancel.
 * Then scanJobScanEnd, scanJobPageConverted per file written, the impressions and sheets, and
 * scanJobCompleted (or scanJobFailed, scanJobCanceled), always followed by scanJobNoMoreEvents.
 */
public class DocScanJob {
    private static final int GO = 0, CONTINUE = 1, END = 2, CANCEL = 3;
    final ScanService service;
    final List listeners = new CopyOnWriteArrayList();
    final ScanJobAttributeSet attributes = new ScanJobAttributeSet();
    private int order = GO;
    private boolean stopped;

    DocScanJob(ScanService service) {
        this.service = service;
    }

    public ScanService getScanService() {
        return service;
    }

    public ScanJobAttributeSet getAttributes() {
        return attributes;
    }

    public void addScanJobListener(ScanJobAdapter listener) {
        listeners.add(listener);
    }

    /** False when the scanner is busy. */
    public boolean scan(SimpleScanDoc doc, HashScanRequestAttributeSet request) {
        if (doc == null || !service.take()) {
            return false;
        }
        new Thread(() -> run(doc, request), "dsdk-scan").start();
        return true;
    }

    public synchronized void stopScanJob() {
        stopped = true;
    }

    public synchronized void cancelScanJob() {
        tell(CANCEL);
    }

    public synchronized void continueScanJob() {
        stopped = false;
        tell(CONTINUE);
    }

    public synchronized void endScanJob() {
        tell(END);
    }

    private void tell(int what) {
        order = order == CANCEL ? CANCEL : what;
        notifyAll();
    }

    /** Waits while stopped, or (ask) until told how to go on; returns the order. */
    private synchronized int next(boolean ask) throws InterruptedException {
        while (order == GO && (stopped || ask)) {
            wait();
        }
        int what = order;
        order = what == CANCEL ? CANCEL : GO;
        return what;
    }

    private void run(SimpleScanDoc doc, HashScanRequestAttributeSet request) {
        ScanResolution resolution = (ScanResolution) request.get(ScanResolution.class);
        int[] dpi = resolution == null ? new int[] {200, 200} : new int[] {resolution.getDpi(false), resolution.getDpi(true)};
        List<BufferedImage> pages = new ArrayList<>();
        try {
            service.change(ScannerState.PROCESSING, null);
            int what = GO;
            if (request.get(ScanSourceMode.class) == ScanSourceMode.MANUAL_MODE) {
                do {
                    pages.add(Scanner.page(null, request, dpi));
                    service.change(ScannerState.STOPPED, ScannerStateReason.ORIGINAL_LEFT);
                    fire(l -> l.scanJobRequiresAttention(new ScanJobEvent()));
                    what = next(true);
                    service.change(ScannerState.PROCESSING, null);
                } while (what == CONTINUE);
            } else {
                File[] originals = Scanner.originals();
                if (originals.length == 0) {
                    throw new IllegalStateException("no originals in the feeder");
                }
                for (int i = 0; i < originals.length && (what = next(false)) < END; i++) {
                    pages.add(Scanner.page(originals[i], request, dpi));
                }
            }
            service.change(ScannerState.IDLE, null);
            if (what == CANCEL) {
                fire(l -> l.scanJobCanceled(new ScanJobEvent()));
            } else {
                fire(l -> l.scanJobScanEnd(new ScanJobEvent()));
                List<String> files = Scanner.write(pages, doc, dpi);
                for (int i = 0; i < files.size(); i++) {
                    ScanToFileJobEvent converted = new ScanToFileJobEvent(files.get(i), i + 1);
                    fire(l -> {
                        if (l instanceof ScanToFileListener) {
                            ((ScanToFileListener) l).scanJobPageConverted(converted);
                        }
                    });
                }
                boolean duplex = request.get(ScanSides.class) != null && request.get(ScanSides.class) != ScanSides.ONE_SIDED;
                attributes.add(new ScanJobImpressionsCompleted(pages.size()));
                attributes.add(new ScanJobMediaSheetsCompleted(duplex ? (pages.size() + 1) / 2 : pages.size()));
                fire(l -> l.scanJobCompleted(new ScanJobEvent()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            service.change(ScannerState.IDLE, null);
            fire(l -> l.scanJobFailed(new ScanJobEvent()));
        }
        fire(l -> l.scanJobNoMoreEvents(new ScanJobEvent()));
    }

    private void fire(Consumer<ScanJobAdapter> call) {
        for (Object listener : listeners) {
            try {
                call.accept((ScanJobAdapter) listener);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
