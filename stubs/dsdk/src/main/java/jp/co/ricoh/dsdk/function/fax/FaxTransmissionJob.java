// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import jp.co.ricoh.dsdk.function.fax.event.TransmissionEvent;
import jp.co.ricoh.dsdk.function.fax.event.TransmissionJobListener;
import jp.co.ricoh.dsdk.function.fax.event.TransmissionReportEvent;
import jp.co.ricoh.dsdk.stub.Launcher;

/**
 * A fax job. send() stores the document once per line in the outbox folder dsdk.fax.outbox, as
 * <time>-<n>-<number>.tif, then reports on its own thread: per line wait (0), connect (4) and
 * post-processing (5), then the end with result 0.
 */
public class FaxTransmissionJob {
    private static final AtomicInteger sent = new AtomicInteger();
    final FaxTransmission transmission;
    final List listeners = new CopyOnWriteArrayList();

    public FaxTransmissionJob(FaxTransmission transmission) {
        this.transmission = transmission;
    }

    public void addTransmissionJobListener(TransmissionJobListener listener) {
        listeners.add(listener);
    }

    public void send(SimpleFaxDoc doc) throws FaxException {
        File outbox = Launcher.file("dsdk.fax.outbox", "fax-outbox");
        try {
            File tiff = new File(doc.url.toURI());
            outbox.mkdirs();
            for (Object line : transmission.lines) {
                String number = ((LineG3) line).number.replaceAll("[^0-9A-Za-z+*#]", "_");
                Files.copy(tiff.toPath(), new File(outbox, System.currentTimeMillis() + "-" + sent.incrementAndGet() + "-" + number + ".tif").toPath());
            }
        } catch (IOException | IllegalArgumentException | java.net.URISyntaxException e) {
            throw new FaxException("cannot store the fax: " + e);
        }
        int lines = transmission.getLineCount();
        new Thread(() -> {
            for (int i = 0; i < lines; i++) {
                for (int report : new int[] {0, 4, 5}) {
                    TransmissionReportEvent event = new TransmissionReportEvent(lines, report, null);
                    listeners.forEach(l -> ((TransmissionJobListener) l).transmissionReport(event));
                }
            }
            TransmissionEvent end = new TransmissionEvent(lines, 0, 0);
            listeners.forEach(l -> ((TransmissionJobListener) l).transmissionEnd(end));
        }, "dsdk-fax").start();
    }
}
