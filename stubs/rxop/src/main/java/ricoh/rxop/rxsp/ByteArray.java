// Stand-in (not the maker's code): the raw bytes of a service-program value.
package ricoh.rxop.rxsp;

public class ByteArray {

	private final byte[] array;

	public ByteArray(byte[] array) {
		this.array = array;
	}

	public byte[] getArray() {
		return array;
	}
}
