package com.syvania;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

/** Test helper: runs the stand-in server with the plugin's target/classes in a folder and returns what it printed. */
final class StandIn {

    private StandIn() {
    }

    /** Runs the script lines; a first argument "--no-vault" is handed to the server. */
    static String run(Path folder, String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", classpath(), "standin.ServerMain"));
        List<String> script = new ArrayList<>(List.of(lines));
        if (!script.isEmpty() && script.get(0).equals("--no-vault")) {
            command.add(script.remove(0));
        }
        command.add(new File("target/classes").getAbsolutePath());
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", script) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), out);
        return out;
    }

    /** The test classpath without the plugin's own classes, which the server loads from target/classes. */
    private static String classpath() {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        return Stream.of(cp.split(File.pathSeparator))
                .filter(entry -> !Path.of(entry).toAbsolutePath().endsWith(Path.of("target", "classes")))
                .collect(Collectors.joining(File.pathSeparator));
    }

    /** Writes the plugin's config.yml with the given path/value pairs changed. */
    static void config(Path folder, Object... pairs) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        for (int i = 0; i < pairs.length; i += 2) {
            config.set((String) pairs[i], pairs[i + 1]);
        }
        config.save(file(folder, "config.yml"));
    }

    static File file(Path folder, String name) {
        return folder.resolve("plugins").resolve("SyvaNia").resolve(name).toFile();
    }

    static String read(Path folder, String name) throws IOException {
        return Files.readString(file(folder, name).toPath());
    }

    /** Lines of the output that start with the prefix. */
    static List<String> lines(String out, String prefix) {
        return out.lines().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }
}
