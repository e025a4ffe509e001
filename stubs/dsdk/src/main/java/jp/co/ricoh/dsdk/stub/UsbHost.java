// Stand-in for the printer's USB host (the javax.usb services the device's runtime provides).
package jp.co.ricoh.dsdk.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import javax.usb.UsbAbortException;
import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

/**
 * The device's USB services, named in javax.usb.properties. One HID card reader (a keyboard to
 * the host) hangs on the root hub once plugged in, with the vendor and product id of the setting
 * dsdk.usb.cardreader (8 hex digits), else of the first key of
 * <installedPath>/card.reader.properties. A swiped card is typed on its interrupt IN pipe 0x81 as
 * 8-byte keyboard reports (modifier, 0, key usage codes): each character pressed and released,
 * then Enter.
 */
public class UsbHost implements UsbServices {
    /** Characters of key usage codes 0x04 to 0x38 without and with shift; 0 types none. */
    private static final String PLAIN = "abcdefghijklmnopqrstuvwxyz1234567890\n\0\0\0 -=[]\\\0;'`,./";
    private static final String SHIFT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\0\0\0\0\0_+{}|\0:\"~<>?";
    final List<UsbServicesListener> listeners = new CopyOnWriteArrayList<>();
    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private volatile boolean plugged;
    private volatile boolean open;
    private final UsbDevice reader = reader();
    private final UsbHub root = (UsbHub) part(UsbHub.class, "root hub", Map.of("isUsbHub", true, "isRootUsbHub", true,
            "getAttachedUsbDevices", (Call) (self, a) -> plugged ? List.of(reader) : List.of()));

