package cz.obranix.embedded.core.net.serverlink;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LoginTypeTest {
    @Test
    void typesAreClassifiedByTheirCredentials() {
        // type: valid, PIN, password, card, two factor
        boolean[][] expected = {
            {false, false, false, false, false}, // 0 invalid
            {true, false, false, true, false},   // 1 card
            {true, true, false, false, false},   // 2 PIN
            {true, false, true, false, false},   // 3 name + password
            {true, true, false, true, true},     // 4 card + PIN
            {true, false, true, true, true},     // 5 card + password
            {true, false, false, false, false},  // 6 direct print
            {true, false, false, false, false},  // 7 external
            {false, false, false, false, false}, // 8
        };
        for (int t = 0; t < expected.length; t++) {
            boolean[] e = expected[t];
            assertArrayEquals(e, new boolean[] {LoginType.isValid(t), LoginType.hasPin(t), LoginType.hasPwd(t),
                LoginType.hasCard(t), LoginType.isTwoFactor(t)}, "type " + t);
        }
    }
}
