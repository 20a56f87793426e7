package com.baidu.input_spec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.baidu.QueryHub;

import org.junit.rules.ExternalResource;

import server.LocalServer;

/**
 * The tests' side of the local server (stubs/server): it serves a copy of its folder in
 * target/server, made once per test JVM, so that what the tests change or upload stays there. As the
 * rule of a test class that starts the server, the cloud query or the launcher's network check, it
 * lets the main looper run when each test ends until the requests the test set off are answered, so
 * that nothing they post is left for the next test, then stops the server, so that the next test, in
 * whatever sandbox, starts its own.
 */
final class ServerHost extends ExternalResource {
    static final File FOLDER = new File("target/server");
    private static boolean copied;
    // the threads that ran before the test: any other thread in the program's code, but the cloud
    // query's worker waiting for the next request, is at a request of the test's
    private Set<Thread> earlier;

    static File start() throws IOException {
        if (!copied) {
            if (FOLDER.exists()) {
                try (Stream<Path> old = Files.walk(FOLDER.toPath())) {
                    old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Path from = new File("stubs/server").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, FOLDER.toPath().resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            copied = true;
        }
        LocalServer.start(FOLDER);
        return FOLDER;
    }

    @Override
    protected void before() {
        earlier = Thread.getAllStackTraces().keySet();
    }

    /** Waits until the program's requests that the test set off are answered, then stops the server. */
    @Override
    protected void after() {
        try {
            waitFor(() -> QueryHub.requestQueue.isEmpty() && Thread.getAllStackTraces().entrySet().stream()
                    .noneMatch(t -> !earlier.contains(t.getKey()) && t.getKey() != Thread.currentThread()
                            && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.baidu."))
                            && !t.getValue()[0].getMethodName().equals("sleep"))
                    && shadowOf(Looper.getMainLooper()).isIdle());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            LocalServer.stop();
        }
    }

    /** Lets the main looper run, while the program's requests are answered, until done holds (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Makes the server offer the app's update under that version code. */
    static void offerVersion(int code) throws IOException {
        Path versions = new File(FOLDER, "versions.txt").toPath();
        Files.writeString(versions, Files.readString(versions).replaceAll("(?m)^app\t\\d+", "app\t" + code));
    }

    /** What the server keeps of the uploads of that kind, each after a line break. */
    static String uploads(String kind) {
        StringBuilder sb = new StringBuilder();
        File[] files = new File(FOLDER, "uploads").listFiles((d, n) -> n.startsWith(kind + "-"));
        for (File f : files == null ? new File[0] : files) {
            try {
                sb.append('\n').append(Files.readString(f.toPath()));
            } catch (IOException e) {
                // still being written
            }
        }
        return sb.toString();
    }
}
