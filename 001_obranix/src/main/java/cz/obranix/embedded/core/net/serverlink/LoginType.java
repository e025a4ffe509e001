package cz.obranix.embedded.core.net.serverlink;

/**
 * Login types as sent to the server in "loginInfo.type" and chosen by ServerApi.getLoginType.
 */
public class LoginType {
    public static final int INVALID = 0;
    public static final int CARD = 1;
    public static final int PIN = 2;
    public static final int PWD = 3;
    public static final int CARD_PIN = 4;
    public static final int CARD_PWD = 5;
    /** Name only, non-interactive login for the direct print queue. */
    public static final int DIRECT_PRINT = 6;
    /** Login started outside the panel, at the server or another device. */
    public static final int EXTERNAL = 7;

    public static boolean isValid(int type) {
        return CARD <= type && EXTERNAL >= type;
    }

    public static boolean hasPin(int type) {
        return PIN == type || CARD_PIN == type;
    }

    public static boolean hasPwd(int type) {
        return PWD == type || CARD_PWD == type;
    }

    public static boolean hasCard(int type) {
        return CARD == type || CARD_PIN == type || CARD_PWD == type;
    }

    public static boolean isTwoFactor(int type) {
        return CARD_PIN == type || CARD_PWD == type;
    }
}
