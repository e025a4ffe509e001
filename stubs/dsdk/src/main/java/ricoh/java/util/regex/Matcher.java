// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package ricoh.java.util.regex;

public final class Matcher {
    final java.util.regex.Matcher matcher;

    Matcher(java.util.regex.Matcher matcher) {
        this.matcher = matcher;
    }

    public String replaceAll(String replacement) {
        return matcher.replaceAll(replacement);
    }
}
