/*
 * Parses the installer's command line into a command, on/off flags and string values, then builds
 * the install-file set from the -file value. The first argument picks the command; each later
 * argument is a dash-prefixed option, where a fixed set of flags stand alone and every other name
 * takes the next argument as its value. After parsing, an admin user without a password is
 * dropped. Copies can be made with clone, and getLoggerName gives a label from the ip or the
 * command.
 */
package cz.obranix.embedded.ricohinstaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class Options implements Cloneable {
    String smtp_server;
    String smtp_port;
    String ip;
    String iprange;
    String type;
    String user;
    String pass;
    String idle;

    boolean keep;

    // develop requests
    boolean beta;
    boolean dev; // fixed ports for development
    boolean qa;

    boolean dryRun;

    public InstallFiles init(String[] args) throws InstalationException {
        logger.info("-------------------");
        logger.info("----- Options -----");
        logger.info("-------------------");
        // The first character of args[0] is dropped, so "-u" selects UPGRADE; at least one
        // argument is required, and "-i" or any unrecognised command falls through to INSTALL.
        switch (args[0].substring(1)) {
            case "r":
                cmd = Cmd.UNINSTALL;
                break;
            case "v":
                cmd = Cmd.VERSION;
                break;
            case "s":
                cmd = Cmd.SETUP;
                break;
            case "u":
                cmd = Cmd.UPGRADE;
                break;
            case "fi":
                cmd = Cmd.JUST_INSTALL;
                break;
            case "i":
            default:
                cmd = Cmd.INSTALL;
                break;
        }

        logger.info("CMD: " + cmd);
        String file = null;
        // i advances inside the body, once for the option name and once more in the default branch
        // for its value.
        for (int i = 1; i < args.length; ) {
            String option = args[i++].substring(1);
            switch (option) {
                case "beta":
                    logger.info("Option: " + option);
                    beta = true;
                    break;
                case "dev":
                    logger.info("Option: " + option);
                    dev = true;
                    break;
                case "qa":
                    logger.info("Option: " + option);
                    qa = true;
                    break;
                case "keep":
                    logger.info("Option: " + option);
                    keep = true;
                    break;
                case "nonat":
                    logger.info("Option: " + option);
                    nat = false;
                    break;
                case "certless":
                    logger.info("Option: " + option);
                    certless = true;
                    break;
                case "allow_unauthorized_jobs":
                    logger.info("Option: " + option);
                    allowUnauthorizedJobs = true;
                    break;
                // Every name not matched above, known or not, consumes the next argument, so a
                // value-taking option must be followed by its value and an unknown name is skipped
                // along with its value.
                default:
                    String value = args[i++];
                    // Only a non-empty password is masked; an empty one is logged as is.
                    if ("pass".equals(option) && !value.isEmpty()) {
                        logger.info("Option: " + option + " value: " + "***");
                    } else {
                        logger.info("Option: " + option + " value: " + value);
                    }
                    if ("smtp_server".equals(option)) {
                        smtp_server = value;
                    } else if ("smtp_port".equals(option)) {
                        smtp_port = value;
                    } else if ("ip".equals(option)) {
                        ip = ensureBracketsIfIPv6(value);
                    } else if ("iprange".equals(option)) {
                        iprange = value;
                    } else if ("file".equals(option)) {
                        file = value;
                    } else if ("type".equals(option)) {
                        type = value;
                    } else if ("user".equals(option)) {
                        user = value;
                    } else if ("pass".equals(option)) {
                        pass = value;
                    } else if ("idle".equals(option)) {
                        idle = value;
                    }
                    break;
            }
        }
        // An admin user with a missing or empty password is cleared together with the password,
        // leaving no credentials set.
        if ("admin".equals(user) && (null == pass || "".equals(pass))) {
            user = null;
            pass = null;
        }
        return InstallFiles.createInstallFiles(file);
    }

    private boolean isIPv6(String ip) {
        return ip.contains(":");
    }

    private boolean hasBrackets(String ip) {
        return ip.startsWith("[") && ip.endsWith("]");
    }

    private String ensureBracketsIfIPv6(String ip) {
        if (isIPv6(ip) && !hasBrackets(ip)) {
            return "[" + ip + "]";
        }
        return ip;
    }

    /**
     * NAT is on unless -nonat is given; the other two stay off unless -certless or
     * -allow_unauthorized_jobs is given.
     */
    boolean nat = true;
    boolean certless = false;
    boolean allowUnauthorizedJobs = false;

    /**
     * Object.clone copies field by field; since the fields are strings, booleans and an enum,
     * changing a field on the copy leaves the original unchanged.
     */
    @Override
    public Options clone() throws CloneNotSupportedException {
        return (Options) super.clone();
    }

    public Cmd cmd;
    static Logger logger = LogManager.getLogger(Main.class);

    /**
     * Returns the ip when set, "VERSION" for the version command without an ip, and otherwise the
     * literal "NULL".
     */
    public String getLoggerName() {
        if (ip != null) {
            return ip;
        }
        if (cmd == Cmd.VERSION) {
            return "VERSION";
        }
        return "NULL";
    }

    enum Cmd {
        INSTALL,
        JUST_INSTALL,
        UNINSTALL,
        VERSION,
        SETUP,
        UPGRADE,
    }
}