    public UsbHub getRootUsbHub() throws UsbException {
        return root;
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

    /** The stand-in's own: plugs the card reader in or out, as every listener is told; false if nothing changed. */
    public boolean plug(boolean in) {
        if (reader == null || plugged == in) {
            return false;
        }
        plugged = in;
        reports.clear();
        UsbServicesEvent event = new UsbServicesEvent(this, reader);
        for (UsbServicesListener listener : listeners) {
            if (in) {
                listener.usbDeviceAttached(event);
            } else {
                listener.usbDeviceDetached(event);
            }
        }
        return true;
    }

    /** The stand-in's own: swipes a card; false if no one reads the reader or a character has no key. */
    public boolean swipe(String card) {
        if (!plugged || !open || !card.chars().allMatch(c -> c > 0 && (PLAIN.indexOf(c) >= 0 || SHIFT.indexOf(c) >= 0))) {
            return false;
        }
        for (char c : (card + "\n").toCharArray()) {
            boolean plain = PLAIN.indexOf(c) >= 0;
            reports.add(new byte[] {(byte) (plain ? 0 : 0x02), 0, (byte) (4 + (plain ? PLAIN : SHIFT).indexOf(c)), 0, 0, 0, 0, 0});
            reports.add(new byte[8]);
        }
        return true;
    }

    /** The card reader's parts, from its descriptors down to the pipe; null without its ids. */
    private UsbDevice reader() {
        String ids = System.getProperty("dsdk.usb.cardreader");
        if (ids == null) {
            Properties readers = new Properties();
            File file = new File(System.getProperty("jp.co.ricoh.dsdk.xlet.installedPath", "."), "card.reader.properties");
            try (InputStream in = new FileInputStream(file)) {
                readers.load(in);
            } catch (IOException e) {
                return null;
            }
            ids = readers.isEmpty() ? "" : new TreeSet<>(readers.stringPropertyNames()).first();
        }
        if (!ids.matches("[0-9a-fA-F]{8}")) {
            return null;
        }
        Object[] p = new Object[4]; // device, configuration, interface, endpoint
        boolean[] claimed = {false};
        UsbPipe pipe = (UsbPipe) part(UsbPipe.class, "interrupt IN pipe 0x81", Map.of(
                "open", (Call) (self, a) -> open = true, "close", (Call) (self, a) -> open = false,
                "isOpen", (Call) (self, a) -> open, "isActive", true, "getUsbEndpoint", (Call) (self, a) -> p[3],
                "syncSubmit", (Call) (self, a) -> read(a[0])));
        UsbEndpointDescriptor endpoint = (UsbEndpointDescriptor) part(UsbEndpointDescriptor.class, "endpoint 0x81 interrupt IN",
                Map.of("bEndpointAddress", (byte) 0x81, "bmAttributes", UsbConst.ENDPOINT_TYPE_INTERRUPT, "wMaxPacketSize", (short) 8));
        p[3] = part(UsbEndpoint.class, "endpoint 0x81", Map.of("getUsbEndpointDescriptor", endpoint, "getUsbPipe", pipe,
                "getType", UsbConst.ENDPOINT_TYPE_INTERRUPT, "getDirection", UsbConst.ENDPOINT_DIRECTION_IN,
                "getUsbInterface", (Call) (self, a) -> p[2]));
        p[2] = part(UsbInterface.class, "HID interface 0", Map.of("isActive", true, "getUsbEndpoints", List.of(p[3]),
                "getUsbEndpoint", (Call) (self, a) -> (Byte) a[0] == (byte) 0x81 ? p[3] : null,
                "getUsbConfiguration", (Call) (self, a) -> p[1], "isClaimed", (Call) (self, a) -> claimed[0],
                "release", (Call) (self, a) -> claimed[0] = false, "claim", (Call) (self, a) -> {
                    // the device's own keyboard driver holds the interface until a policy forces the claim
                    if (a == null || !((UsbInterfacePolicy) a[0]).forceClaim((UsbInterface) self)) {
                        throw new UsbClaimException("claimed by the keyboard driver");
                    }
                    return claimed[0] = true;
                }));
        p[1] = part(UsbConfiguration.class, "configuration 1", Map.of("isActive", true, "getUsbInterfaces", List.of(p[2]),
                "getUsbInterface", (Call) (self, a) -> (Byte) a[0] == 0 ? p[2] : null, "getUsbDevice", (Call) (self, a) -> p[0]));
        short vendor = (short) Integer.parseInt(ids.substring(0, 4), 16), product = (short) Integer.parseInt(ids.substring(4), 16);
        UsbDeviceDescriptor descriptor = (UsbDeviceDescriptor) part(UsbDeviceDescriptor.class, "device " + ids,
                Map.of("idVendor", vendor, "idProduct", product, "bcdUSB", (short) 0x0200, "bNumConfigurations", (byte) 1));
        p[0] = part(UsbDevice.class, "HID card reader " + ids.substring(0, 4) + ":" + ids.substring(4), Map.of(
                "getUsbDeviceDescriptor", descriptor, "isConfigured", true, "getActiveUsbConfigurationNumber", (byte) 1,
                "getActiveUsbConfiguration", p[1], "getUsbConfigurations", List.of(p[1]),
                "getUsbConfiguration", (Call) (self, a) -> (Byte) a[0] == 1 ? p[1] : null, "getProductString", "HID card reader"));
        return (UsbDevice) p[0];
    }

    /** The next report into the buffer; waits for one. */
    private int read(Object buffer) throws UsbException {
        if (!(buffer instanceof byte[])) {
            throw new UsbException("the stand-in takes byte[] transfers only");
        }
        try {
            byte[] report = reports.take();
            int n = Math.min(report.length, ((byte[]) buffer).length);
            System.arraycopy(report, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UsbAbortException("interrupted");
        }
    }

    /** A member's answer: a value, or what a call does. */
    private interface Call {
        Object call(Object self, Object[] args) throws Exception;
    }

    /** A javax.usb part: members answer from the table, any other with null, 0 or false. */
    private static Object part(Class<?> type, String name, Map<String, Object> table) {
        return Proxy.newProxyInstance(UsbHost.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object answer = table.get(method.getName());
            if (answer instanceof Call) {
                return ((Call) answer).call(self, args);
            }
            Class<?> returns = method.getReturnType();
            return answer != null ? answer : "toString".equals(method.getName()) ? name
                    : "equals".equals(method.getName()) ? (Object) (self == args[0])
                    : "hashCode".equals(method.getName()) ? System.identityHashCode(self)
                    : returns.isPrimitive() && returns != void.class ? Array.get(Array.newInstance(returns, 1), 0) : null;
        });
    }
}
