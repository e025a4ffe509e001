// Stand-in (not the maker's code): the library's checked error, with a status code, number and message.
package ricoh.rxop.rxcommon;

public class RxopException extends Exception {

	private final StatusCode statusCode;
	private final int statusNumber;

	public RxopException(StatusCode statusCode, int statusNumber, String statusMessage) {
		super(statusMessage);
		this.statusCode = statusCode;
		this.statusNumber = statusNumber;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public int getStatusNumber() {
		return statusNumber;
	}

	public String getStatusMessage() {
		return getMessage();
	}
}
