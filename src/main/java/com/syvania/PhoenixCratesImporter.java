package com.syvania;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Importiert Kisten aus dem Plugin <b>PhoenixCratesLite</b> in das
 * SyvaNia-Format.
 *
 * <p>Die Kisten-Dateien liegen als <code>.yml</code> in
 * <code>plugins/PhoenixCratesLite/crates/</code>.
 *
 * <p>Pro Belohnung werden Gewicht (bzw. Prozent als Fallback), ID und ein
 * Item übernommen. Das Item stammt aus <code>win-items</code> oder, falls
 * dort keines gefunden wird, aus <code>display-item</code>.
 * <code>custom:</code>-Items werden aus <code>internal-storage.items</code>
 * derselben Datei gelesen. Belohnungen ohne verwertbares Item werden
 * übersprungen; die importierte Kiste ersetzt eine bestehende gleicher ID.
 */
public class PhoenixCratesImporter {

    private final SyvaNia plugin;

    public PhoenixCratesImporter(SyvaNia plugin) {
        this.plugin = plugin;
    }

    /** Ergebnis eines Import-Versuchs. */
    public record ImportResult(
        boolean success,
        String message,
        Crate crate,
        int importedRewards,
        int skippedRewards) {

        static ImportResult failure(String message) {
            return new ImportResult(false, message, null, 0, 0);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Öffentliche API                                                    */
    /* ------------------------------------------------------------------ */

    /** Pfad zum Phoenix-Ordner: <code>plugins/PhoenixCratesLite/crates/</code>. */
    public File getPhoenixCratesFolder() {
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        return new File(pluginsFolder,
            "PhoenixCratesLite" + File.separator + "crates");
    }

    /** Sortierte Liste der Dateinamen der Kisten-Dateien im Phoenix-Ordner. */
    public List<String> listAvailableCrateFiles() {
        File folder = getPhoenixCratesFolder();
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        for (File f : files) {
            ids.add(f.getName());
        }
        Collections.sort(ids);
        return ids;
    }

    /** Importiert eine Phoenix-Kiste (per ID ohne Endung oder per Dateiname). */
    public ImportResult importCrate(String phoenixIdOrFile, String targetId) {
        String lower = phoenixIdOrFile.toLowerCase(Locale.ROOT);
        // Only the suffix check ignores case; the original spelling is kept, so on case-sensitive
        // file systems the name must match the file exactly.
        String fileName = lower.endsWith(".yml") ? phoenixIdOrFile : phoenixIdOrFile + ".yml";
        File file = new File(getPhoenixCratesFolder(), fileName);
        if (!file.isFile()) {
            return ImportResult.failure("Datei nicht gefunden: " + file.getPath());
        }
        return importCrate(file, targetId);
    }

    /**
     * @param targetIdOverride Ziel-ID in SyvaNia (wird in Kleinbuchstaben
     *                         umgewandelt). Wenn null oder leer, wird die
     *                         Phoenix-<code>identifier</code> übernommen.
     */
    public ImportResult importCrate(File file, String targetIdOverride) {
        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            return ImportResult.failure("Konnte Datei nicht lesen: " + e.getMessage());
        }

        // Ziel-ID bestimmen
        String fallbackId = file.getName().replaceFirst("(?i)\\.yml$", "");
        String identifier = yaml.getString("identifier", fallbackId);
        String effectiveId = (targetIdOverride != null && !targetIdOverride.isBlank())
            ? targetIdOverride.toLowerCase(Locale.ROOT)
            : identifier.toLowerCase(Locale.ROOT);

        String displayName = yaml.getString("display-name", identifier);
        Crate crate = new Crate(effectiveId);
        crate.setDisplayName(displayName);

        int imported = 0;
        int skipped = 0;
        ConfigurationSection internalItems = yaml.getConfigurationSection("internal-storage.items");
        ConfigurationSection rewardsSection = yaml.getConfigurationSection("rewards");

        if (rewardsSection != null) {
            // Entries that are not sections are skipped without being counted, so the skipped
            // total covers only disabled rewards and rewards without an item.
            for (String key : rewardsSection.getKeys(false)) {
                ConfigurationSection r = rewardsSection.getConfigurationSection(key);
                if (r == null) {
                    continue;
                }
                if (!r.getBoolean("enabled", true)) {
                    skipped++;
                    continue;
                }

                ItemStack item = extractRewardItem(r, internalItems);
                if (item == null) {
                    skipped++;
                    continue;
                }

                // weight is preferred, and percentage is only used when weight is absent; a zero
                // or negative value becomes 1.0, so such rewards still get drawn.
                double weight = r.getDouble("weight", r.getDouble("percentage", 1.0));
                if (weight <= 0) {
                    weight = 1.0;
                }

                String rewardId = r.getString("identifier");
                if (rewardId == null || rewardId.isBlank()) {
                    rewardId = "reward-" + key;
                }
                // ID eindeutig machen
                rewardId = uniqueRewardId(crate, rewardId);

                crate.addReward(new Reward(rewardId, item, weight));
                imported++;
            }
        }

        // A file with no usable rewards never reaches importOrReplace, so an existing crate with
        // the same ID is left untouched.
        if (imported == 0) {
            return ImportResult.failure("Keine gültigen Belohnungen (mit Item) in der Datei gefunden.");
        }

        // Kiste registrieren (oder bestehende ersetzen)
        plugin.getCrateManager().importOrReplace(crate);
        return new ImportResult(true, null, crate, imported, skipped);
    }

    /* ------------------------------------------------------------------ */
    /*  Item-Extraktion                                                    */
    /* ------------------------------------------------------------------ */

    /**
     * Liefert das Haupt-Item für eine Phoenix-Belohnung.
     *
     * Reihenfolge:
     * <ol>
     *   <li>das erste gültige Item unter <code>win-items.*</code> (als Sektionen)</li>
     *   <li>sonst das erste gültige Item der Liste <code>win-items</code></li>
     *   <li>die Sektion <code>display-item</code></li>
     *   <li>ein direkt gespeichertes <code>display-item</code></li>
     * </ol>
     */
    private ItemStack extractRewardItem(ConfigurationSection rewardSection, ConfigurationSection internalItems) {
        // win-items als Maps
        ConfigurationSection winItems = rewardSection.getConfigurationSection("win-items");
        // When win-items is a section, the list form is never tried, even if none of its entries
        // produce an item.
        if (winItems != null) {
            for (String key : winItems.getKeys(false)) {
                ConfigurationSection entry = winItems.getConfigurationSection(key);
                ItemStack item = coerceSimpleItem(entry, internalItems);
                if (item != null) {
                    return item;
                }
            }
        } else {
            // alternative Variante: win-items als Liste serialisierter Items
            List<?> list = rewardSection.getList("win-items");
            if (list != null) {
                for (Object entry : list) {
                    ItemStack item = coerceItemStack(entry);
                    if (item != null) {
                        return item;
                    }
                }
            }
        }

        // Fallback: display-item aus der Belohnung
        ConfigurationSection displayItemSec = rewardSection.getConfigurationSection("display-item");
        // The section form of display-item is tried first; a display-item that is a serialized
        // stack or a map is handled by the final fallback below.
        ItemStack item = coerceSimpleItem(displayItemSec, internalItems);
        if (item != null) {
            return item;
        }

        Object displayItemObj = rewardSection.get("display-item");
        return coerceItemStack(displayItemObj);
    }

    /**
     * Erzeugt ein ItemStack aus einer Item-Sektion der Form
     * {@code { material: ..., amount: ..., display-name: ..., lore: [...] }}.
     * Beim {@code custom:}-Präfix wird das Item unter dem Schlüssel dahinter
     * aus {@code internalItems} kopiert.
     */
    private ItemStack coerceSimpleItem(ConfigurationSection section, ConfigurationSection internalItems) {
        if (section == null) {
            return null;
        }
        String materialName = section.getString("material");
        if (materialName == null || materialName.isBlank()) {
            return null;
        }

        // An amount of zero or a negative amount is raised to 1, and this also overrides the
        // amount stored in a custom template.
        int amount = Math.max(1, section.getInt("amount", 1));

        // custom:<schlüssel> -> Item aus internal-storage.items
        if (materialName.toLowerCase(Locale.ROOT).startsWith("custom:")) {
            // The prefix check ignores case, but the key after "custom:" keeps its exact spelling
            // when it is looked up.
            String indexKey = materialName.substring("custom:".length());
            if (internalItems == null) {
                return null;
            }
            ItemStack template = internalItems.getItemStack(indexKey);
            if (template == null) {
                return null;
            }
            // The clone keeps the template inside the loaded configuration from being changed by
            // setAmount.
            ItemStack copy = template.clone();
            copy.setAmount(amount);
            return copy;
        }

        // Upper-casing the name lets lowercase Phoenix material names match; AIR is rejected
        // because it cannot be used as a reward item.
        Material material = Material.matchMaterial(materialName.toUpperCase(Locale.ROOT));
        if (material == null || material.isAir()) {
            return null;
        }

        ItemStack item = new ItemStack(material, amount);
        String displayName = section.getString("display-name");
        List<String> lore = section.getStringList("lore");
        // Item meta is only touched when there is a name or lore, so plain items keep their
        // default meta.
        if (displayName != null && !displayName.isBlank() || !lore.isEmpty()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (displayName != null && !displayName.isBlank()) {
                    meta.setDisplayName(plugin.color(displayName));
                }
                if (!lore.isEmpty()) {
                    List<String> coloredLore = new ArrayList<>();
                    for (String l : lore) {
                        coloredLore.add(plugin.color(l));
                    }
                    meta.setLore(coloredLore);
                }
                item.setItemMeta(meta);
            }
        }
        return item;
    }

    /**
     * Wandelt ein ItemStack oder eine serialisierte ItemStack-Map in ein
     * ItemStack um. Gibt null zurück, wenn das Objekt kein gültiges Item
     * repräsentiert.
     */
    private ItemStack coerceItemStack(Object obj) {
        if (obj instanceof ItemStack stack) {
            // An existing stack is returned as is, without making a copy.
            return stack;
        }
        if (obj instanceof Map<?, ?> map) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, ?> typed = (Map<String, ?>) map;
                // If the map describes some other serializable type, the cast throws, and the
                // catch turns that into null.
                return (ItemStack) ConfigurationSerialization.deserializeObject(typed);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /* ------------------------------------------------------------------ */
    /*  Hilfsfunktionen                                                    */
    /* ------------------------------------------------------------------ */

    private String uniqueRewardId(Crate crate, String base) {
        String id = base;
        int suffix = 1;
        // The suffix starts at 2, so the first duplicate of "x" becomes "x-2".
        while (containsRewardId(crate, id)) {
            suffix++;
            id = base + "-" + suffix;
        }
        return id;
    }

    private boolean containsRewardId(Crate crate, String id) {
        for (Reward r : crate.getRewards()) {
            if (r.getId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }
}
