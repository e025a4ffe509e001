// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.auth;

public class FailedLoginException extends Exception {
}
