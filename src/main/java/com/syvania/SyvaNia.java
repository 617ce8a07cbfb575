/*
 * Main plugin class. onEnable builds the database, statistics, crate and display components in
 * dependency order, hooks a Vault economy, and registers the listeners and the /crate command;
 * onDisable saves and stops them. It also supplies shared helpers used across the plugin: key
 * items tagged with persistent data, currency and duration formatting, messages from the config
 * with placeholders, translation of &, hex and gradient colour codes, reward payout with
 * statistics recording, and rare-win broadcasts. Writes to config.yml can be batched through a
 * delayed save.
 */
package com.syvania;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class SyvaNia extends JavaPlugin {

    private CrateManager crateManager;
    private CrateAnimation crateAnimation;
    private CrateEditGUI crateEditGUI;
    private CrateHologram crateHologram;
    private CrateItemShowcase crateItemShowcase;
    private CrateParticles crateParticles;
    private PhoenixCratesImporter phoenixCratesImporter;
    private DatabaseManager databaseManager;
    private StatsManager statsManager;
    private UpdateChecker updateChecker;

    /**
     * Two persistent-data keys that createKey writes to every key item: the crate ID and a random
     * UUID for that key.
     */
    private NamespacedKey keyCrateKey;
    private NamespacedKey keyUuidKey;

    // Economy / Shop (via Vault)
    private Economy economy;
    /**
     * True only when setupEconomy found both Vault and an economy provider; in every other case
     * economy stays null.
     */
    private boolean shopEnabled;

    /**
     * The pending delayed save, kept so that a later call can cancel it and onDisable can flush
     * it.
     */
    private BukkitTask configSaveTask;

    // Zentrales Währungs-Format für den gesamten Server.
    // Deutsche Tausendertrennzeichen (Punkt statt Komma) und bis zu 2 Nachkommastellen.
    private final DecimalFormat currencyFormat = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.GERMANY));

    @Override
    public void onEnable() {
        // Writes the bundled default config.yml if none exists, before any component reads the
        // config.
        saveDefaultConfig();

        keyCrateKey = new NamespacedKey(this, "syvania-key");
        keyUuidKey = new NamespacedKey(this, "syvania-key-uuid");

        databaseManager = new DatabaseManager(this);
        databaseManager.init();

        // StatsManager is given databaseManager, so init has to run first.
        statsManager = new StatsManager(this, databaseManager);
        statsManager.load();

        crateManager = new CrateManager(this);
        crateAnimation = new CrateAnimation(this);
        crateEditGUI = new CrateEditGUI(this);
        crateHologram = new CrateHologram(this);
        crateHologram.refreshAll();
        crateItemShowcase = new CrateItemShowcase(this);
        crateItemShowcase.start();
        crateParticles = new CrateParticles(this);
        crateParticles.start();
        phoenixCratesImporter = new PhoenixCratesImporter(this);

        // Set up after the crate components; the result is only read back through isShopEnabled
        // and getEconomy.
        shopEnabled = setupEconomy();

        getServer().getPluginManager().registerEvents(new CrateListener(this), this);
        getServer().getPluginManager().registerEvents(crateEditGUI, this);

        updateChecker = new UpdateChecker(this);
        getServer().getPluginManager().registerEvents(updateChecker, this);
        updateChecker.checkAsync();

        CrateCommand crateCommand = new CrateCommand(this);
        // getCommand returns null if "crate" is not declared in the plugin descriptor, and the
        // call here would then throw.
        getCommand("crate").setExecutor(crateCommand);
        getCommand("crate").setTabCompleter(crateCommand);

        getLogger().info("SyvaNia aktiviert - " + crateManager.getCrates().size() + " Crate(s) geladen"
                + (databaseManager.isEnabled() ? " (MySQL/MariaDB aktiv)." : " (lokale YAML-Dateien)."));
    }

    private boolean setupEconomy() {
        // If Vault is not loaded, the economy service lookup is skipped and the shop stays
        // disabled.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning("Vault wurde nicht gefunden - der Key-Shop (/crate shop) wird deaktiviert.");
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null || rsp.getProvider() == null) {
            getLogger().warning("Keine Economy-Implementierung über Vault gefunden - der Key-Shop (/crate shop) wird deaktiviert.");
            return false;
        }
        economy = rsp.getProvider();
        return true;
    }

    public Economy getEconomy() {
        return economy;
    }

    public boolean isShopEnabled() {
        return shopEnabled;
    }

    /**
     * Formatiert einen Geldbetrag zentral für den gesamten Server, z.B. {@code 1.250,5 Taler}.
     * Verwendet das Tausendertrennzeichen Punkt, max. 2 Nachkommastellen und die konfigurierte Einheit:
     * Einheit im Singular ("Taler"), wenn der Betrag genau 1 ist, sonst im Plural ("Taler").
     */
    public String formatCurrency(double amount) {
        // For example, 1250.5 is formatted as "1.250,5", using a dot as the thousands separator
        // and a comma for decimals, with at most two decimals; with an empty symbol the result is
        // "1.250,5 Taler".
        String number = currencyFormat.format(amount);
        // The tolerance lets values such as 1.00001 still count as exactly one and take the
        // singular unit; every other amount, including 0, takes the plural.
        String unit = Math.abs(amount - 1.0) < 0.0001
                ? getConfig().getString("shop.currency.singular", "Taler")
                : getConfig().getString("shop.currency.plural", "Taler");
        String symbol = getConfig().getString("shop.currency.symbol", "");
        return symbol.isEmpty() ? number + " " + unit : symbol + number + " " + unit;
    }

    /**
     * Speichert config.yml verzögert (nach 20 Ticks): eine noch ausstehende Speicherung wird abgebrochen,
     * die Konfiguration auf dem Main-Thread in einen String serialisiert und dieser asynchron in die Datei geschrieben.
     */
    public void saveConfigDebounced() {
        // Cancelling first means several calls within 20 ticks lead to one write, and that write
        // holds the latest config.
        if (configSaveTask != null) {
            configSaveTask.cancel();
        }
        configSaveTask = Bukkit.getScheduler().runTaskLater(this, () -> {
            // The config is turned into a string on the main thread inside the delayed task; only
            // the file write happens on the async thread.
            String data = getConfig().saveToString();
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                File file = new File(getDataFolder(), "config.yml");
                // Overwrites config.yml in the data folder, encoded as UTF-8; a failed write is
                // only logged.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    writer.write(data);
                } catch (IOException e) {
                    getLogger().severe("Konnte config.yml nicht speichern: " + e.getMessage());
                }
            });
        }, 20L);
    }

    @Override
    public void onDisable() {
        // configSaveTask is never reset to null, so this block runs whenever a delayed save was
        // ever scheduled. The plugin's scheduled tasks are cancelled when it disables, so the save
        // is done here synchronously.
        if (configSaveTask != null) {
            configSaveTask.cancel();
            saveConfig();
        }
        // The null checks let shutdown run even if onEnable ended before some components were
        // created.
        if (crateManager != null) {
            crateManager.save();
        }
        if (crateHologram != null) {
            crateHologram.removeAll();
        }
        if (crateItemShowcase != null) {
            crateItemShowcase.stop();
        }
        if (crateParticles != null) {
            crateParticles.stop();
        }
        if (statsManager != null) {
            statsManager.shutdown();
        }
        // The database is shut down last, after statsManager, which was built on top of it.
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
    }

    public CrateManager getCrateManager() {
        return crateManager;
    }

    public CrateHologram getCrateHologram() {
        return crateHologram;
    }

    public CrateItemShowcase getCrateItemShowcase() {
        return crateItemShowcase;
    }

    public CrateParticles getCrateParticles() {
        return crateParticles;
    }

    public PhoenixCratesImporter getPhoenixCratesImporter() {
        return phoenixCratesImporter;
    }

    public CrateAnimation getCrateAnimation() {
        return crateAnimation;
    }

    public CrateEditGUI getCrateEditGUI() {
        return crateEditGUI;
    }

    public NamespacedKey getKeyCrateKey() {
        return keyCrateKey;
    }

    public NamespacedKey getKeyUuidKey() {
        return keyUuidKey;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public boolean isVelocitySyncEnabled() {
        // Needs the database to be enabled and velocity.enabled to be true; if the database is
        // off, the result is false whatever the config says.
        return databaseManager.isEnabled() && getConfig().getBoolean("velocity.enabled", false);
    }

    public String getServerName() {
        return getConfig().getString("velocity.server-name", "unknown");
    }

    /**
     * Erstellt einen Schlüssel ({@link ItemStack}) für eine bestimmte Crate.
     * Basiert auf dem in der config.yml konfigurierten Material.
     */
    public ItemStack createKey(Crate crate, int amount) {
        String materialName = getConfig().getString("key.material", "TRIPWIRE_HOOK");
        // If the configured name matches no material, the key falls back to TRIPWIRE_HOOK.
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            material = Material.TRIPWIRE_HOOK;
        }

        ItemStack key = new ItemStack(material, amount);
        ItemMeta meta = key.getItemMeta();
        String nameFormat = getConfig().getString("key.name-format", "&6%crate% Schlüssel");
        // %crate% is replaced before colouring, so colour codes in the crate's display name are
        // translated too.
        meta.setDisplayName(color(nameFormat.replace("%crate%", crate.getDisplayName())));

        // Persistente Datentags fuers Erkennen des Schluessels am Crate (global eindeutig durch UUID).
        meta.getPersistentDataContainer().set(keyCrateKey, PersistentDataType.STRING, crate.getId());
        // A new random UUID on each call tags every stack this method creates, including all items
        // in a stack created with amount greater than one.
        meta.getPersistentDataContainer().set(keyUuidKey, PersistentDataType.STRING, UUID.randomUUID().toString());

        key.setItemMeta(meta);
        return key;
    }

    /**
     * Erstellt das Anzeige-Item fuer einen Geld-Reward.
     */
    public ItemStack buildMoneyRewardItem(double amount) {
        String materialName = getConfig().getString("money-reward.material", "PAPER");
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            material = Material.PAPER;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // The display name uses formatMoneyReward, not formatCurrency, so it follows the
        // money-reward.* settings.
        meta.setDisplayName(color(formatMoneyReward(amount)));
        List<String> lore = new ArrayList<>();
        lore.add(color("&7Geld-Reward"));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Unlike formatCurrency, it has no singular form and always puts the symbol in front, even an
     * empty one; for example 50 with the defaults gives "50 Taler".
     */
    public String formatMoneyReward(double amount) {
        String number = currencyFormat.format(amount);
        String name = getConfig().getString("money-reward.currency-name", "Taler");
        String symbol = getConfig().getString("money-reward.symbol", "");
        return symbol + number + " " + name;
    }

    /**
     * Verleiht einem Spieler eine gewonnene Belohnung und erfasst sie in der Statistik.
     */
    public void grantReward(Player player, Crate crate, Reward reward) {
        // Pays out by type; the statistics below are recorded for every type, even when a deposit
        // fails or no economy is present.
        switch (reward.getType()) {
            case MONEY:
                if (economy != null) {
                    EconomyResponse response = economy.depositPlayer(player, reward.getMoneyAmount());
                    if (!response.transactionSuccess()) {
                        getLogger().warning("Konnte Geld-Reward nicht gutschreiben (" + player.getName() + "): "
                                + response.errorMessage);
                    }
                } else {
                    getLogger().warning("Geld-Reward gewonnen, aber keine Vault-Economy vorhanden - kein Auszahlen möglich.");
                }
                break;
            case COMMAND:
                if (reward.getCommand() != null && !reward.getCommand().isBlank()) {
                    // %player% is replaced by the player's name; the command then runs as the
                    // console on the main thread in a later tick through runTask.
                    String cmd = reward.getCommand().replace("%player%", player.getName());
                    Bukkit.getScheduler().runTask(this, () ->
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
                }
                break;
            case ITEM:
                // addItem returns the stacks that did not fit; each of them is dropped at the
                // player's position, so nothing is lost when the inventory is full.
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(reward.getItem());
                leftover.values().forEach(overflow ->
                        player.getWorld().dropItem(player.getLocation(), overflow));
                break;
            default:
                break;
        }

        if (statsManager != null) {
            statsManager.recordCrateOpen(player.getUniqueId(), player.getName(), crate, reward);
            // The once-per-player mark is set only after the open has been recorded.
            if (reward.isOnePerPlayer()) {
                statsManager.markWonOncePerPlayer(player.getUniqueId(), player.getName(), crate.getId(), reward.getId());
            }
        }
    }

    public void sendMessage(CommandSender sender, String key, String... placeholders) {
        String prefix = getConfig().getString("messages.prefix", "");
        // If the message key is missing from the config, the key itself is sent as the text.
        String msg = getConfig().getString("messages." + key, key);
        // Placeholders come in pairs, for example ("%amount%", "5"); a single element left over at
        // the end is ignored because the loop needs both i and i + 1.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            msg = msg.replace(placeholders[i], placeholders[i + 1]);
        }
        // The prefix is added before colouring, so its codes are translated together with the
        // message.
        sender.sendMessage(color(prefix + msg));
    }

    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * (?is) makes the match ignore case and lets the dot match line breaks. The lazy group ends
     * each gradient at the nearest closing tag, so gradients cannot be nested.
     */
    private static final Pattern GRADIENT_PATTERN =
            Pattern.compile("(?is)<gradient:([#0-9a-fA-F:]+)>(.*?)</gradient>");

    /**
     * Uebersetzt Farbcodes in Chat-Faerbungen.
     * Unterstuetzt:
     *  - klassische Minecraft-Farbcodes mit '&' (z.B. {@code &c} fuer rot, {@code &l} fuer fett)
     *  - Hex-Farben direkt im Text, beliebig frei kombinierbar: {@code &#RRGGBB}
     *  - Verlaeufe ueber mehrere Farben hinweg: {@code <gradient:#HEX:#HEX:...>Text</gradient>}
     */
    public String color(String s) {
        if (s == null) {
            return "";
        }
        // The order matters: gradients and &#RRGGBB become § codes first, which the & translation
        // afterwards leaves alone.
        String withGradients = applyGradients(s);
        String withHex = applyHexColors(withGradients);
        return ChatColor.translateAlternateColorCodes('&', withHex);
    }

    private String applyHexColors(String input) {
        Matcher matcher = HEX_PATTERN.matcher(input);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement makes appendReplacement insert the color code literally, so no $
            // or \ in it is read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(hexToLegacyColor(matcher.group(1))));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private String applyGradients(String input) {
        Matcher matcher = GRADIENT_PATTERN.matcher(input);
        StringBuilder result = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            // Copies the text between two gradient matches unchanged.
            result.append(input, last, matcher.start());
            List<int[]> stops = new ArrayList<>();
            // Each stop may start with "#". Stops that are not six characters long after that are
            // skipped, and six-character stops that hex parsing rejects, such as "FF##00", are
            // dropped in the catch.
            for (String stop : matcher.group(1).split(":")) {
                String hex = stop.startsWith("#") ? stop.substring(1) : stop;
                if (hex.length() == 6) {
                    try {
                        int rgb = Integer.parseInt(hex, 16);
                        // Splits the value into R, G and B, for example FF8000 gives {255, 128,
                        // 0}.
                        stops.add(new int[]{(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF});
                    } catch (NumberFormatException ignored) {
                        // ungueltigen Farbstop ignorieren
                    }
                }
            }
            String content = matcher.group(2);
            // With fewer than two valid stops, the text is kept without colour and the gradient
            // tags are removed.
            result.append(stops.size() >= 2 ? gradientText(content, stops) : content);
            last = matcher.end();
        }
        // Adds the text after the last match, or the whole input if nothing matched.
        result.append(input.substring(last));
        return result.toString();
    }

    private String gradientText(String text, List<int[]> stops) {
        int len = text.length();
        if (len == 0) {
            return "";
        }
        int segments = stops.size() - 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            // Whitespace gets no colour code but still counts toward the position i, so the colour
            // keeps moving across spaces.
            if (Character.isWhitespace(ch)) {
                sb.append(ch);
                continue;
            }
            // Example: "abc" from (255,0,0) to (0,0,255) has one segment. i=0 gives red; i=1 gives
            // progress 0.5 and rounds 127.5 up to (128,0,128); i=2 gives progress 1 and so blue.
            double progress = len == 1 ? 0.0 : (double) i / (len - 1);
            double segmentPos = progress * segments;
            // Clamping keeps the last character in the final segment with segProgress 1 rather
            // than reading a stop past the end of the list.
            int segIndex = Math.min((int) segmentPos, segments - 1);
            double segProgress = segmentPos - segIndex;
            int[] from = stops.get(segIndex);
            int[] to = stops.get(segIndex + 1);
            int r = (int) Math.round(from[0] + (to[0] - from[0]) * segProgress);
            int g = (int) Math.round(from[1] + (to[1] - from[1]) * segProgress);
            int b = (int) Math.round(from[2] + (to[2] - from[2]) * segProgress);
            sb.append(hexToLegacyColor(String.format("%02X%02X%02X", r, g, b)));
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Wandelt einen 6-stelligen Hexwert in den Minecraft-internen Hex-Farbcode ({@code §x§R§R...}) um. */
    private String hexToLegacyColor(String hex) {
        // Builds §x and then § before each digit, for example "FF8000" becomes "§x§F§F§8§0§0§0";
        // callers always pass six hex digits.
        StringBuilder sb = new StringBuilder("\u00A7x");
        for (char c : hex.toCharArray()) {
            sb.append('\u00A7').append(c);
        }
        return sb.toString();
    }

    /** Formatiert eine Anzahl an Sekunden als kurzen, leicht lesbaren String (z.B. "5h 12m" oder "2m 30s"). */
    public String formatDuration(long totalSeconds) {
        // A negative value is clamped to 0, which gives "0s".
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // For example, 18720 gives "5h 12m" (the seconds are dropped), 150 gives "2m 30s" and 45
        // gives "45s".
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    public Sound soundOrDefault(String path, Sound fallback) {
        try {
            String name = getConfig().getString(path);
            // Returns the fallback when the path is missing, or when valueOf rejects the name with
            // IllegalArgumentException.
            return name != null ? Sound.valueOf(name) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public Particle particleOrDefault(String path, Particle fallback) {
        try {
            String name = getConfig().getString(path);
            // Same lookup as soundOrDefault: a missing path or an unknown name gives the fallback.
            return name != null ? Particle.valueOf(name) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Sendet eine Server-weite Ankuendigung, wenn der soeben gewonnene Reward selten genug ist
     * (seine Chance als Prozentwert nicht ueber der konfigurierten Schwelle liegt).
     */
    public void maybeBroadcastRareWin(Player player, Crate crate, Reward reward, double totalChance) {
        if (!getConfig().getBoolean("broadcast.enabled", true)) {
            return;
        }
        // Stops a division by zero or a negative total below.
        if (totalChance <= 0) {
            return;
        }
        // For example, chance 5 out of a total of 200 is 2.5%, which is at or under the default
        // threshold of 10, so it is broadcast; 30 out of 200 is 15%, so it is not. A value equal
        // to the threshold still counts.
        double percent = (reward.getChance() / totalChance) * 100.0;
        double threshold = getConfig().getDouble("broadcast.threshold-percent", 10.0);
        if (percent > threshold) {
            return;
        }

        String format = getConfig().getString("broadcast.message",
                "&6%player% &7hat bei &6%crate% &7eine seltene Belohnung erhalten: &f%reward%&7!");
        // Names are put in before colouring, so colour codes in the crate or reward display names
        // are translated as well.
        String message = color(format
                .replace("%player%", player.getName())
                .replace("%crate%", crate.getDisplayName())
                .replace("%reward%", reward.getDisplayName()));

        Bukkit.broadcastMessage(message);
    }
}
