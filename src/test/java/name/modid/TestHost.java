/*
 * Gives every test the one shared ExampleHost and runs script lines through it. The first call in
 * a JVM deletes the game directory, taken from the system property standin.gameDir or else
 * target/test-run, so a run starts fresh. Later tests share the host's state.
 */
package name.modid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import standin.ExampleHost;

/** Boots the mod once per test JVM through the host example, in a fresh game directory. */
final class TestHost {
    /**
     * Set after the first deletion and read only inside the synchronized host(), so the directory
     * is cleared once per JVM.
     */
    private static boolean cleaned;

    private TestHost() {
    }

    static synchronized ExampleHost host() throws Exception {
        Path gameDir = Paths.get(System.getProperty("standin.gameDir", "target/test-run"));
        if (!cleaned) {
            deleteTree(gameDir);
            cleaned = true;
        }
        return ExampleHost.get();
    }

    static List<String> play(String... lines) throws Exception {
        ExampleHost host = host();
        // The output lines of each script line are joined in the order the lines were given.
        return Stream.of(lines).flatMap(line -> host.run(line).stream()).toList();
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse order puts every entry ahead of its parent directory, so each directory
                // is already empty when it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }
}
