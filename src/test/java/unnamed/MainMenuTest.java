/*
 * Tests the MobileRated.com menu that a returning player sees after restarting. Outgoing SMS are
 * read from standard output, where the SMS connection prints them. Emails and links are read from
 * the URLs that Phone keeps from platformRequest. Saved state is read from the "MRRS3" record as a
 * boolean, then a UTF kuid, then a UTF sender address.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import com.pelnonor.puzzlescene.Phone;
import com.pelnonor.puzzlescene.PuzzleScene;

public class MainMenuTest {
    /**
     * The prefix of every link and message text that is checked.
     */
    private static final String SITE = "http://www.mobilerated.com";

    private Phone phone;

    // A returning user's start
    @Before
    public void startMenu() throws Exception {
        // The first start writes the record stores, and the restart brings up the MobileRated.com
        // list.
        phone = Phone.start();
        phone.restart();
        menu();
    }

    private List menu() throws Exception {
        return phone.screen(List.class, "MobileRated.com");
    }

    private DataInputStream state() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(phone.record("MRRS3")));
    }

    private String kuid() throws Exception {
        DataInputStream state = state();
        // Skips the leading boolean; the kuid is the next field.
        state.readBoolean();
        return state.readUTF();
    }

    private String smsTo(String number) throws Exception {
        phone.select("Tell-A-Friend by SMS");
        phone.screen(TextBox.class, "PHONE #").setString(number);
        phone.command("OK");
        // The alert is dismissed, and its text is the result.
        return phone.alert();
    }

    @Test
    public void tellAFriendBySms() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The SMS connection prints to System.out, which is restored in finally even if an
        // assertion fails.
        System.setOut(new PrintStream(sent, true));
        try {
            assertEquals("SMS sent!", smsTo("5551234"));
            menu();
            // The connection drops a leading plus, so this number is printed as 5551235.
            assertEquals("SMS sent!", smsTo("+5551235"));
        } finally {
            System.setOut(console);
        }
        menu();
        assertTrue(sent.toString().contains("SMS to 5551234: " + SITE
                + "/wapdir/Application/1354/?src=sms_friend&referrer_inst_id=2869&kuid=" + kuid()));
        assertTrue(sent.toString().contains("SMS to 5551235: "));

        // An empty number opens no connection and gives an alert starting "SMS not sent.".
        assertTrue(smsTo("").startsWith("SMS not sent."));
        menu();

        phone.select("Tell-A-Friend by SMS");
        phone.screen(TextBox.class, "PHONE #");
        phone.command("Cancel");
        menu();
    }

    @Test
    public void tellAFriendByEmail() throws Exception {
        phone.select("Tell-A-Friend by Email");
        Form form = phone.screen(Form.class, "SEND EMAIL:");
        phone.command("OK");
        // OK with empty fields keeps the same form and hands no URL to the device.
        assertEquals(form, phone.screen(Form.class, "SEND EMAIL:"));
        assertTrue(phone.requests.isEmpty());

        ((TextField) form.get(0)).setString("friend@example.com");
        ((TextField) form.get(1)).setString("me@example.com");
        phone.command("OK");
        assertEquals("Sending email!", phone.alert());
        menu();
        assertEquals(SITE + "/wap/email.html?to=friend@example.com&from=me@example.com"
                + "&referrer_inst_id=2869&kuid=" + kuid(), phone.requests.lastElement());
        DataInputStream state = state();
        state.readBoolean();
        state.readUTF();
        // The sender address is saved as the third field, and 648 checks that the form is filled
        // in with it next time.
        assertEquals("me@example.com", state.readUTF());

        phone.select("Tell-A-Friend by Email");
        form = phone.screen(Form.class, "SEND EMAIL:");
        assertEquals("me@example.com", ((TextField) form.get(1)).getString());
    }

    @Test
    public void linksAreHandedToTheDevice() throws Exception {
        // The kuid is read first so that each link can be matched against it.
        String kuid = kuid();
        phone.select("Rate This Game [link]");
        phone.select("Other Cool Stuff [link]");
        phone.select("Check For Lastest Version [link]");
        phone.select("More Games");
        phone.screen(List.class, "MORE GAMES");
        phone.select("Featured Games [link]");
        phone.select("Back");
        menu();

        // Each [link] item hands one URL to the device, in the order selected, and More Games only
        // opens its own list.
        assertEquals(SITE + "/wap/review_edit.html?product_id=1354&instance_id=2869",
                phone.requests.elementAt(0));
        assertEquals(SITE + "/wap/other.html?referrer_inst_id=2869&kuid=" + kuid,
                phone.requests.elementAt(1));
        assertEquals(SITE + "/wapdir/Application/1354/?src=check_latest&referrer_inst_id=2869&kuid="
                + kuid, phone.requests.elementAt(2));
        assertEquals(SITE + "/wapdir/Applications/Games/?sort=Featured&referrer_inst_id=2869&kuid="
                + kuid, phone.requests.elementAt(3));
    }

    @Test
    public void exitSavesTheStateAndEndsTheGame() throws Exception {
        phone.select("Exit");
        // Exit saves a state whose leading boolean is true and ends the game's MIDlet.
        assertTrue(state().readBoolean());
        assertFalse(phone.midlet() instanceof PuzzleScene);

        phone.restart();
        // After that exit, the next start goes straight to the game's Main Menu.
        phone.screen(Form.class, "Main Menu");
    }
}
