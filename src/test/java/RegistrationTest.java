/*
 * Tests the registration menu shown at start: trial starts, SMS registration and entry of a code.
 * Each test starts a fresh MIDlet and works from that menu, reading the trial count from the
 * "REGEmap" record store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** The trial and SMS registration menu. */
public class RegistrationTest extends MidletHarness
{
    private static final String MENU = "Emap - Ban do dien tu";

    @Before
    public void start()
    {
        startMidlet();
    }

    @Test
    public void continueUsesOneOfFifteenTrialStarts()
    {
        continueTrial();
        // The low four bits of byte 8 count the trial starts left, so one continue takes 15 to 14.
        assertEquals(14, ResourceLoader.loadRecord("REGEmap")[8] & 0xf);
    }

    @Test
    public void withNoTrialStartLeftContinueAsksToRegister()
    {
        // Each round uses one trial start and leaves the map through main-menu item 6.
        // restartMidlet then reopens the MIDlet with the same record stores, so after 15 rounds
        // the count is 0.
        for (int i = 0; i < 15; i++)
        {
            GameScreen screen = continueTrial();
            key(screen, -6);
            select(6);
            restartMidlet();
        }
        select(0);
        assertEquals("Ban da het han dung thu. Moi ban dang ky.", alertText());
    }

    @Test
    public void registerShowsTheInfoFormThenTheSendFailure()
    {
        select(1);
        final Object registration = listener(awaitScreen(Form.class));
        command("Dong y");
        // the menu may come back over the alert when the send fails at once
        waitUntil(new Check() { boolean ok() { return ((Alert) field(registration, "alert")).getString() != null; } });
        assertTrue(((Alert) field(registration, "alert")).getString().startsWith("Khong gui duoc tin nhan!"));
    }

    @Test
    public void wrongCodeIsRefusedAndEmptyCodeDoesNothing()
    {
        select(2);
        TextBox box = (TextBox) awaitScreen(TextBox.class);
        command("Dong y");
        // An empty code is ignored and the box stays on screen.
        assertSame(box, current());
        box.setString("12345");
        command("Dong y");
        assertEquals("Ma dang ky khong hop le", alertText());
    }
}
