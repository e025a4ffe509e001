// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package ricoh.java.util.regex;

public final class Pattern {
    final java.util.regex.Pattern pattern;

    private Pattern(java.util.regex.Pattern pattern) {
        this.pattern = pattern;
    }

    public static Pattern compile(String regex) {
        return new Pattern(java.util.regex.Pattern.compile(regex));
    }

    public Matcher matcher(String input) {
        return new Matcher(pattern.matcher(input));
    }

    public String[] split(String input) {
        return pattern.split(input);
    }
}
