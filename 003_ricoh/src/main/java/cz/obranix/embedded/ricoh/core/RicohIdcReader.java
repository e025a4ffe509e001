/*
 * Connects a USB card reader to the IdcReader base. plug creates the USB manager with an attach
 * and detach listener, and start and stop pass through to that manager. The listener sets the
 * connected, initialized and error flags and asks WindowManager to refresh the UI. plug must run
 * first, because start and stop use the manager it creates.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.ricoh.system.WindowManager;
import cz.obranix.embedded.ricoh.usb.card.IDCUsbManager;
import cz.obranix.embedded.ricoh.usb.card.reader.CardListener;

import javax.usb.UsbException;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

public class RicohIdcReader extends IdcReader {
    private IDCUsbManager usbManager;
    private boolean connected = false;
    private boolean initialized = false;
    private boolean error = false;

    public boolean isConnected() {
        return connected;
    }
    public boolean isInitialized() {
        return initialized;
    }
    /**
     * A reader with no device attached also counts as in error.
     */
    public boolean isError() {
        return !connected || error;
    }

    public void plug() {
        super.plug();
        usbManager = new IDCUsbManager(new IDCUsbServicesListener());
    }

    public void start() {
        super.start();
        usbManager.start();
    }

    public void stop() {
        super.stop();
        usbManager.stop();
    }

    public class IDCUsbServicesListener implements UsbServicesListener {

        public void usbDeviceAttached(UsbServicesEvent event) {
            Logger.info("Device attached: " + event.getUsbDevice() + ".");
            
            // The device is marked connected and initialized only when initDevice returns a card
            // listener and selectDevice accepts it; a UsbException sets the error flag instead.
            CardListener usbCardListener = usbManager.initDevice(event.getUsbDevice());
            if (null != usbCardListener) {
                try {
                    if (usbManager.selectDevice(event.getUsbDevice(), usbCardListener)) {
                        connected = true;
                        initialized = true;
                        WindowManager.getInstance().updateUI();
                    }
                } catch (UsbException e) {
                    Logger.error("Error selecting device.", e);
                    error = true;
                }
            }

        }

        public void usbDeviceDetached(UsbServicesEvent event) {
            Logger.info("Device detached: " + event.getUsbDevice() + ".");
            // Only a true result from deselectDevice marks the reader disconnected; initialized
            // keeps its value.
            if (usbManager.deselectDevice(event.getUsbDevice())) {
                connected = false;
                WindowManager.getInstance().updateUI();
            }
        }
    }

}
