/*
 * Finds a card-reader handler for an attached USB device and runs a thread that streams its input
 * to that handler. The constructor registers a USB services listener. initDevice descends through
 * hubs and turns a device's hex vendor and product id into a class name from a properties file.
 * selectDevice then claims interface 0, opens an interrupt IN pipe and starts a Reader that passes
 * 16-byte buffers to the CardListener. The static activeDevice and reader fields track the current
 * device across instances. Selecting another device interrupts the old reader, and deselectDevice
 * interrupts it too.
 */
package cz.obranix.embedded.ricoh.usb.card;

import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.ricoh.system.XletContextManager;
import cz.obranix.embedded.ricoh.usb.card.reader.CardListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.UsbUtil;

public class IDCUsbManager implements Module  {

    /**
     * Static, so all instances share one active device. Null means none is selected;
     * deselectDevice matches it by reference.
     */
    private static UsbDevice activeDevice;
    /**
     * Last Reader started by selectDevice. It is not cleared on deselect or on a failed select.
     */
    private static Reader reader;

    private final UsbServicesListener listener;
    private UsbServices usbServices; // get the javax.usb.services object

    LogWriter logWriter = new LogWriter() {
        public String formatMsg(String msg) {
            return msg;
        }
	};
	
	/**
	 * init runs at once, so the services listener is registered here. If the services lookup
	 * throws, the error is only logged and usbServices stays null.
	 */
	public IDCUsbManager(UsbServicesListener listener) {
		this.listener = listener;
		init();
	}
	
	private void init() {
		try {
			usbServices = UsbHostManager.getUsbServices();
			usbServices.addUsbServicesListener(listener);
		} catch (UsbException e) {
			Logger.error("Error getting services.", e);
		}
	};
	
	/**
	 * Holds null until some caller runs setInstance.
	 */
	private static IDCUsbManager instance;
	
	public static void setInstance(IDCUsbManager instance) {
		IDCUsbManager.instance = instance;
	}
	public static IDCUsbManager getInstance() {
		return instance;
	}
	
    /**
     * Module-typed overload. Anything other than an IDCUsbManager fails the cast with
     * ClassCastException.
     */
    public void setInstance(Module inst) {
        setInstance((IDCUsbManager) inst);
    };
	
	/*** ModuleFramework ***/
	public void plug() {		
	}
	/**
	 * These lifecycle methods, like plug above, have empty bodies, so lifecycle calls change no
	 * state here.
	 */
	public void unplug() {		
	}
	public void start() {
	}
	public void stop() {
	}
	public void suspend() {
	}
	public void resume() {
	}
	public void reconfigure(Properties last, Properties current) {
	}
	public void restart() {
	}

    /**
     * Replaces the active reader. Returns true once the new pipe is open and its thread started,
     * and false if no usable configuration or endpoint exists. A UsbException from claiming the
     * interface propagates with both static fields unchanged, but any old reader has already been
     * interrupted.
     */
    public boolean selectDevice(UsbDevice device, CardListener listener) throws UsbException {
        if (null != activeDevice) {
            Logger.info("New device connected, active device interrupting.");
            // Interrupting alone does not wake a thread blocked in syncSubmit. Aborting the
            // pending submissions ends that call, so the old loop can exit and release the lock.
            reader.interrupt();
            try {
                reader.pipe.abortAllSubmissions();
            } catch (RuntimeException e) {
                logWriter.error("Error aborting transfers.", e);
            }
        }

        Reader newReader = new Reader(device, listener, logWriter);
        newReader.setPriority(Thread.MAX_PRIORITY);

        // Only a successful init updates the static fields, so a device that fails init never
        // becomes active.
        if (newReader.init()) {
            reader = newReader;
            activeDevice = device;
            // The fields are set before the start call. Until the previous reader leaves
            // activeDeviceLock, the new thread waits there.
            reader.start();

            return true;
        } else {
            // The previous reader, if any, is already stopped, so after a failure no device is
            // active.
            activeDevice = null;
            logWriter.error("Error initializing device");

            return false;
        }
    }

