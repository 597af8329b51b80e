package ai.solsavia.testing;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * The older versions of the third-party SDKs: the stand-ins in src/test/older-sdks (Adjust 4,
 * AppsFlyer 5), which cannot share the class path with those in stubs/ (same class names). This
 * loader compiles them, and defines them together with the SDK's sync classes, which find the
 * third-party SDK by name; every other class (AnalyseManager, AdjustAttribution, ...) comes from
 * the test's own class loader, so what the syncs hand on reaches the running SDK.
 */
public final class OlderSdks extends ClassLoader {
    private static final Path SOURCES = Paths.get("src/test/older-sdks");
    private static final Path CLASSES = Paths.get("target/older-sdks");
    private static final List<String> SYNC_CLASSES = Arrays.asList(
            "app.analytics.ConversionDataSyncer",
            "app.analytics.AdjustDataSync",
            "app.analytics.AdjustAttributionSync",
            "app.analytics.AppsFlyerDataSync",
            "app.analytics.AppsFlyerAttributionSync");

    private OlderSdks(ClassLoader parent) {
        super(parent);
    }

    /** Compiles the older stand-ins against the build's classes and gives a loader for them. */
    public static OlderSdks load() throws IOException {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            throw new AssertionError("needs a JDK to compile " + SOURCES);
        }
        List<String> args = new ArrayList<>(Arrays.asList("-d", CLASSES.toString(), "-cp", "target/classes"));
        try (Stream<Path> files = Files.walk(SOURCES)) {
            args.addAll(files.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
        }
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new AssertionError("could not compile " + SOURCES);
        }
        return new OlderSdks(OlderSdks.class.getClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                String file = name.replace('.', '/') + ".class";
                byte[] bytes = null;
                try {
                    if (Files.exists(CLASSES.resolve(file))) {
                        bytes = Files.readAllBytes(CLASSES.resolve(file));
                    } else if (SYNC_CLASSES.contains(name)) {
                        try (InputStream in = getParent().getResourceAsStream(file)) {
                            bytes = in.readAllBytes();
                        }
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** Calls a public static method of a class as this loader has it. */
    public Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
        Method target = loadClass(className).getMethod(method, types);
        return target.invoke(null, args);
    }

    /** A field of a stand-in as this loader has it (static, or of the object given). */
    public Field field(String className, String name) throws Exception {
        Field field = loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
