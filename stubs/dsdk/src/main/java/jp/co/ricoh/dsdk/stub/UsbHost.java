// Stand-in for the printer's USB host (the javax.usb services the device's runtime provides).
package jp.co.ricoh.dsdk.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;

/** The device's USB services, named in javax.usb.properties; no device is attached. */
public class UsbHost implements UsbServices {
    final List<UsbServicesListener> listeners = new CopyOnWriteArrayList<>();

    public UsbHub getRootUsbHub() throws UsbException {
        throw new UsbException("No USB devices on this device.");
    }

    public void addUsbServicesListener(UsbServicesListener listener) {
        listeners.add(listener);
    }

    public void removeUsbServicesListener(UsbServicesListener listener) {
        listeners.remove(listener);
    }

    public String getApiVersion() {
        return "1.0.2";
    }

    public String getImpVersion() {
        return "1.0";
    }

    public String getImpDescription() {
        return "USB host of the device stand-in";
    }
}
