// Stand-in (not the maker's code): an app zip that cannot be read.
package ricoh.rxop.rxinst;

public class AppZipFileException extends Exception {

	public AppZipFileException(String message) {
		super(message);
	}
}
