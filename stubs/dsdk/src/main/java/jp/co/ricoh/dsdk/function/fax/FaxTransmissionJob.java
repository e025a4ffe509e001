// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.co.ricoh.dsdk.function.fax.event.TransmissionJobListener;

/** A fax job; the stand-in has no fax unit yet, so send fails. */
public class FaxTransmissionJob {
    final FaxTransmission transmission;
    final List listeners = new CopyOnWriteArrayList();

    public FaxTransmissionJob(FaxTransmission transmission) {
        this.transmission = transmission;
    }

    public void addTransmissionJobListener(TransmissionJobListener listener) {
        listeners.add(listener);
    }

    public void send(SimpleFaxDoc doc) throws FaxException {
        throw new FaxException("no fax unit in the device stand-in");
    }
}
