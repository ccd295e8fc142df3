/*
 * Runs the IzPack uninstaller, either directly or silently from a temporary copy. main picks one
 * of three paths. Without "/S", it passes the arguments to the uninstaller's main. With "/S",
 * startOnCopy copies the running Java runtime, uninstaller.jar and this jar into a temp directory,
 * then starts that copy with the SILENT_COPY property. The copy sees the property, waits for its
 * parent to exit, then calls consoleUninstall.
 */
package org.renrovo.install;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

/**
 * Uninstall the IzPack installation silently. The uninstaller and the Java runtime will be copied to a temporary
 * directory and started from there; the started copy waits for the starting process to end before it runs the
 * console uninstall of IzPack.
 */
public class SilentUninstaller {

    private static final String UNINSTALLER = "com.izforge.izpack.uninstaller.Uninstaller";
    private static final String SILENT_COPY = "renrovo.uninstall.silent";
    private static final String COPY_PREFIX = "renrovo-uninstall-";

    public static void main(String[] args) throws Exception {
        // The copy is started with this property and no arguments, so this branch is reached only
        // in the relaunched process.
        if (System.getProperty(SILENT_COPY) != null) {
            uninstall();
        } else if (Arrays.stream(args).anyMatch(arg -> "/S".equalsIgnoreCase(arg))) {
            startOnCopy();
        } else {
            call("main", args);
        }
    }

    // calls a static method of the IzPack uninstaller by reflection
    private static void call(String method, String[] args) throws Exception {
        //noinspection JavaReflectionMemberAccess
        Class.forName(UNINSTALLER)
                .getMethod(method, String[].class)
                .invoke(null, new Object[]{args});
    }

    private static void startOnCopy() {
        try {

            // Get paths.
            final Path jar = Path.of(SilentUninstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Two getParent calls step from the jar's folder to the installation root: a jar at
            // root/x/silent.jar yields root.
            final Path installation = jar.getParent().getParent();
            final Path uninstaller = installation.resolve("Uninstaller").resolve("uninstaller.jar");

            // Check if Data Crow is uninstallable.
            if (!Files.isRegularFile(uninstaller))
                System.exit(2);
            // Exit codes: 2 means no uninstaller or a failure, 1 means a client jar looks locked,
            // and 0 means the copy was started.
            if (isRunning(installation))
                System.exit(1);

            // Copy data.
            final Path copy = Files.createTempDirectory(COPY_PREFIX);
            // The copy is launched from copy/bin, so the whole runtime tree must be in place
            // before the process starts.
            copy(Path.of(System.getProperty("java.home")), copy);
            Files.copy(uninstaller, copy.resolve("uninstaller.jar"));
            Files.copy(jar, copy.resolve("silent.jar"));

            // Run the uninstaller as copy.
            final boolean windows = System.getProperty("os.name").startsWith("Windows");
            // All output and errors of the copy go to this one file, which is overwritten on each
            // run.
            final Path log = Path.of(System.getProperty("java.io.tmpdir"), "renrovo-uninstall.log");

            // start() does not wait, and this process exits right after it; that exit is what
            // waitForStarter in the copy waits for.
            new ProcessBuilder(
                    copy.resolve("bin").resolve(windows ? "javaw.exe" : "java").toString(),
                    "-D" + SILENT_COPY + "=true",
                    "-cp", copy.resolve("uninstaller.jar") + System.getProperty("path.separator") + copy.resolve("silent.jar"),
                    SilentUninstaller.class.getName()
            ).directory(copy.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(2);
        }
        System.exit(0);
    }

    private static void uninstall() throws Exception {
        waitForStarter();
        call("consoleUninstall", new String[0]);
    }

    private static void waitForStarter() throws Exception {
        try {
            // The parent is the process that ran startOnCopy. If it is still alive after 30
            // seconds, the timeout is printed and the uninstall goes on anyway, after a further
            // 2-second pause.
            Optional<ProcessHandle> starter = ProcessHandle.current().parent();
            if (starter.isPresent())
                starter.get().onExit().get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        Thread.sleep(2000);
    }

    // copies multiple files and folders
    private static void copy(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : paths.toList()) {
                // Files.walk yields each directory before its contents, so every folder exists
                // before the files inside it are copied.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(copy);
                else
                    Files.copy(path, copy, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    private static boolean isRunning(Path installation) throws IOException {
        // The lock check runs only on Windows; on other systems it always reports not running.
        if (!System.getProperty("os.name").startsWith("Windows"))
            return false;

        // List all jar files and try an atomic (!) rename on them, to see if any are locked.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(installation, "renrovo-client-*.jar")) {
            for (Path jar : jars) {
                Path other = jar.resolveSibling(jar.getFileName() + ".check");
                try {
                    // A failed atomic rename is taken to mean a running client holds the jar. A
                    // successful rename is undone at once, but if that undo throws, the jar keeps
                    // its ".check" name.
                    Files.move(jar, other, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    return true;
                }
                Files.move(other, jar, StandardCopyOption.ATOMIC_MOVE);
            }
        }
        return false;
    }

}
