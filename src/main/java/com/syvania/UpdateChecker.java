/*
 * Looks up the newest release over HTTP on a background task at startup and remembers it only when
 * it beats the running version. Players with the admin permission are told about it when they
 * join. A separate path downloads the jar into the server's update folder and reports back on the
 * main thread. Both network paths share one HTTP client through fetch, which treats any status
 * other than 200 as a failure. The newerVersion field is the only state shared between the async
 * check and the join handler, which is why it is volatile.
 */
package com.syvania;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Prüft beim Start, ob unter {@code update-checker.version-url} eine neuere Version liegt, meldet sie
 * Admins beim Betreten und lädt sie mit {@code /crate update} in den Update-Ordner des Servers.
 */
public class UpdateChecker implements Listener {

    private final SyvaNia plugin;
    /**
     * One client is reused for every request. Its 5-second connect timeout, together with the
     * 15-second request timeout in fetch, stops a dead host from holding the async task for long.
     * NORMAL follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /** Neueste gefundene Version, nur gesetzt, wenn sie neuer als die laufende ist. */
    private volatile String newerVersion;

    public UpdateChecker(SyvaNia plugin) {
        this.plugin = plugin;
    }

    /** Liest die neueste Version abseits des Main-Threads; die erste Zeile der Antwort ist die Version. */
    public void checkAsync() {
        String url = plugin.getConfig().getString("update-checker.version-url", "");
        // A disabled checker or a blank URL returns before any task is scheduled, so newerVersion
        // stays null and onJoin never announces anything.
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true) || url.isBlank()) {
            return;
        }
        String current = plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Only the first line counts: a body of "  1.4.2\r\nnotes" is stripped to
                // "1.4.2\r\nnotes", split once on the line break, and yields "1.4.2".
                String latest = new String(fetch(url), StandardCharsets.UTF_8).strip().split("\\R", 2)[0].strip();
                if (isNewer(latest, current)) {
                    newerVersion = latest;
                    plugin.getLogger().info("Neue Version verfügbar: " + latest + " (installiert: " + current
                            + ") - herunterladen mit /crate update");
                }
            } catch (IOException | InterruptedException | IllegalArgumentException e) {
                plugin.getLogger().warning("Update-Prüfung fehlgeschlagen: " + e);
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Reads the volatile field once, so the null check and the message use the same value even
        // if the async check writes it meanwhile.
        String latest = newerVersion;
        if (latest != null && player.hasPermission("syvania.admin")) {
            player.sendMessage(plugin.color(plugin.getConfig().getString("messages.prefix", "")
                    + "&eNeue SyvaNia-Version verfügbar: &f" + latest + " &7(installiert: "
                    + plugin.getDescription().getVersion() + ") &e- /crate update"));
        }
    }

    /** Lädt update-checker.download-url als {@code <Pluginname>.jar} in den Update-Ordner des Servers. */
    public void downloadUpdateAsync(CommandSender sender) {
        String prefix = plugin.getConfig().getString("messages.prefix", "");
        String url = plugin.getConfig().getString("update-checker.download-url", "");
        if (url.isBlank()) {
            sender.sendMessage(plugin.color(prefix + "&cKeine Download-URL gesetzt (update-checker.download-url)."));
            return;
        }
        sender.sendMessage(plugin.color(prefix + "&7Lade Update herunter..."));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String result;
            try {
                File folder = Bukkit.getUpdateFolderFile();
                folder.mkdirs();
                File target = new File(folder, plugin.getName() + ".jar");
                File part = new File(folder, plugin.getName() + ".jar.part");
                // The body goes to the .part file first and is only then moved over the jar, so
                // the target name never holds a half-written download.
                Files.write(part.toPath(), fetch(url));
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                result = "&aUpdate heruntergeladen nach &f" + target.getPath()
                        + "&a - es wird beim nächsten Neustart installiert.";
            } catch (IOException | InterruptedException | IllegalArgumentException e) {
                result = "&cUpdate-Download fehlgeschlagen: " + e;
            }
            String message = plugin.color(prefix + result);
            // The message is built on the worker thread but sent through runTask, so the sender is
            // addressed from the main server thread.
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(message));
        });
    }

    private byte[] fetch(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " von " + url);
        }
        return response.body();
    }

    /** Vergleicht Versionen Zahl für Zahl, z.B. 1.10.0 ist neuer als 1.9.2; fehlende Stellen zählen als 0. */
    static boolean isNewer(String candidate, String current) {
        String[] a = candidate.split("[^0-9]+");
        String[] b = current.split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing or empty parts count as 0. For "1.2" against "1.2.0", the third step
            // compares 0 with 0 and finds no difference, so the result is false: equal versions
            // are not newer.
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                // The first differing part decides. For 1.10.0 against 1.9.2 that is index 1,
                // where 10 > 9 returns true without looking at 0 and 2.
                return x > y;
            }
        }
        return false;
    }
}
