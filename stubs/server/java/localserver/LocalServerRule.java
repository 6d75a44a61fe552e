package localserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;

/**
 * LOCAL STAND-IN for the app's backend: a JUnit rule that starts {@link LocalServer} once per test
 * JVM, as a process of its own (it ends with the JVM), and reads what it delivered to a user.
 *
 * Use it as a {@code @ClassRule}. The surefire settings in pom.xml give the JVM the hosts file and
 * the trust store (the server writes it before it answers).
 *
 * {@link #host} makes the host's part of the job (an organisation issuing a card or inviting an
 * address, the app's backend sending an inbox message: see Api), e.g.
 * {@code LocalServerRule.host("issue-card", "{\"email\":\"ann@example.com\",\"template-id\":\"2001\",\"fields\":{\"primary-1\":\"Ann Lee\",\"sec-1\":\"S-4471\"}}")}.
 */
public class LocalServerRule extends ExternalResource {

    /** Seen by every class loader of the JVM (Robolectric loads test classes again in its sandbox). */
    private static final String RUNNING = "stubserver.running";

    private static final Pattern CODE = Pattern.compile("code is (\\d{6})");

    @Override
    protected void before() throws Throwable {
        ensureStarted();
    }

    /** Starts the server unless this JVM already did (for runs that use no JUnit rule). */
    public static void ensureStarted() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) return;
            File work = new File(System.getProperty("stubserver.work", "target/stub-server"));
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Dstubserver.dir=" + System.getProperty("stubserver.dir", "stubs/server"),
                    "-Dstubserver.work=" + work.getPath(),
                    "-Dstubserver.port=" + System.getProperty("stubserver.port", "443"),
                    "-cp", classPath, "localserver.LocalServer", "--until-stdin-closes")
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder seen = new StringBuilder();
            String line;
            while ((line = out.readLine()) != null) {
                System.out.println(line);
                seen.append(line).append('\n');
                if (line.contains("listening on")) break;
            }
            if (line == null) {
                p.waitFor(5, TimeUnit.SECONDS);
                throw new IllegalStateException("the local server did not start:\n" + seen);
            }
            Thread echo = new Thread(() -> {
                try {
                    String l;
                    while ((l = out.readLine()) != null) System.out.println(l);
                } catch (IOException ignored) {
                    // the server ended
                }
            }, "stub-server-log");
            echo.setDaemon(true);
            echo.start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            System.setProperty(RUNNING, new File(work, "outbox.log").getAbsolutePath());
        }
    }

    /** The mail/text outbox of the running server. */
    public static File outbox() {
        String path = System.getProperty(RUNNING);
        if (path == null) throw new IllegalStateException("the local server is not running");
        return new File(path);
    }

    /**
     * The host's action (issue-card, invite, message) at the server: POST
     * https://api-professional.idcard.example/host/&lt;action&gt; with the JSON body; returns the answer.
     */
    public static String host(String action, String json) throws Exception {
        return post("https://api-professional.idcard.example/host/" + action, json);
    }

    /** A request to the app's API as the app makes it (v02/&lt;name&gt;, e.g. with a user's tokens): what the server holds. */
    public static String api(String name, String json) throws Exception {
        return post("https://api-professional.idcard.example/api/v02/" + name, json);
    }

    private static String post(String url, String json) throws Exception {
        ensureStarted();
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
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
