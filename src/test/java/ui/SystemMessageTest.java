package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** A server system message with choices, queued by the server at login (a seed line). */
public class SystemMessageTest {
    @BeforeClass
    public static void start() throws Exception {
        File seed = File.createTempFile("seed", ".txt");
        seed.deleteOnExit();
        Files.write(seed.toPath(), (new String(Files.readAllBytes(Client.seed.toPath()), StandardCharsets.UTF_8)
                + "sysmsg terms \"Do you accept the new terms?\" choices=\"yes:Yes I accept,no:No thanks\"\n")
                .getBytes(StandardCharsets.UTF_8));
        Client.seed = seed;
        Client.start();
    }

    /** Form 584 shows the text and the choices; OK sends the answer and, answered, goes to the login (tryToLogin). */
    @Test
    public void choiceAnswered() throws Exception {
        Client.login("alice", "secret");
        Form f = (Form) Client.waitScreen(584);
        assertEquals("Do you accept the new terms?", ((StringItem) f.get(0)).getText());
        ChoiceGroup choices = (ChoiceGroup) f.get(1);
        assertEquals("Yes I accept|No thanks", choices.getString(0) + "|" + choices.getString(1));
        choices.setSelectedIndex(1, true);
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(sent, true)); // the client writes each request line it sends
        Client.command(Main.CMD_OK);
        Client.waitScreen(82);
        System.setOut(out);
        assertTrue(sent.toString(), sent.toString().matches("(?s).*Req:WV12SU\\d+ [^\n]*SU=[^\n]*,no,.*"));
    }
}
