// Stand-in (not the maker's code): the status codes the installer compares against.
package ricoh.rxop.rxcommon;

public enum StatusCode {
	UNKNOWN,
	APPLICATION_ALREADY_ACTIVE
}
