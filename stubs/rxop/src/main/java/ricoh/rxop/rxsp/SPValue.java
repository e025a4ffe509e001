// Stand-in (not the maker's code): one service-program value; its text form is the text itself for a text
// program and hex for a byte program (e.g. "09d8", "25", "0900").
package ricoh.rxop.rxsp;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class SPValue {

	private final ServiceProgram serviceProgram;
	private ByteArray byteArray;

	SPValue(ServiceProgram serviceProgram, String text) {
		this.serviceProgram = serviceProgram;
		if (serviceProgram.size == ServiceProgram.TEXT) {
			setValue(text);
		} else {
			byteArray = new ByteArray(text == null ? new byte[serviceProgram.size] : HexFormat.of().parseHex(text));
		}
	}

	public ServiceProgram getServiceProgram() {
		return serviceProgram;
	}

	public ByteArray getByteArray() {
		return byteArray;
	}

	public void setByteArray(ByteArray byteArray) {
		this.byteArray = byteArray;
	}

	public void setValue(String value) {
		byteArray = new ByteArray((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		byte[] bytes = byteArray.getArray();
		return serviceProgram.size == ServiceProgram.TEXT ? new String(bytes, StandardCharsets.UTF_8) : HexFormat.of().formatHex(bytes);
	}
}
