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

    /** Runs the script lines to the end and returns the output; a first line "--no-vault" is handed to the server. */
    static String run(Path folder, String... lines) throws Exception {
        List<String> script = new ArrayList<>(List.of(lines));
        // "--no-vault" is only recognised as the first line, and it is taken out of the script
        // before sending.
        boolean noVault = !script.isEmpty() && script.get(0).equals("--no-vault");
        Session session = start(folder, noVault);
        session.send(script.subList(noVault ? 1 : 0, script.size()).toArray(new String[0]));
        return session.stop();
    }

    static Session start(Path folder, boolean noVault) throws IOException {
        // The server runs in its own JVM, with the test classpath minus the plugin classes.
        List<String> command = new ArrayList<>(List.of("java", "-cp", classpath(), "standin.ServerMain"));
        if (noVault) {
            command.add("--no-vault");
        }
        // The plugin classes folder is the last argument. It is absolute because the server's
        // working directory is the test folder.
        command.add(new File("target/classes").getAbsolutePath());
        // Relative paths the server writes land under the test folder. Standard error is merged so
        // the captured output holds both streams.
        return new Session(new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start());
    }

    /** A running server: lines go in as they are sent, so a test can act between them. */
    static final class Session {
        private final Process process;
        /**
         * This is a StringBuffer because the reader thread appends while the test thread reads.
         */
        private final StringBuffer output = new StringBuffer();
        private final Thread reader;

        private Session(Process process) {
            this.process = process;
            this.reader = new Thread(() -> {
                char[] buffer = new char[8192];
                try (var in = new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        output.append(buffer, 0, n);
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            });
            reader.start();
        }

        void send(String... lines) throws IOException {
            OutputStream in = process.getOutputStream();
            // Every line, the last one included, ends in a newline. The flush makes the server see
            // the lines now rather than when the buffer fills.
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }

        /** Waits until the server has handled every line sent so far (an unknown command answers). */
        void sync() throws Exception {
            String answer = "[console] Unknown command";
            // The -1 keeps a trailing empty piece, so the count is occurrences plus one even when
            // the output ends with the answer.
            int before = output.toString().split(java.util.regex.Pattern.quote(answer), -1).length;
            // "sync" is not a registered command, so the console gets "Unknown command". Lines are
            // handled in order, so one more answer means every earlier line is done.
            send("sync");
            long end = System.currentTimeMillis() + 60_000;
            while (output.toString().split(java.util.regex.Pattern.quote(answer), -1).length == before) {
                // Fails after 60 s, with the output so far as the message.
                assertTrue(System.currentTimeMillis() < end, output.toString());
                Thread.sleep(20);
            }
        }

        /** Runs ticks until the output holds the text (for work done on background threads). */
        void until(String text) throws Exception {
            long end = System.currentTimeMillis() + 60_000;
            while (!output.toString().contains(text)) {
                assertTrue(System.currentTimeMillis() < end, "no '" + text + "' in:\n" + output);
                // Each round advances one tick, so tasks handed back to the main thread get to
                // run.
                send("tick 1");
                Thread.sleep(20);
            }
        }

        String output() {
            return output.toString();
        }

        String stop() throws Exception {
            // Closing the input ends the script. The reader is joined only after the exit, so the
            // returned output is complete.
            process.getOutputStream().close();
            assertTrue(process.waitFor(120, TimeUnit.SECONDS), output.toString());
            reader.join();
            return output.toString();
        }
    }

    /** The test classpath without the plugin's own classes, which the server loads from target/classes. */
    private static String classpath() {
        // Falls back to java.class.path when the surefire property is not set.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Dropping target/classes leaves the plugin classes to be loaded only by the server, from
        // its folder argument.
        return Stream.of(cp.split(File.pathSeparator))
                .filter(entry -> !Path.of(entry).toAbsolutePath().endsWith(Path.of("target", "classes")))
                .collect(Collectors.joining(File.pathSeparator));
    }

    /** Writes the plugin's config.yml with the given path/value pairs changed. */
    static void config(Path folder, Object... pairs) throws IOException {
        // Each call starts from the built default config, so changes from an earlier call are not
        // kept. The pairs must be even in number, with String paths.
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

    /** A script written as a text block, one line each. */
    static String[] script(String block) {
        // Trailing empty strings are dropped, so a text block's final newline adds no empty line.
        return block.split("\n");
    }

    /** Lines of the output that start with the prefix. */
    static List<String> lines(String out, String prefix) {
        return out.lines().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }
}
