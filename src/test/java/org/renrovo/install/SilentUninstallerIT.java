/*
 * Integration tests that install a sample with the built IzPack installer into a per-test
 * temporary directory, then launch the installed silent.jar in a separate JVM and check the
 * outcome. Each test installs first; run starts a child process and fails if it has not exited
 * within 60 seconds. Removal is then polled, since the installed files disappear only after the
 * launching process has returned. Child JVMs get the temporary directory as java.io.tmpdir, so
 * their uninstall copies and log land where copies and the log check look.
 */
package org.renrovo.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the built silent.jar as a user does, on a sample installed by the built IzPack installer. */
class SilentUninstallerIT {

    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    @TempDir
    Path temp;

    private Path root() {
        return temp.resolve("installation");
    }

    private static int run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin makes any read by the child see end of stream instead of blocking until
        // the 60-second limit.
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), String.join(" ", command));
        return process.exitValue();
    }

    /**
     * Checks every 200 ms and returns true on the first success, false only once 60 seconds have
     * passed; exceptions thrown by the condition propagate.
     */
    private static boolean within60s(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200))
            if (condition.call())
                return true;
        return false;
    }

    private String install() throws Exception {
        Path options = Files.writeString(temp.resolve("install.properties"), "INSTALL_PATH=" + root() + "\n");
        assertEquals(0, run(JAVA, "-jar", "target/installer.jar", "-console", "-options", options.toString()));
        assertTrue(Files.isRegularFile(root().resolve("Uninstaller/uninstaller.jar")));
        return root().resolve("lib/silent.jar").toString();
    }

    /**
     * Both files must be gone, so a partly finished removal still counts as not uninstalled.
     */
    private boolean uninstalled() {
        return Files.notExists(root().resolve("lib/silent.jar")) && Files.notExists(root().resolve("Uninstaller/uninstaller.jar"));
    }

    /**
     * Only direct children of the temporary directory are matched, by name prefix.
     */
    private List<Path> copies() throws IOException {
        try (Stream<Path> files = Files.list(temp)) {
            return files.filter(path -> path.getFileName().toString().startsWith("renrovo-uninstall-")).toList();
        }
    }

    @Test
    void consoleArgumentReachesIzPackMain() throws Exception {
        assertEquals(0, run(JAVA, "-jar", install(), "-c"));
        assertTrue(within60s(this::uninstalled));
    }

    @Test
    void silentUninstallRunsFromTempCopy() throws Exception {
        String silentJar = install();
        Path runtime = temp.resolve("runtime");
        // The runtime holds only three modules; running silent.jar on it checks that this runtime,
        // including bin/java, is what gets copied.
        assertEquals(0, ToolProvider.findFirst("jlink").orElseThrow().run(System.out, System.err,
                "--add-modules", "java.base,java.desktop,java.logging", "--output", runtime.toString()));

        assertEquals(0, run(runtime.resolve("bin/java").toString(), "-Djava.io.tmpdir=" + temp, "-jar", silentJar, "/S"));
        // get(0) throws when no copy exists, which fails the test.
        Path copy = copies().get(0);
        for (String file : List.of("bin/java", "uninstaller.jar", "silent.jar"))
            assertTrue(Files.isRegularFile(copy.resolve(file)), file);
        Path log = temp.resolve("renrovo-uninstall.log");
        assertTrue(within60s(() -> uninstalled() && Files.readString(log).contains("[Finished]")));
    }

    @Test
    void silentUninstallWithoutUninstallerExitsTwo() throws Exception {
        String silentJar = install();
        Files.delete(root().resolve("Uninstaller/uninstaller.jar"));
        // With the uninstaller jar deleted, the launcher must exit with 2 and leave no copy
        // behind.
        assertEquals(2, run(JAVA, "-Djava.io.tmpdir=" + temp, "-jar", silentJar, "/S"));
        assertTrue(copies().isEmpty());
    }
}
