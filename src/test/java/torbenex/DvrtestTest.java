package torbenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs Main as the README starts it, in target/, with stubs/ first on PATH (see pom.xml) and the
 * stand-in DVR (stubs/Dvr.java) started on 127.0.0.1 for each run.
 */
class DvrtestTest {

    /**
     * Files Main is expected to write; run deletes each one before calling Main, so a file found
     * afterwards was written by that run.
     */
    static final String[] WRITTEN = {"dvrtest.txt", "D:\\cpimg1.jpg", "D:\\cpimg2.jpg", "D:\\cpimg3.jpg"};
    static String output;
    static String portInfo;

    static String settings(String plug, String bad, String password) {
        return "user=admin\npassword=" + password + "\ndisk.plug=" + plug + "\ndisk.bad=" + bad
                + "\nchannels=on,on,off\nrecords.1=2019-05-03 10:00:00\n";
    }

    static String run(String ip, String settings) throws Exception {
        Path file = Path.of("dvr-test.properties").toAbsolutePath();
        Files.writeString(file, settings);
        Process dvr = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Dvr.java",
                "127.0.0.1", file.toString()).directory(new File("..")).redirectErrorStream(true)
                .redirectOutput(new File("dvr.log")).start();
        PrintStream console = System.out;
        try {
            for (int tries = 0; ; tries++) {
                assertTrue(dvr.isAlive() && tries < 200, "stand-in DVR did not start on port 81");
                try (Socket socket = new Socket("127.0.0.1", 81)) {
                    break;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            for (String name : WRITTEN) {
                Files.deleteIfExists(Path.of(name));
            }
            System.setProperty("dvr.ip", ip);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Autoflush, so all of Main's printing is in the buffer when main returns.
            System.setOut(new PrintStream(out, true));
            Main.main(new String[0]);
            return out.toString();
        } finally {
            System.setOut(console);
            dvr.destroy();
            dvr.waitFor();
        }
    }

    @BeforeAll
    static void runOnGoodInput() throws Exception {
        output = run("127.0.0.1", settings("1", "0", "PASSWORD_PLACEHOLDER"));
        portInfo = Files.readString(Path.of("dvrtest.txt"));
        for (int i = 1; i <= 3; i++) {
            assertNotNull(ImageIO.read(new File("D:\\cpimg" + i + ".jpg")), "snapshot " + i);
        }
    }

    @Test
    void pingGivesTheLatencyAndTheRunGoesOn() {
        assertTrue(output.contains("0ms : 0"), output);
        assertTrue(output.contains("auth string: admin:****"));
    }

    @Test
    void portInfoIsSavedToDvrtestTxt() {
        assertTrue(portInfo.contains("disk[0].Plug=1") && portInfo.contains("disk[0].Bad=0"), portInfo);
    }

    @Test
    void clockIsSetThroughTheAuthenticator() {
        // (?s) lets .* span lines: the clock reply OK must be followed, after whitespace only, by
        // the BEGIN marker and then the port info.
        assertTrue(output.matches("(?s).*\nOK\\s+\\*\\*\\* BEGIN \\*\\*\\*\\s+disk\\[0\\]\\.Plug=1.*"));
    }

    @Test
    void snapshotsOfThreeChannelsAreSaved() {
        // decoded in runOnGoodInput, before other runs delete them
        assertEquals(3, output.split("width, height: 160, 120").length - 1);
    }

    @Test
    void recordingSearchPrintsTheFirstDate() {
        assertTrue(output.lines().anyMatch("2019-05-03"::equals));
    }

    @Test
    void recordingSearchDropsTheLineBreakAfterTheHandle() throws Exception {
        // With create.linebreak the factory.create reply ends in CRLF, and the handle must still
        // be read as 1 for the destroy call.
        String out = run("127.0.0.1", settings("1", "0", "PASSWORD_PLACEHOLDER") + "create.linebreak=true\n");
        assertTrue(out.lines().anyMatch("2019-05-03"::equals) && out.contains("action=destroy&object=1\nOK"));
    }

    @Test
    void diskStatusIsPrinted() {
        assertTrue(output.contains("HDD status: OK\n"));
    }

    @Test
    void camerasWithAPictureAreOk() {
        assertTrue(output.contains("Camera1 is OK\nCamera2 is OK\nCamera3 not working\n"));
    }

    @ParameterizedTest
    @CsvSource({"1, 1, Error", "0, 0, Not Exist"})
    void diskStatusFollowsPlugAndBad(String plug, String bad, String status) throws Exception {
        assertTrue(run("127.0.0.1", settings(plug, bad, "PASSWORD_PLACEHOLDER")).contains("HDD status: " + status + "\n"));
    }

    @Test
    void noLatencyMeansNoRequest() throws Exception {
        // An empty address; dvrtest.txt was deleted by run, so its absence shows that this run
        // wrote none.
        String out = run("", settings("1", "0", "PASSWORD_PLACEHOLDER"));
        assertFalse(out.contains("ms : "), out);
        assertFalse(Files.exists(Path.of("dvrtest.txt")));
    }

    @Test
    void refusedPortInfoStopsTheCheck() throws Exception {
        String out = run("127.0.0.1", settings("1", "0", "wrong"));
        assertTrue(out.contains("auth string: admin:****"), out);
        assertFalse(out.contains("*** BEGIN ***") || out.contains("Camera") || Files.exists(Path.of("D:\\cpimg1.jpg")), out);
    }

    @Test
    void imageCheckSkipsTheBorderAndIgnoresAlpha() throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        // These white pixels lie at x 9 and 30 and at y 14 and 25, and the result 1 means none of
        // them is scanned; the white pixel at (10,15) then gives 0, so the scanned area reaches x
        // 10 and y 15.
        for (int[] p : new int[][] {{9, 20}, {30, 20}, {20, 14}, {20, 25}}) {
            image.setRGB(p[0], p[1], 0xFFFFFF);
        }
        ImageIO.write(image, "png", new File("border.png"));
        assertEquals(1, dvrtest.image2text("border.png"));
        image.setRGB(10, 15, 0xFFFFFF);
        ImageIO.write(image, "png", new File("scanned.png"));
        assertEquals(0, dvrtest.image2text("scanned.png"));
        // A file that cannot be read also gives 1.
        assertEquals(1, dvrtest.image2text("missing.png"));
        // Opaque black counts as black (1), while a red component of 1 does not (0).
        assertEquals(1, dvrtest.printPixelARGB(0xFF000000));
        assertEquals(0, dvrtest.printPixelARGB(0xFF010000));
    }
}
