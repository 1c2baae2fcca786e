package fr.lanrero.lanrero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import apistub.ApiStandIn;
import fr.lanrero.lanrero.network.HttpClientConfig;

/** Shared by the tests and the start: the API stand-in, the setting that points the app at it, the main looper. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the API stand-in on a free loopback port and points ApiClient at it. Robolectric keeps
     * static fields between tests of one run, so the app's singletons of an earlier test are dropped first.
     */
    public static ApiStandIn startApi() throws IOException {
        resetSingletons();
        ApiStandIn api = ApiStandIn.start();
        System.setProperty(HttpClientConfig.SETTING, api.url());
        return api;
    }

    static void resetSingletons() throws IOException {
        Path classes = Paths.get("target/classes");
        List<String> names;
        try (Stream<Path> files = Files.walk(classes.resolve("fr/lanrero/lanrero"))) {
            names = files.map(p -> classes.relativize(p).toString())
                    .filter(n -> n.endsWith(".class") && !n.contains("$") && !n.endsWith("/R.class"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name, false, AppTestSupport.class.getClassLoader());
                if (c == LanreRo.class) continue;
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // not a class the app holds a singleton in
            }
        }
    }

    /** Runs the main looper, moving its clock on, until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