    /**
     * Returns a new handler for the first device, searched depth-first, whose ids map to a
     * loadable class, or null otherwise. The key joins both ids in lowercase hex, e.g. vendor
     * 0x0ABC and product 0x0001 give "0abc0001".
     */
    public CardListener initDevice(UsbDevice device) {

        CardListener ret = null;

        String vid = UsbUtil.toHexString(device.getUsbDeviceDescriptor().idVendor());
        String pid = UsbUtil.toHexString(device.getUsbDeviceDescriptor().idProduct());
        logWriter.info("Device attached vid: " + vid + " pid: " + pid);

        // Hubs get no handler themselves. The first child yielding a non-null result ends the
        // search.
        if (device.isUsbHub()) {
            final List attachedUsbDevices = ((UsbHub) device).getAttachedUsbDevices();
            for (int i = 0; i < attachedUsbDevices.size(); i++) {
                final UsbDevice usbDevice = (UsbDevice) attachedUsbDevices.get(i);

                ret = initDevice(usbDevice);
                if (ret != null) {
                    return ret;
                }
            }
        } else {
            // The properties file is read again from the install directory for every non-hub
            // device.
            String modelPath =
                    XletContextManager.getInstance().getInstall() + "/" + "card.reader.properties";

            java.util.Properties props = new java.util.Properties();

            try {
                File f = new File(modelPath);

                InputStream is = new FileInputStream(f);
                try {
                    props.load(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                Logger.error("MyQ USB Test: Error Load Model Properties", e);
            }

            String readerClassName = props.getProperty(vid.toLowerCase() + pid.toLowerCase());
            Logger.info("MyQ USB Test: Found property: " + readerClassName);
            Object classObj = null;
            if (readerClassName != null) {
                try {
                    // Resolves the name through this class's own class loader. It loads and caches
                    // that Class in idcUsbManagerClass on first use.
                    Class aClass =
                            (idcUsbManagerClass != null
                                    ? idcUsbManagerClass
                                    : (idcUsbManagerClass =
                                            loadClassByName("cz.obranix.embedded.ricoh.usb.card.IDCUsbManager")))
                                    .getClassLoader()
                                    .loadClass(readerClassName);
                    // Needs an accessible no-argument constructor. A failed cast is caught below
                    // and leaves ret null.
                    classObj = aClass.newInstance();
                    ret = (CardListener) classObj;
                } catch (Exception e) {
                    Logger.error("Error selecting class for reader.", e);
                }
            }
        }
        return ret;
    }

    /**
     * Only the device object currently active is deselected. This only interrupts the reader, so a
     * thread blocked in syncSubmit stops after that submission completes.
     */
    public boolean deselectDevice(UsbDevice usbDevice) {
        if (activeDevice == usbDevice) {
            Logger.info("Deselecting active device.");
            if (reader != null) {
                reader.interrupt();
            }
            activeDevice = null;
            return true;
        } else {
            Logger.info("No device deselected");
            return false;
        }
    }

    /**
     * Held by Reader.run for its whole loop. A newly started Reader therefore blocks until the
     * previous one exits its loop.
     */
    private static final Object activeDeviceLock = new Object();

    /**
     * Inner class, so it sees the enclosing activeDeviceLock and WINDOWSIZE.
     */
    private class Reader extends Thread {
        /**
         * As signed bytes, -127 is 0x81 and -125 is 0x83: endpoint numbers 1 and 3 with the IN bit
         * set.
         */
        private static final byte PRIMARY_ENDPOINT_ADDR = (byte) -127;
        private static final byte SECONDARY_ENDPOINT_ADDR = (byte) -125;

        private final UsbDevice device;
        /**
         * Set and opened by init. It stays null if no endpoint matches.
         */
        private UsbPipe pipe;
        private UsbInterface iface;
        private CardListener listener;

        /**
         * The constructor overwrites this default with the manager's writer.
         */
        private LogWriter logWriter = new LogWriter() {
            public String formatMsg(String msg) {
                return msg;
            }
        };

        public Reader(UsbDevice device, CardListener listener, LogWriter logWriter) {
            this.device = device;
            this.listener = listener;
            this.logWriter = logWriter;
        }

        /**
         * Returns false when no configuration exists or no endpoint matches, in the latter case
         * after releasing the interface. It returns true with the pipe open.
         */
        public boolean init() throws UsbException {
            // work with the active configuration, fall back to configuration 0
            UsbConfiguration configuration = device.getActiveUsbConfiguration();

            Logger.info("Configuration: " + configuration);

            if (configuration == null) {
                final List usbConfigurations = device.getUsbConfigurations();
                Logger.info("configurations: " + usbConfigurations);

                Logger.info("configurations size: " + usbConfigurations.size());
                configuration = device.getUsbConfiguration((byte) 0);
                Logger.info("Configuration 0: " + configuration);
            }

            if (configuration == null) {
                return false;
            }

            // get the first interface of this config
            iface = configuration.getUsbInterface((byte) 0);

            // The policy returns true, so the claim is forced even if the interface is held
            // elsewhere.
            iface.claim(
                    new UsbInterfacePolicy() {
                        public boolean forceClaim(UsbInterface usbInterface) {
                            return true;
                        }
                    });

            final List usbEndpoints = iface.getUsbEndpoints();

            // The first matching endpoint whose pipe opens wins. An open failure is printed and
            // the search continues.
            for (int i = 0; i < usbEndpoints.size(); i++) {
                final UsbEndpoint usbEndpoint = (UsbEndpoint) usbEndpoints.get(i);
                System.out.println(usbEndpoint.getUsbEndpointDescriptor());

                // Is the found endpoint the right endpoint?
                // 1. It has to be an INTERRUPT endpoint (i.e. type == 3)
                // 2. It has to be an IN endpoint, DATA FROM device !!!
                // 3. It's endpoint Address is 0x81 or 0x83
                final int t = usbEndpoint.getType();
                System.out.println("Endpoint type: " + t + " is correct: " + (t == UsbConst.ENDPOINT_TYPE_INTERRUPT));
                System.out.println("Endpoint Direction: " + usbEndpoint.getDirection() + " is correct: " + (usbEndpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN));
                System.out.println("Endpoint Desc Address: " + usbEndpoint.getUsbEndpointDescriptor().bEndpointAddress() + " is correct: " + (usbEndpoint.getUsbEndpointDescriptor().bEndpointAddress() == PRIMARY_ENDPOINT_ADDR));
                System.out.println("Endpoint Desc Address: " + usbEndpoint.getUsbEndpointDescriptor().bEndpointAddress() + " is secondary correct: " + (usbEndpoint.getUsbEndpointDescriptor().bEndpointAddress() == SECONDARY_ENDPOINT_ADDR));
                // Needs an interrupt-type IN endpoint at 0x81 or 0x83. Any other endpoint is
                // skipped.
                if ((t == UsbConst.ENDPOINT_TYPE_INTERRUPT)
                        && (usbEndpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN)
                        && ((usbEndpoint.getUsbEndpointDescriptor().bEndpointAddress() == PRIMARY_ENDPOINT_ADDR) || (usbEndpoint.getUsbEndpointDescriptor().bEndpointAddress() == SECONDARY_ENDPOINT_ADDR))) {
                    try {
                        pipe = usbEndpoint.getUsbPipe();
                        pipe.open();// open the pipe
                        System.out.println("Opened pipe: " + pipe);
                        return true;
                    } catch (UsbException e) {
                        e.printStackTrace();
                    }
                }
            }
            // No endpoint qualified, so the claim is undone before reporting failure.
            iface.release();
            return false;
        }

        /**
         * The loop ends when the thread is interrupted or when a submission throws, for example
         * after an abort. Either way, finally closes the pipe and releases the interface.
         */
        public void run() {
            try {
                // only one reader thread reads from a device at a time
                synchronized(activeDeviceLock) {
                    logWriter.info("Starting Device reader thread");

                    while (!isInterrupted()) {
                        // A fresh buffer each pass, so the listener may keep the previous array.
                        byte data[] = new byte[WINDOWSIZE];

                        // Blocks until a transfer completes. The returned byte count is ignored.
                        pipe.syncSubmit(data);
                        // The listener always gets the full WINDOWSIZE array, even when fewer
                        // bytes arrived.
                        listener.readByte(data);
                    }
                }
            } catch (Exception e) {
                logWriter.error("Error in reader thread", e);
            } finally {
                try {
                    pipe.close();
                } catch (UsbException e) {
                    logWriter.error("Error closing pipe.", e);
                }

                try {
                    iface.release();
                } catch (UsbException e) {
                    logWriter.error("Error releasing interface.", e);
                }

                logWriter.info("Device reader thread finished.");
            }
        }
    }

    static int BUFFSIZE = 1024;
    /**
     * Size in bytes of each buffer the Reader submits.
     */
    static int WINDOWSIZE = 16;
    /**
     * Lazily filled by initDevice and then reused for class loading.
     */
    static Class idcUsbManagerClass;

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError, keeping the original as
     * its cause.
     */
    static Class loadClassByName(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
