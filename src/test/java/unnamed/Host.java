package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ea.nfs10.MonkeyApp;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator's headless mode, with the shipped descriptor
 * and the licence stand-in, and starts the game behind the licence check.
 */
final class Host {

    private static MonkeyApp app;
    private static Process licenceServer;
    static volatile int licenceRequests;
    /** What was on the display just before the game was started behind the check. */
    static Object shownBeforeStart;

    static synchronized MonkeyApp midlet() throws Exception {
        if(app == null) {
            // The shipped descriptor, with the licence server on a free port of this machine.
            ServerSocket probe = new ServerSocket(0);
            String port = String.valueOf(probe.getLocalPort());
            probe.close();
            File jad = File.createTempFile("monkey", ".jad");
            jad.deleteOnExit();
            String descriptor = new String(Files.readAllBytes(Paths.get("monkey.jad")), "UTF-8");
            Files.write(jad.toPath(), descriptor.replace(":8642/", ":" + port + "/").getBytes("UTF-8"));
            final String jadPath = jad.getAbsolutePath();
            licenceServer = new ProcessBuilder("python3", "stubs/licence_server.py", port).redirectErrorStream(true).start();
            Thread log = new Thread() {
                public void run() {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(licenceServer.getInputStream()));
                        for(String line; (line = in.readLine()) != null; ) {
                            if(line.startsWith("refused")) {
                                licenceRequests++;
                            }
                        }
                    } catch(IOException e) {
                    }
                }
            };
            log.setDaemon(true);
            log.start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    licenceServer.destroy();
                }
            });
            Thread.sleep(500);
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system",
                            "com.ea.nfs10.MonkeyApp", "--propertiesjad", jadPath});
                }
            };
            host.setDaemon(true);
            host.start();
            for(int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            app = (MonkeyApp)MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    /** The licence check's state: 9 once it has failed to reach the server. */
    static int licenceState() throws Exception {
        Field f = SubscriptionCanvas.class.getDeclaredField("state");
        f.setAccessible(true);
        return ((Byte)f.get(null)).intValue();
    }

    /** Starts the game the way a granted licence does, once. */
    static synchronized GameModel game() throws Exception {
        MonkeyApp midlet = midlet();
        if(GameModel.getInstance() == null) {
            for(int i = 0; i < 200 && licenceState() != 9; i++) {
                Thread.sleep(50);
            }
            shownBeforeStart = display().getCurrent();
            midlet.startGame(false);
        }
        return GameModel.getInstance();
    }

    static Display display() throws Exception {
        return Display.getDisplay((MIDlet)midlet());
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch(InterruptedException e) {
        }
    }
}
