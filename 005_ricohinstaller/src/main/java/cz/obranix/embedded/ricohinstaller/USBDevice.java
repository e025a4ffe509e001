package cz.obranix.embedded.ricohinstaller;

import java.util.Locale;
import java.util.Objects;

/**
 * A USB device of the device's allow-list by vendor and product ID (hex, compared in lower case).
 */
class USBDevice {

	final String vid;
	final String pid;

	USBDevice(String vid, String pid) {
		this.vid = vid.toLowerCase(Locale.ROOT);
		this.pid = pid.toLowerCase(Locale.ROOT);
	}

	/**
	 * An empty or all-zero ID marks a free slot of the list.
	 */
	boolean isValid() {
		return !vid.matches("0*") && !pid.matches("0*");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof USBDevice && vid.equals(((USBDevice) o).vid) && pid.equals(((USBDevice) o).pid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(vid, pid);
	}

	@Override
	public String toString() {
		return vid + ":" + pid;
	}
}
