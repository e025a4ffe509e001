package cz.obranix.embedded.ricoh;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.gui.GuiState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.usb.UsbHostManager;

import jp.co.ricoh.dsdk.auth.external.ColorModeName;
import jp.co.ricoh.dsdk.auth.external.DetectionPrinterEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionSystem;
import jp.co.ricoh.dsdk.stub.PaymentTerminal;
import jp.co.ricoh.dsdk.stub.UsbHost;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class) // the charge first: each Xlet started here hears the device's pages
class PaymentTerminalTest {
    @Test
    @Order(1)
    void aCardWithCreditLogsItsUserInAndIsChargedAtTheEnd() throws Exception {
        PrintStream out = System.out;
        // The stub's USB host lets the test plug the card reader in and out; the cast relies on
        // the stub services being the ones installed.
        UsbHost usb = (UsbHost) UsbHostManager.getUsbServices();
        // plug returns the earlier state, which finally puts back so later tests find the reader
        // as they left it.
        boolean wasIn = false;
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        // Turns on the payment terminal, guard-user login and ID-card login in the terminal's
        // properties.
        JSONObject props = new JSONObject().put("paymentTerminal", 1).put("loginGuardUser", true).put("loginByIdCard", true);
        try (StandinTerminal t = new StandinTerminal(props, Map.of())) {
            // card login needs the card reader: the device's reader plugged in
            Files.copy(Path.of("install", "card.reader.properties"), t.home.resolve("card.reader.properties"));
            t.start();
            wasIn = usb.plug(false); // out first, in case it was left in: the terminal must see it come
            usb.plug(true);
            // Redirected only after start, with autoflush, so the buffer holds the device's lines
            // from the card insertion on and contains checks see each line at once.
            System.setOut(new PrintStream(device, true));
            // Amounts are in hundredths: 2550 is the 25.50 credit and 500 the limit shown below as
            // -5.00.
            assertEquals("card A1B2C3D4 in, credit 25.50", PaymentTerminal.insert("A1B2C3D4", 2550, 500));
            PinLoginTest.await(() -> null != t.root.find("Alice Novak"), "the card's user logged in");
            assertNotNull(t.root.find("Credit Amount 25.50 (Limit -5.00)"), "the card's credit");
            // the session prints 18 mono pages at 0.05 and a colour one at 0.25: 1.15
            DetectionSystem.count(new DetectionPrinterEvent(ColorModeName.CHARGE_BLACK, null, 5), 18);
            DetectionSystem.count(new DetectionPrinterEvent(ColorModeName.CHARGE_FULL_COLOR, null, 5), 1);

            // Switching the GUI to state 140 is what ends this session; the finish and charge
            // lines are only waited for afterwards.
            GuiState.setIfValid(140);
            PinLoginTest.await(() -> device.toString().contains("payment of card A1B2C3D4 finished"), "finished");
            assertTrue(device.toString().contains("card A1B2C3D4 charged 1.15, credit left 24.35"), device.toString());
        } finally {
            // Restores stdout and the reader state even when an assertion fails, because the next
            // test relies on both.
            System.setOut(out);
            usb.plug(wasIn);
        }
    }

    @Test
    @Order(2)
    void aCardPutInWhileSomeoneIsLoggedInIsRefusedAndItsPaymentFinishesAtOnce() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        JSONObject props = new JSONObject().put("paymentTerminal", 1).put("loginGuardUser", true).put("loginByIdCard", true);
        try (StandinTerminal t = new StandinTerminal(props, Map.of())) {
            t.start();
            // Bob logs in by PIN first, so the card arrives during his session.
            PinLoginTest.typePin(t.root, "5678");
            PinLoginTest.await(() -> null != t.root.find("Bob Svoboda"), "Bob logged in");
            System.setOut(new PrintStream(device, true));
            assertEquals("card A1B2C3D4 in, credit 25.50", PaymentTerminal.insert("A1B2C3D4", 2550, 500));
            PinLoginTest.await(() -> device.toString().contains("payment of card A1B2C3D4 finished"), "finished");
            // The refused card pays nothing: the charge is 0.00, the full 25.50 is left, and Bob's
            // session stays open.
            assertTrue(device.toString().contains("card A1B2C3D4 charged 0.00, credit left 25.50"), device.toString());
            assertNotNull(t.root.find("Bob Svoboda"), "Bob still logged in");
        } finally {
            System.setOut(out);
        }
    }
}
