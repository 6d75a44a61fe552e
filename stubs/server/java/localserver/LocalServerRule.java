package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/**
 * LOCAL STAND-IN for the app's backend: a JUnit rule that starts {@link LocalServer} once per JVM
 * (it keeps running until the JVM ends) and reads what it delivered to a user.
 *
 * Use it as a {@code @ClassRule}. The surefire settings in pom.xml give the JVM the hosts file and
 * the trust store; the server writes the trust store before the first TLS connection is made.
 */
public class LocalServerRule extends ExternalResource {

    /** Seen by every class loader of the JVM (Robolectric loads test classes again in its sandbox). */
    private static final String RUNNING = "stubserver.running";

    private static final Pattern CODE = Pattern.compile("code is (\\d{6})");

    @Override
    protected void before() throws Throwable {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) return;
            LocalServer server = LocalServer.fromSystemProperties();
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            System.setProperty(RUNNING, server.outbox().getAbsolutePath());
        }
    }

    /** The mail/text outbox of the running server. */
    public static File outbox() {
        String path = System.getProperty(RUNNING);
        if (path == null) throw new IllegalStateException("the local server is not running");
        return new File(path);
    }

    /** The last one-time code delivered to this address, or null. */
    public static String lastCode(String to) throws IOException {
        File f = outbox();
        if (!f.exists()) return null;
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains(" to " + to + ": ")) {
                Matcher m = CODE.matcher(lines.get(i));
                if (m.find()) return m.group(1);
            }
        }
        return null;
    }
}
