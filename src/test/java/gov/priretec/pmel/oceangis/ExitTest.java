package gov.priretec.pmel.oceangis;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** File > Exit saves the settings with the window and view size, and deletes the object icons. */
public class ExitTest {
    /** The program run by the test: started as main() starts it, then closed from its File menu. */
    public static void main(String[] args) throws Exception {
        Harness.start();
        Harness.menu("File", "Exit");
        Thread.sleep(60000);
    }

    @Test
    public void exitSavesTheSettingsAndDeletesTheIcons() throws Exception {
        File run = Files.createTempDirectory("exit").toFile();
        File icon = new File(run, "img3.png");
        File other = new File(run, "image3.png");
        icon.createNewFile();
        other.createNewFile();
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + run + "/prefs", "-cp", cp, ExitTest.class.getName())
                .directory(run).inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertFalse(icon.exists());
        assertTrue(other.exists());
        String saved = new String(Files.readAllBytes(
                new File(run, "prefs/.java/.userPrefs/gov/priretec/pmel/oceangis/prefs.xml").toPath()));
        assertTrue(saved, saved.contains("\"RENWIN_WIDTH\"") && saved.contains("\"WINDOW_X\""));
    }
}
