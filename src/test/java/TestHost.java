import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs WebClient in MicroEmulator's Headless host, in this JVM, against a web server on loopback
 * whose answer each test sets.
 */
final class TestHost {
    static volatile int status = 200;
    static volatile byte[] body = "<p>Hello</p> and a line of words too long for one line of the screen".getBytes();
    // While set, the server holds every answer until the latch is released.
    static volatile CountDownLatch hold = null;
    private static boolean started = false;

    /**
     * Starts the host once per JVM; every later call starts a new WebClient in the same host and its
     * record stores, as the host's own start does but leaving the previous one undestroyed.
     */
    static synchronized void start() throws Exception {
        final WebClient previous = WebClient.instance;
        if (started) {
            final Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            startMidlet.setAccessible(true);
            startMidlet.invoke(MIDletBridge.getMicroEmulator(), WebClient.class, null);
        }
        else {
            started = true;
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try {
                    final CountDownLatch latch = hold;
                    if (latch != null) {
                        latch.await(20, TimeUnit.SECONDS);
                    }
                    exchange.getResponseHeaders().set("Content-Type", "text/html");
                    exchange.sendResponseHeaders(status, body.length);
                    try (OutputStream output = exchange.getResponseBody()) {
                        output.write(body);
                    }
                }
                catch (Exception ex) {
                    exchange.close();
                }
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
                final Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            final File jad = File.createTempFile("WebClient", ".jad");
            jad.deleteOnExit();
            try (FileWriter writer = new FileWriter(jad)) {
                writer.write("MIDlet-1: WebClient, , WebClient\nMIDlet-Name: WebClient\nMIDlet-Version: 1.0\nMIDlet-Vendor: Test\n"
                        + "Home-Page: http://127.0.0.1:" + server.getAddress().getPort() + "/\n");
            }
            Headless.main(new String[] {"--appclassloader", "system", "WebClient", "--propertiesjad", jad.getPath()});
        }
        // The progress screen is up once its first stage is set.
        waitFor(() -> WebClient.instance != previous && WebClient.instance.canvas != null && stage(WebClient.instance.canvas) != 0);
    }

    /** Starts as on a phone that never ran the browser: no settings record. */
    static void startFresh() throws Exception {
        try {
            RecordStore.deleteRecordStore(MainScreen.SETTINGS_STORE);
        }
        catch (Exception ex) {
            // no record yet
        }
        start();
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(WebClient.instance);
    }

    static int stage(final ProgressCanvas canvas) {
        try {
            final Field field = ProgressCanvas.class.getDeclaredField("stage");
            field.setAccessible(true);
            return field.getInt(canvas);
        }
        catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
