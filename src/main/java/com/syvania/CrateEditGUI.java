/*
 * Builds and drives the plugin's chest menus: a paged crate list, a per-crate editor, a
 * reward-type chooser, a read-only reward preview, a key shop and a global settings screen. Each
 * open method builds a fresh inventory whose CrateMenuHolder records the menu type, the crate id
 * and the page. onClick cancels every click in such an inventory and sends it to the handler for
 * that type, which reads fixed button slots or ids stamped into item data. Actions that need typed
 * text store a PendingInput for the player and close the menu; onChat then takes the next chat
 * line, runs the work on the main thread and reopens a menu. Crate changes are saved through the
 * crate manager and settings through the plugin config, while deleting a crate and buying a key
 * both need a second click within five seconds, tracked per player.
 */
package com.syvania;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Inventory GUIs for browsing, creating and editing crates, editing rewards, and configuring
 * plugin settings. All inventories are tagged with {@link CrateMenuHolder} so {@link #onClick}
 * can distinctly identify which menu was clicked without relying on fragile title comparisons.
 */
public class CrateEditGUI implements Listener {

    /**
     * Central plugin object, used here for config access, the crate manager, economy, holograms,
     * particles, message sending and colour formatting.
     */
    private final SyvaNia plugin;
    /**
     * Data key written onto crate icons in the list and the shop, so a click maps back to a crate
     * id without depending on the icon's name or slot. The same key instance is used for writing
     * and reading.
     */
    private final NamespacedKey crateIdKey;
    /**
     * Data key written onto reward icons in the editor; the shift-click removal in
     * handleEditorClick reads it to find the reward id to remove.
     */
    private final NamespacedKey rewardIdKey;

    /**
     * Kind of chat answer a player currently owes; onChat branches on it to decide how to parse
     * the message and what to change.
     */
    private enum InputType { CREATE_CRATE, RENAME_CRATE, SET_PRICE, ADD_ITEM_REWARD, ADD_MONEY_REWARD, ADD_COMMAND_REWARD, SET_MONEY_CURRENCY_NAME, SET_MONEY_SYMBOL }
    /**
     * Per-player chat state. crateId is null for crate creation and for the two money settings.
     * pendingItem is set only for ADD_ITEM_REWARD and holds a clone of the main-hand item taken at
     * click time, so changing the hand before typing does not change the reward.
     */
    private record PendingInput(InputType type, String crateId, ItemStack pendingItem) {
        /**
         * Shorthand for input types that carry no item.
         */
        PendingInput(InputType type, String crateId) { this(type, crateId, null); }
    }
    /**
     * First-stage delete click; a second click counts only for the same crate id and while the
     * current time in epoch milliseconds is below expiresAt.
     */
    private record DeleteConfirm(String crateId, long expiresAt) {}
    /** Pending first-stage confirmation in the SHOP GUI (like the delete inside the editor: two clicks). */
    private record BuyConfirm(String crateId, long expiresAt) {}
    /**
     * Concurrent because onChat reads and removes entries on Paper's asynchronous chat thread,
     * while click handlers write on the main thread. A player holds at most one pending input, so
     * a new prompt replaces any earlier one.
     */
    private final Map<UUID, PendingInput> pendingInput = new ConcurrentHashMap<>();
    /**
     * Accessed only from click handling on the main thread. A new first click overwrites the
     * entry, and a confirmed delete removes it.
     */
    private final Map<UUID, DeleteConfirm> pendingDelete = new HashMap<>();
    /**
     * Shop counterpart of pendingDelete: armed by a plain click on a key icon and consumed by a
     * second plain click on the same crate before expiry.
     */
    private final Map<UUID, BuyConfirm> pendingBuyConfirm = new HashMap<>();

    // Layout: 4 rows x 7 columns of content slots inside a glass border
    private static final int PER_PAGE = 28;
    /**
     * Content slot indices in row-major order; item i of a page goes into CONTENT_SLOTS[i], and
     * the settings menu uses the same array to place setting i.
     */
    private static final int[] CONTENT_SLOTS = buildContentSlots();

    // Values cycled through in the settings GUI
    private static final Material[] KEY_MATERIALS = {
            Material.TRIPWIRE_HOOK, Material.GOLD_NUGGET, Material.NAUTILUS_SHELL,
            Material.ENDER_EYE, Material.FEATHER, Material.PAPER, Material.TOTEM_OF_UNDYING
    };
    /**
     * Tick sounds the settings menu cycles through; a configured sound not in this array starts
     * the cycle from index 0.
     */
    private static final Sound[] TICK_SOUNDS = {
            Sound.UI_BUTTON_CLICK, Sound.BLOCK_NOTE_BLOCK_PLING, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, Sound.BLOCK_AMETHYST_BLOCK_CHIME
    };
    /**
     * Win sounds the settings menu cycles through, with the same index-0 fallback for a configured
     * sound that is not listed.
     */
    private static final Sound[] WIN_SOUNDS = {
            Sound.ENTITY_GENERIC_EXPLODE, Sound.ENTITY_PLAYER_LEVELUP, Sound.ENTITY_ENDER_DRAGON_GROWL, Sound.UI_TOAST_CHALLENGE_COMPLETE, Sound.ENTITY_FIREWORK_ROCKET_BLAST
    };
    /**
     * Choices cycled by editor slot 4. Index 0 is null and stands for no effect, so a crate
     * without an effect steps forward to FLAME and backward to ASH, the last of the 22 entries.
     */
    private static final Particle[] CRATE_PARTICLE_OPTIONS = {
            null, // null = off
            Particle.FLAME, Particle.SOUL_FIRE_FLAME, Particle.SMALL_FLAME,
            Particle.END_ROD, Particle.ENCHANT, Particle.PORTAL, Particle.REVERSE_PORTAL,
            Particle.HAPPY_VILLAGER, Particle.WITCH, Particle.HEART,
            Particle.TOTEM_OF_UNDYING, Particle.CRIT, Particle.GLOW,
            Particle.SNOWFLAKE, Particle.CHERRY_LEAVES, Particle.FIREFLY,
            Particle.DRIPPING_HONEY, Particle.CLOUD, Particle.DRAGON_BREATH,
            Particle.SQUID_INK, Particle.ASH
    };

    // Settings-GUI Layout (54 Slots)
    private static final int TOTAL_SETTINGS = 18;
    /**
     * Setting indices double as positions in CONTENT_SLOTS, so setting idx is drawn at
     * CONTENT_SLOTS[idx]: index 0 at slot 10, index 7 at slot 19 (row 2, column 1) and IDX_RESET
     * 17 at slot 31. TOTAL_SETTINGS must match the number of indices, and must not exceed
     * PER_PAGE.
     */
    private static final int IDX_KEY_MATERIAL = 0;
    private static final int IDX_BROADCAST_TOGGLE = 1;
    private static final int IDX_BROADCAST_THRESHOLD = 2;
    private static final int IDX_CIRCLE_RADIUS = 3;
    private static final int IDX_CIRCLE_DURATION = 4;
    private static final int IDX_CIRCLE_COUNT = 5;
    private static final int IDX_FLIGHT_DURATION = 6;
    private static final int IDX_TICK_SOUND = 7;
    private static final int IDX_WIN_SOUND = 8;
    private static final int IDX_HOLOGRAM_TOGGLE = 9;
    private static final int IDX_HOLOGRAM_HEIGHT = 10;
    private static final int IDX_PREVIEW_TOGGLE = 11;
    private static final int IDX_MONEY_CURRENCY_NAME = 12;
    private static final int IDX_MONEY_SYMBOL = 13;
    private static final int IDX_PARTICLES_TOGGLE = 14;
    private static final int IDX_PARTICLES_COUNT = 15;
    private static final int IDX_PARTICLES_INTERVAL = 16;
    private static final int IDX_RESET = 17;

    /**
     * Both keys are namespaced to the plugin, so the ids they store are read back only through
     * these same keys.
     */
    public CrateEditGUI(SyvaNia plugin) {
        this.plugin = plugin;
        this.crateIdKey = new NamespacedKey(plugin, "gui-crate-id");
        this.rewardIdKey = new NamespacedKey(plugin, "gui-reward-id");
    }

    /**
     * Fills rows 1 to 4 and columns 1 to 7 of a 9-wide grid, so row 1 column 1 gives 1*9+1 = 10
     * and row 4 column 7 gives 43. Row 0, row 5 and columns 0 and 8 are left out; they form the
     * glass frame and the button bar.
     */
    private static int[] buildContentSlots() {
        int[] slots = new int[PER_PAGE];
        int idx = 0;
        for (int row = 1; row <= 4; row++)
            for (int col = 1; col <= 7; col++)
                slots[idx++] = row * 9 + col;
        return slots;
    }

    /**
     * Linear scan over the 28 content slots; fillBorder uses it to decide which slots get a pane.
     */
    private boolean isContentSlot(int slot) {
        for (int s : CONTENT_SLOTS) if (s == slot) return true;
        return false;
    }

    // =========================================================================
    // Menu rendering
    // =========================================================================

    /** Primary list entry point: renders page 0. Navigation calls {@link #openList(Player, int)}. */
    public void openList(Player player) {
        openList(player, 0);
    }

    /**
     * Clamps the requested page to the valid range, so the navigation handlers can pass page-1 or
     * page+1 without checking bounds. maxPage comes from (count-1)/28: 29 crates give 28/28 = 1,
     * so pages 0 and 1; no crates give (-1)/28, which Java truncates to 0, so one empty page.
     */
    public void openList(Player player, int page) {
        // Copied into a list so crates can be addressed by index; their order is whatever order
        // the crate manager's map yields.
        List<Crate> crates = new ArrayList<>(plugin.getCrateManager().getCrates().values());
        int maxPage = Math.max(0, (crates.size() - 1) / PER_PAGE);
        page = Math.max(0, Math.min(page, maxPage));

        // The holder is created first because createInventory takes it, and the inventory is
        // attached right after so the holder can return it.
        CrateMenuHolder holder = new CrateMenuHolder(CrateMenuHolder.Type.LIST, null, page);
        Inventory inv = Bukkit.createInventory(holder, 54, plugin.color("&8SyvaNia &7- Crates"));
        holder.setInventory(inv);
        fillBorder(inv);

        // First crate index for this page, e.g. page 1 starts at crate 28. The loop stops at
        // PER_PAGE items or at the end of the list.
        int start = page * PER_PAGE;
        for (int i = 0; i < PER_PAGE && start + i < crates.size(); i++) {
            inv.setItem(CONTENT_SLOTS[i], buildCrateIcon(crates.get(start + i)));
        }

        // Arrows appear only when the neighbouring page exists, otherwise a pane is shown. A click
        // on that pane still reaches the slot-45 or slot-53 branch, but the clamp makes it redraw
        // the same page.
        inv.setItem(45, page > 0 ? navItem(Material.ARROW, "&e\u00ab Vorherige Seite") : blank());
        inv.setItem(49, namedItem(Material.BOOK, "&6Seite " + (page + 1) + "/" + (maxPage + 1)));
        inv.setItem(53, page < maxPage ? navItem(Material.ARROW, "&eN\u00e4chste Seite \u00bb") : blank());
        // Slot 48 starts crate creation through chat, and slot 50 opens settings; both slot
        // numbers must match handleListClick.
        inv.setItem(48, namedItem(Material.EMERALD, "&aNeue Crate erstellen",
                "&7Klicke und schreibe die ID", "&7in den Chat."));
        inv.setItem(50, namedItem(Material.COMPARATOR, "&6Einstellungen",
                "&7Globale SyvaNia-Einstellungen"));

        // Opening a new inventory replaces whatever menu the player had open, which is how every
        // menu switch in this class works.
        player.openInventory(inv);
    }

    /** Opens the editor GUI for a specific crate. Shows its rewards as content items. */
    public void openEditor(Player player, Crate crate, int page) {
        List<Reward> rewards = crate.getRewards();
        int maxPage = Math.max(0, (rewards.size() - 1) / PER_PAGE);
        page = Math.max(0, Math.min(page, maxPage));

        CrateMenuHolder holder = new CrateMenuHolder(CrateMenuHolder.Type.EDITOR, crate.getId(), page);
        Inventory inv = Bukkit.createInventory(holder, 54, plugin.color("&8Bearbeite: &6" + crate.getDisplayName()));
        holder.setInventory(inv);
        fillBorder(inv);

        int start = page * PER_PAGE;
        // The chance sum is computed once and shared by all icons, so every percentage on the page
        // uses the same denominator.
        double total = crate.totalChance();
        for (int i = 0; i < PER_PAGE && start + i < rewards.size(); i++) {
            inv.setItem(CONTENT_SLOTS[i], buildRewardIcon(rewards.get(start + i), total));
        }

        inv.setItem(45, navItem(Material.BARRIER, "&c\u00ab Zur\u00fcck zur Liste"));
        inv.setItem(46, namedItem(Material.NAME_TAG, "&eCrate umbenennen",
                "&7Klicke und schreibe den", "&7neuen Namen in den Chat."));
        // The price line shows the formatted price only when the crate is for sale. The last line
        // depends on whether the shop is enabled and reads as a warning when it is not.
        inv.setItem(48, namedItem(Material.GOLD_INGOT, "&6Key-Preis festlegen",
                "&7Aktuell: &f" + (crate.isForSale() ? plugin.formatCurrency(crate.getKeyPrice()) : "nicht k\u00e4uflich"),
                "&7Klicke und schreibe den", "&7neuen Preis in den Chat.",
                plugin.isShopEnabled() ? "&8(0 = nicht k\u00e4uflich)" : "&cVault/Economy nicht gefunden"));
        // Icon and text show the current daily state; a click on slot 50 flips it and redraws the
        // whole editor.
        inv.setItem(50, crate.isDaily()
                ? namedItem(Material.CLOCK, "&6Daily-Crate: &aAn", "&7Kein Schl\u00fcssel n\u00f6tig -",
                "&7stattdessen Cooldown pro Spieler.", "&eKlick zum Umschalten")
                : namedItem(Material.TRIPWIRE_HOOK, "&6Daily-Crate: &cAus", "&7Ben\u00f6tigt normal einen",
                "&7Schl\u00fcssel zum \u00d6ffnen.", "&eKlick zum Umschalten"));
        inv.setItem(47, page > 0 ? navItem(Material.ARROW, "&e\u00ab Vorherige Seite") : blank());
        // The page book also lists the reward count and whether a world location is set, and
        // suggests the setlocation command when none is set.
        inv.setItem(49, namedItem(Material.BOOK, "&6Seite " + (page + 1) + "/" + (maxPage + 1),
                "&7" + rewards.size() + " Belohnung(en)",
                crate.getLocation() != null ? "&aStandort gesetzt" : "&c/crate setlocation " + crate.getId()));
        inv.setItem(51, page < maxPage ? navItem(Material.ARROW, "&eN\u00e4chste Seite \u00bb") : blank());
        inv.setItem(52, namedItem(Material.SPYGLASS, "&bVorschau anzeigen", "&7Zeigt die Crate wie",
                "&7Spieler sie sehen."));
        // The lore states the same five-second window that handleEditorClick enforces with the
        // 5000 ms expiry.
        inv.setItem(53, namedItem(Material.TNT, "&cCrate l\u00f6schen", "&7Klicke erneut innerhalb von",
                "&75 Sekunden zum Best\u00e4tigen."));
        inv.setItem(44, namedItem(Material.EMERALD_BLOCK, "&aBelohnung hinzuf\u00fcgen", "&7Item aus Hand, Geld-Reward",
                "&7oder Command-Reward."));

        // Partikel-Controls: Slot 4 = Partikel-Effekt, Slot 5 = Partikel-Animation
        inv.setItem(4, buildParticleIcon(crate));
        // The particle controls are drawn last in the top frame; clicks on them update only these
        // two slots in place.
        inv.setItem(5, buildParticleAnimationIcon(crate));

        player.openInventory(inv);
    }

    /** Icon for the crate's idle particle effect. Click cycles through {@link #CRATE_PARTICLE_OPTIONS}. */
    private ItemStack buildParticleIcon(Crate crate) {
        // A null effect means no particles; gray dye marks it as off, and blaze powder marks an
        // active effect.
        Particle current = crate.getParticleEffect();
        Material mat = (current == null) ? Material.GRAY_DYE : Material.BLAZE_POWDER;
        return namedItem(mat,
                "&6Partikel-Effekt",
                "&7Aktuell: &f" + (current == null ? "Aus" : current.name()),
                "&7Wird laufend am Crate-Standort", "&7angezeigt (Standort erforderlich).",
                "&eLinks: n\u00e4chstes  &7| &eRechts: vorheriges");
    }

    /** Icon for how the idle particles move around the crate. */
    private ItemStack buildParticleAnimationIcon(Crate crate) {
        // A switch expression over an enum without a default must cover every constant, so adding
        // an animation type breaks compilation until a material is chosen here. A null type would
        // throw at the switch.
        ParticleAnimationType current = crate.getParticleAnimationType();
        Material mat = switch (current) {
            case STATIC -> Material.FIREWORK_STAR;
            case RING -> Material.ENDER_EYE;
            case HELIX -> Material.NAUTILUS_SHELL;
            case SPHERE -> Material.DRAGON_BREATH;
            case WAVE -> Material.PRISMARINE_CRYSTALS;
        };
        return namedItem(mat,
                "&6Partikel-Animation",
                "&7Aktuell: &f" + current.getDisplayName(),
                "&7Bestimmt, wie sich die Idle-", "&7Partikel um die Crate bewegen.",
                "&eLinks: n\u00e4chstes  &7| &eRechts: vorheriges");
    }

    // =========================================================================
    // Quick-Add: "RewardChooser" GUI
    // =========================================================================

    /** Opens the 3-button chooser GUI from which a reward type can be picked. */
    public void openRewardChooser(Player player, Crate crate) {
        // The 27-slot chooser carries the crate id in its holder, so the click handler knows which
        // crate the new reward belongs to; the page is unused and set to 0.
        CrateMenuHolder holder = new CrateMenuHolder(CrateMenuHolder.Type.REWARD_CHOOSER, crate.getId(), 0);
        Inventory inv = Bukkit.createInventory(holder, 27, plugin.color("&8Belohnung hinzuf\u00fcgen"));
        holder.setInventory(inv);
        fillBorder27(inv);

        // Button slots 11, 13, 15 and 22 must match both the free slots in fillBorder27 and the
        // branches in handleRewardChooserClick.
        inv.setItem(11, namedItem(Material.CHEST, "&6Item aus Hand hinzuf\u00fcgen",
                "&7Nimmt das Item aus deiner", "&7Hand als Belohnung.",
                "&eKlick, danach Chance in den Chat schreiben."));
        inv.setItem(13, namedItem(Material.PAPER, "&aGeld-Reward hinzuf\u00fcgen",
                "&7Spieler erh\u00e4lt direkt Geld", "&7\u00fcber Vault (kein Item).",
                "&eKlick, danach '<Betrag> <Chance>' schreiben,",
                "&e z.B. '5000 1'"));
        inv.setItem(15, namedItem(Material.COMMAND_BLOCK, "&bCommand-Reward hinzuf\u00fcgen",
                "&7F\u00fchrt beim Gewinn einen", "&7Konsolenbefehl aus (%player%).",
                "&eKlick, danach '<Chance>;<Befehl>' schreiben,",
                "&e z.B. '1;give %player% diamond 1'"));
        inv.setItem(22, navItem(Material.BARRIER, "&c\u00ab Zur\u00fcck zur Crate"));

        player.openInventory(inv);
    }

    /** Fills every slot of the chooser except its buttons with glass panes. */
    private void fillBorder27(Inventory inv) {
        // Each slot gets its own clone of one pane, so no two slots share an item instance; only
        // the four listed slots stay free.
        ItemStack pane = blank();
        // Slots kept free for the three options and the back button.
        int[] contentSlots = {11, 13, 15, 22};
        for (int i = 0; i < inv.getSize(); i++) {
            boolean isContent = false;
            for (int s : contentSlots) if (s == i) { isContent = true; break; }
            if (!isContent) inv.setItem(i, pane.clone());
        }
    }

    /** Opens a preview GUI for a crate, showing the rewards without any admin controls. */
    public void openPreview(Player player, Crate crate) {
        // Starts at page 0; paging calls the three-argument form.
        openPreview(player, crate, 0);
    }

    /**
     * Read-only reward view using the same paging math as the editor. It has no reward ids or
     * admin buttons, so clicks on content do nothing; only slots 47, 49 and 51 react.
     */
    public void openPreview(Player player, Crate crate, int page) {
        List<Reward> rewards = crate.getRewards();
        int maxPage = Math.max(0, (rewards.size() - 1) / PER_PAGE);
        page = Math.max(0, Math.min(page, maxPage));

        CrateMenuHolder holder = new CrateMenuHolder(CrateMenuHolder.Type.PREVIEW, crate.getId(), page);
        Inventory inv = Bukkit.createInventory(holder, 54, plugin.color("&8Vorschau: &6" + crate.getDisplayName()));
        holder.setInventory(inv);
        fillBorder(inv);

        int start = page * PER_PAGE;
        // Same denominator as the editor, so preview and editor show matching percentages.
        double total = crate.totalChance();
        for (int i = 0; i < PER_PAGE && start + i < rewards.size(); i++) {
            inv.setItem(CONTENT_SLOTS[i], buildPreviewIcon(rewards.get(start + i), total));
        }

        // With no rewards, slot 45 shows a notice instead of the page counter.
        if (rewards.isEmpty()) {
            inv.setItem(45, namedItem(Material.BARRIER, "&cKeine Belohnungen konfiguriert"));
        } else {
            inv.setItem(45, namedItem(Material.BOOK, "&6Seite " + (page + 1) + "/" + (maxPage + 1)));
        }

        inv.setItem(47, page > 0 ? navItem(Material.ARROW, "&e\u00ab Vorherige Seite") : blank());
        inv.setItem(51, page < maxPage ? navItem(Material.ARROW, "&eN\u00e4chste Seite \u00bb") : blank());
        inv.setItem(49, namedItem(Material.BARRIER, "&cVerlassen"));

        player.openInventory(inv);
    }

    /** Opens the settings GUI for global plugin configuration. */
    public void openSettings(Player player) {
        // All 18 settings fit on one page, so the holder page is always 0 and no paging buttons
        // are drawn.
        CrateMenuHolder holder = new CrateMenuHolder(CrateMenuHolder.Type.SETTINGS, null, 0);
        Inventory inv = Bukkit.createInventory(holder, 54, plugin.color("&8SyvaNia &7- Einstellungen"));
        holder.setInventory(inv);
        fillBorder(inv);

        for (int i = 0; i < TOTAL_SETTINGS; i++) {
            inv.setItem(CONTENT_SLOTS[i], buildSettingItem(i));
        }

        // Slot 45 is the only non-setting button; handleSettingsClick checks it before mapping
        // slots to settings.
        inv.setItem(45, navItem(Material.BARRIER, "&c\u00ab Zur\u00fcck zur Liste"));
        player.openInventory(inv);
    }

    /**
     * Lists only crates that are for sale, so page count and clamping use the filtered count
     * rather than the total number of crates. The title comes from the config key shop.gui-title,
     * with a built-in default.
     */
    public void openShop(Player player, int page) {
        List<Crate> forSale = new ArrayList<>();
        for (Crate crate : plugin.getCrateManager().getCrates().values()) {
            if (crate.isForSale()) {
                forSale.add(crate);
            }
        }
        int maxPage = Math.max(0, (forSale.size() - 1) / PER_PAGE);
        page = Math.max(0, Math.min(page, maxPage));

        CrateMenuHolder holder = new CrateMenuHolder(CrateMenuHolder.Type.SHOP, null, page);
        String title = plugin.getConfig().getString("shop.gui-title", "&8SyvaNia &7- Shop");
        Inventory inv = Bukkit.createInventory(holder, 54, plugin.color(title));
        holder.setInventory(inv);
        fillBorder(inv);

        int start = page * PER_PAGE;
        for (int i = 0; i < PER_PAGE && start + i < forSale.size(); i++) {
            inv.setItem(CONTENT_SLOTS[i], buildShopIcon(forSale.get(start + i), player));
        }

        if (forSale.isEmpty()) {
            inv.setItem(49, namedItem(Material.BARRIER, "&cKeine Crates k\u00e4uflich"));
        } else {
            // The balance and page counter are shown only when at least one crate is listed;
            // otherwise slot 49 holds a notice.
            inv.setItem(49, namedItem(Material.EMERALD, "&aDein Guthaben",
                    "&7" + plugin.formatCurrency(plugin.getEconomy().getBalance(player)),
                    "&7Seite " + (page + 1) + "/" + (maxPage + 1)));
        }
        inv.setItem(47, page > 0 ? navItem(Material.ARROW, "&e\u00ab Vorherige Seite") : blank());
        inv.setItem(51, page < maxPage ? navItem(Material.ARROW, "&eN\u00e4chste Seite \u00bb") : blank());
        inv.setItem(53, namedItem(Material.BARRIER, "&cVerlassen"));

        player.openInventory(inv);
    }

    // =========================================================================
    // Item builders
    // =========================================================================

    private ItemStack buildCrateIcon(Crate crate) {
        // A plain chest marks a crate without rewards, and an ender chest one that has rewards.
        Material mat = crate.getRewards().isEmpty() ? Material.CHEST : Material.ENDER_CHEST;
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.color("&6" + crate.getDisplayName()));
        List<String> lore = new ArrayList<>();
        lore.add(plugin.color("&7ID: &f" + crate.getId()));
        lore.add(plugin.color("&7Belohnungen: &f" + crate.getRewards().size()));
        lore.add(plugin.color(crate.getLocation() != null ? "&7Standort: &agesetzt" : "&7Standort: &cnicht gesetzt"));
        if (crate.isDaily()) lore.add(plugin.color("&bDaily-Crate &7(kein Schl\u00fcssel n\u00f6tig)"));
        lore.add(plugin.color("&eKlick zum Bearbeiten"));
        meta.setLore(lore);
        // handleListClick reads this id when the icon is clicked; panes carry no id and are
        // ignored.
        meta.getPersistentDataContainer().set(crateIdKey, PersistentDataType.STRING, crate.getId());
        item.setItemMeta(meta);
        return item;
    }

    /** For money rewards, shows the money reward item instead of the stored item. */
    private ItemStack rewardDisplayItem(Reward reward) {
        // Money rewards are drawn from their amount through plugin.buildMoneyRewardItem; every
        // other type shows its stored item.
        return reward.getType() == Reward.RewardType.MONEY
                ? plugin.buildMoneyRewardItem(reward.getMoneyAmount())
                : reward.getItem();
    }

    /**
     * Keeps any lore the item already has and appends a separator, the id, the type, the command
     * (command rewards only), the weight with its share and a removal hint. Share = chance / total
     * * 100; e.g. chance 2 of total 8 gives 25.0, and a total of 0 gives 0 so there is no division
     * by zero.
     */
    private ItemStack buildRewardIcon(Reward reward, double total) {
        ItemStack item = rewardDisplayItem(reward);
        ItemMeta meta = item.getItemMeta();
        // Falls back to a new meta for the item's material when the stack returns none, so lore
        // and the id stamp can still be written.
        if (meta == null) meta = Bukkit.getItemFactory().getItemMeta(item.getType());
        List<String> lore = new ArrayList<>();
        if (meta.hasLore() && meta.getLore() != null) lore.addAll(meta.getLore());
        double percent = total > 0 ? (reward.getChance() / total) * 100.0 : 0.0;
        lore.add(plugin.color("&8------------"));
        lore.add(plugin.color("&7ID: &f" + reward.getId()));
        lore.add(plugin.color("&7Typ: &f" + reward.getType().name()));
        if (reward.getType() == Reward.RewardType.COMMAND) {
            lore.add(plugin.color("&7Befehl: &f" + reward.getCommand()));
        }
        // Locale.GERMANY makes String.format use a decimal comma, so 25.0 is shown as "25,0".
        lore.add(plugin.color("&7Chance: &f" + reward.getChance() + " &7(&e" + String.format(Locale.GERMANY, "%.1f", percent) + "%&7)"));
        lore.add(plugin.color("&cShift-Klick zum Entfernen"));
        meta.setLore(lore);
        // Writing the reward id into item data is what lets shift-clicks in the editor identify
        // the reward.
        meta.getPersistentDataContainer().set(rewardIdKey, PersistentDataType.STRING, reward.getId());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Same share calculation as buildRewardIcon, but only the win chance is added and no id is
     * stamped, so preview icons cannot trigger edits.
     */
    private ItemStack buildPreviewIcon(Reward reward, double total) {
        ItemStack item = rewardDisplayItem(reward);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) meta = Bukkit.getItemFactory().getItemMeta(item.getType());
        List<String> lore = new ArrayList<>();
        if (meta.hasLore() && meta.getLore() != null) lore.addAll(meta.getLore());
        double percent = total > 0 ? (reward.getChance() / total) * 100.0 : 0.0;
        lore.add(plugin.color("&8------------"));
        lore.add(plugin.color("&7Gewinnchance: &e" + String.format(Locale.GERMANY, "%.1f", percent) + "%"));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /** Creates a shop preview icon for a sale crate. */
    private ItemStack buildShopIcon(Crate crate, Player player) {
        // Starts from a real key item built by plugin.createKey, so the shop shows what the buyer
        // will receive. Crate name, price, the buyer's balance (only when an economy is present)
        // and a buy hint are appended to its lore.
        ItemStack item = plugin.createKey(crate, 1);
        ItemMeta meta = item.getItemMeta();
        List<String> lore = new ArrayList<>();
        if (meta.hasLore() && meta.getLore() != null) lore.addAll(meta.getLore());
        lore.add(plugin.color("&8------------"));
        lore.add(plugin.color("&7Crate: &f" + crate.getDisplayName()));
        lore.add(plugin.color("&7Preis: &6" + plugin.formatCurrency(crate.getKeyPrice())));
        Economy economy = plugin.getEconomy();
        if (economy != null) {
            lore.add(plugin.color("&7Dein Guthaben: &f" + plugin.formatCurrency(economy.getBalance(player))));
        }
        lore.add(plugin.color("&eKlick, dann erneut oder Shift-Klick zum Kaufen"));
        meta.setLore(lore);
        // Store crate ID so the buy handler can identify which crate was clicked
        meta.getPersistentDataContainer().set(crateIdKey, PersistentDataType.STRING, crate.getId());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Reads each value with the same config key and default that applySettingClick uses, so the
     * displayed value is the one the next step starts from.
     */
    private ItemStack buildSettingItem(int idx) {
        FileConfiguration cfg = plugin.getConfig();
        return switch (idx) {
            case IDX_KEY_MATERIAL -> {
                // An unknown material name in the config is shown as TRIPWIRE_HOOK, which is also
                // the value applySettingClick cycles from.
                Material mat = Material.matchMaterial(cfg.getString("key.material", "TRIPWIRE_HOOK"));
                if (mat == null) mat = Material.TRIPWIRE_HOOK;
                yield namedItem(mat, "&6Key-Material", "&7Aktuell: &f" + mat.name(),
                        "&eLinks: n\u00e4chstes  &7| &eRechts: vorheriges");
            }
            case IDX_BROADCAST_TOGGLE -> toggleItem("Seltene-Belohnung-Broadcast", cfg.getBoolean("broadcast.enabled", true));
            // Left and right clicks step by 1, shift-clicks by 10; applySettingClick clamps the
            // result to the range 0 to 100.
            case IDX_BROADCAST_THRESHOLD -> namedItem(Material.COMPARATOR, "&6Broadcast-Schwelle",
                    "&7Aktuell: &f" + cfg.getDouble("broadcast.threshold-percent", 10.0) + "%",
                    "&eLinks: +1  &7| &eRechts: -1  &7| &eShift: \u00b110");
            case IDX_CIRCLE_RADIUS -> namedItem(Material.ENDER_PEARL, "&6Animations-Radius",
                    "&7Aktuell: &f" + cfg.getDouble("animation.circle.radius", 1.3D),
                    "&eLinks: +0.1  &7| &eRechts: -0.1  &7| &eShift: \u00b10.5");
            case IDX_CIRCLE_DURATION -> namedItem(Material.CLOCK, "&6Kreisrotation-Dauer",
                    "&7Aktuell: &f" + cfg.getInt("animation.circle.duration-ticks", 40) + " Ticks",
                    "&eLinks: +5  &7| &eRechts: -5  &7| &eShift: \u00b120");
            case IDX_CIRCLE_COUNT -> namedItem(Material.ITEM_FRAME, "&6Anzahl schwebender Items",
                    "&7Aktuell: &f" + cfg.getInt("animation.circle.item-count", 8),
                    "&eLinks: +1  &7| &eRechts: -1  &7| &eShift: \u00b15");
            case IDX_FLIGHT_DURATION -> namedItem(Material.FEATHER, "&6Flugdauer",
                    "&7Aktuell: &f" + cfg.getInt("animation.flight.duration-ticks", 25) + " Ticks",
                    "&eLinks: +5  &7| &eRechts: -5  &7| &eShift: \u00b120");
            // Shows the raw config string even when it names no sound; cycling falls back to the
            // first sound in the list in that case.
            case IDX_TICK_SOUND -> namedItem(Material.NOTE_BLOCK, "&6Tick-Sound",
                    "&7Aktuell: &f" + cfg.getString("animation.sound-tick", "UI_BUTTON_CLICK"),
                    "&eKlick zum Wechseln");
            case IDX_WIN_SOUND -> namedItem(Material.BELL, "&6Gewinn-Sound",
                    "&7Aktuell: &f" + cfg.getString("animation.sound-win", "ENTITY_GENERIC_EXPLODE"),
                    "&eKlick zum Wechseln");
            case IDX_HOLOGRAM_TOGGLE -> toggleItem("Hologramme", cfg.getBoolean("hologram.enabled", true));
            case IDX_HOLOGRAM_HEIGHT -> namedItem(Material.ARMOR_STAND, "&6Hologramm-H\u00f6he",
                    "&7Aktuell: &f" + cfg.getDouble("hologram.height-offset", 1.6D),
                    "&eLinks: +0.1  &7| &eRechts: -0.1  &7| &eShift: \u00b10.5");
            case IDX_PREVIEW_TOGGLE -> toggleItem("Vorschau (Linksklick)", cfg.getBoolean("preview.left-click-enabled", true));
            case IDX_MONEY_CURRENCY_NAME -> namedItem(Material.SUNFLOWER, "&6Geld-Reward W\u00e4hrungsname",
                    "&7Aktuell: &f" + cfg.getString("money-reward.currency-name", "Taler"),
                    "&eKlick und schreibe den", "&eneuen Namen in den Chat.");
            case IDX_MONEY_SYMBOL -> namedItem(Material.NAME_TAG, "&6Geld-Reward Symbol",
                    "&7Aktuell: &f" + cfg.getString("money-reward.symbol", ""),
                    "&eKlick und schreibe das", "&eneue Symbol in den Chat.");
            case IDX_PARTICLES_TOGGLE -> toggleItem("Crate-Partikel (global)", cfg.getBoolean("particles.enabled", true));
            case IDX_PARTICLES_COUNT -> namedItem(Material.BLAZE_POWDER, "&6Partikel-Anzahl",
                    "&7Aktuell: &f" + cfg.getInt("particles.count", 2) + " pro Durchlauf",
                    "&eLinks: +1  &7| &eRechts: -1  &7| &eShift: \u00b15");
            case IDX_PARTICLES_INTERVAL -> namedItem(Material.REPEATER, "&6Partikel-Intervall",
                    "&7Aktuell: &f" + cfg.getInt("particles.interval-ticks", 20) + " Ticks",
                    "&eLinks: +5  &7| &eRechts: -5  &7| &eShift: \u00b120");
            // Only a shift-right click resets; applySettingClick ignores every other click type on
            // this slot.
            case IDX_RESET -> namedItem(Material.BARRIER, "&cAlle Einstellungen zur\u00fccksetzen",
                    "&7Setzt alle Werte auf die", "&7Standardwerte zur\u00fcck.",
                    "&cShift-Rechtsklick zum Best\u00e4tigen");
            // Reached only for an index outside 0 to 17, which openSettings never passes.
            default -> namedItem(Material.STONE, "?");
        };
    }

    /**
     * Lime dye marks an enabled flag and gray dye a disabled one; all four toggle settings use
     * this builder.
     */
    private ItemStack toggleItem(String label, boolean enabled) {
        Material mat = enabled ? Material.LIME_DYE : Material.GRAY_DYE;
        return namedItem(mat, "&6" + label, "&7Status: " + (enabled ? "&aAn" : "&cAus"), "&eKlick zum Umschalten");
    }

    /**
     * Passes the name and every lore line through plugin.color. Lore is set only when at least one
     * line is given, so items without lore keep none.
     */
    private ItemStack namedItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.color(name));
        if (lore.length > 0) {
            List<String> loreList = new ArrayList<>();
            for (String line : lore) loreList.add(plugin.color(line));
            meta.setLore(loreList);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Navigation buttons are plain named items without lore; handlers recognise them by slot, not
     * by content.
     */
    private ItemStack navItem(Material mat, String name) {
        return namedItem(mat, name);
    }

    /**
     * Filler pane named with a single space; clicks on it fall through the handlers because it
     * matches no button slot and carries no id.
     */
    private ItemStack blank() {
        return namedItem(Material.GRAY_STAINED_GLASS_PANE, " ");
    }

    /**
     * Covers every slot that is not one of the 28 content slots. Buttons placed afterwards
     * overwrite panes, so this must run before they are set.
     */
    private void fillBorder(Inventory inv) {
        ItemStack pane = blank();
        for (int i = 0; i < inv.getSize(); i++) {
            if (!isContentSlot(i)) inv.setItem(i, pane.clone());
        }
    }

    // =========================================================================
    // Event handling
    // =========================================================================

    /**
     * Single dispatcher: identifies the menu by its {@link org.bukkit.inventory.InventoryHolder}
     * rather than by fragile title comparison. Every click inside a SyvaNia menu is cancelled
     * immediately so items can never be taken/moved around.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only inventories built by this class carry a CrateMenuHolder; clicks anywhere else are
        // left alone.
        if (!(event.getInventory().getHolder() instanceof CrateMenuHolder holder)) return;
        // Cancels before any other check, so no item can be taken from or moved into a menu,
        // including shift-clicks from the player's own inventory below it.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots number the menu first (0 to size-1) and the player's inventory after it;
        // clicks outside the window have a negative raw slot. Only clicks on the menu itself reach
        // the handlers.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getInventory().getSize()) return;

        // The clicked stack is passed on so handlers can read the crate or reward id stamped in
        // its data.
        ItemStack clicked = event.getCurrentItem();
        switch (holder.getType()) {
            case LIST -> handleListClick(player, holder, event.getRawSlot(), clicked);
            case EDITOR -> handleEditorClick(player, holder, event.getClick(), event.getRawSlot(), clicked);
            case SETTINGS -> handleSettingsClick(player, holder, event.getClick(), event.getRawSlot());
            case PREVIEW -> handlePreviewClick(player, holder, event.getRawSlot());
            case SHOP -> handleShopClick(player, holder, event.getClick(), event.getRawSlot(), clicked);
            case REWARD_CHOOSER -> handleRewardChooserClick(player, holder, event.getRawSlot());
        }
    }

    /**
     * Fixed buttons are checked first, then crate icons are resolved through their stamped id.
     * Panes and empty slots have no id and fall out at the null checks.
     */
    private void handleListClick(Player player, CrateMenuHolder holder, int slot, ItemStack clicked) {
        int page = holder.getPage();

        // page-1 can be -1 and page+1 can exceed the last page; openList clamps both.
        if (slot == 45) { openList(player, page - 1); return; }
        if (slot == 53) { openList(player, page + 1); return; }
        if (slot == 48) {
            // Creation has no crate yet, so crateId is null. Closing the menu lets the player type
            // in chat, where onChat picks up the answer.
            pendingInput.put(player.getUniqueId(), new PendingInput(InputType.CREATE_CRATE, null));
            player.closeInventory();
            player.sendMessage(plugin.color("&eSchreibe die ID der neuen Crate in den Chat. (&7'abbrechen' zum Abbrechen&e)"));
            return;
        }
        if (slot == 50) { openSettings(player); return; }
        if (clicked == null || !clicked.hasItemMeta()) return;

        String crateId = clicked.getItemMeta().getPersistentDataContainer().get(crateIdKey, PersistentDataType.STRING);
        if (crateId == null) return;
        // The crate may have been deleted since the list was drawn; then the click does nothing.
        plugin.getCrateManager().get(crateId).ifPresent(crate -> openEditor(player, crate, 0));
    }

    /**
     * Looks the crate up again by the holder's id on every click, because it may have been deleted
     * by another admin; if it is gone, the menu is closed. Particle buttons update in place, most
     * other buttons reopen a menu, and the rest of the clicks are treated as reward removals.
     */
    private void handleEditorClick(Player player, CrateMenuHolder holder, ClickType click, int slot, ItemStack clicked) {
        String crateId = holder.getCrateId();
        Optional<Crate> crateOpt = plugin.getCrateManager().get(crateId);
        if (crateOpt.isEmpty()) {
            player.closeInventory();
            return;
        }
        Crate crate = crateOpt.get();
        int page = holder.getPage();

        // Slot 4/5: Partikel-Effekt und Partikel-Animation
        if (slot == 4) {
            // Steps through CRATE_PARTICLE_OPTIONS, saves, then redraws only slot 4 in the open
            // top inventory, so the player keeps the current page.
            cycleParticle(crate, click);
            plugin.getCrateManager().save();
            player.getOpenInventory().getTopInventory().setItem(4, buildParticleIcon(crate));
            return;
        }
        if (slot == 5) {
            // Only left and shift-left go forward; right, middle and any other click type step
            // backward.
            boolean forward = click == ClickType.LEFT || click == ClickType.SHIFT_LEFT;
            crate.setParticleAnimationType(forward
                    ? crate.getParticleAnimationType().next()
                    : crate.getParticleAnimationType().previous());
            plugin.getCrateManager().save();
            player.getOpenInventory().getTopInventory().setItem(5, buildParticleAnimationIcon(crate));
            return;
        }

        // Returns to the first list page, not to the page the crate was opened from.
        if (slot == 45) { openList(player, 0); return; }
        if (slot == 46) {
            pendingInput.put(player.getUniqueId(), new PendingInput(InputType.RENAME_CRATE, crate.getId()));
            player.closeInventory();
            player.sendMessage(plugin.color("&eSchreibe den neuen Namen in den Chat. (&7'abbrechen' zum Abbrechen&e)"));
            return;
        }
        // Price entry goes through chat; onChat accepts a comma or a dot as the decimal mark.
        if (slot == 48) {
            pendingInput.put(player.getUniqueId(), new PendingInput(InputType.SET_PRICE, crate.getId()));
            player.closeInventory();
            player.sendMessage(plugin.color("&eSchreibe den neuen Key-Preis in Taler in den Chat. (&70 = nicht k\u00e4uflich, 'abbrechen' zum Abbrechen&e)"));
            return;
        }
        // page-1 can be -1; openEditor clamps it.
        if (slot == 47) { openEditor(player, crate, page - 1); return; }
        if (slot == 50) {
            // Flips daily mode, saves, then redraws the editor so slot 50 shows the new state.
            crate.setDaily(!crate.isDaily());
            plugin.getCrateManager().save();
            openEditor(player, crate, page);
            return;
        }
        if (slot == 51) { openEditor(player, crate, page + 1); return; }
        if (slot == 52) { openPreview(player, crate); return; }
        if (slot == 44) { openRewardChooser(player, crate); return; }
        if (slot == 53) {
            // Two-click delete: the first click arms the entry, and a second click on the same
            // crate before it expires deletes.
            DeleteConfirm pending = pendingDelete.get(player.getUniqueId());
            // Confirms only for the same crate and before expiry; e.g. a first click at t=1000
            // sets expiresAt to 6000, so a second click at 5999 deletes, while one at 6000 re-arms
            // instead.
            if (pending != null && pending.crateId().equals(crate.getId()) && pending.expiresAt() > System.currentTimeMillis()) {
                // Cleared before deleting, so a stale entry cannot confirm a later delete.
                pendingDelete.remove(player.getUniqueId());
                plugin.getCrateManager().deleteCrate(crate.getId());
                // The hologram and the item display are removed separately after the crate is
                // deleted. Deleting the crate data alone would leave them standing in the world.
                plugin.getCrateHologram().remove(crate.getId());
                plugin.getCrateItemShowcase().remove(crate.getId());
                player.sendMessage(plugin.color("&aCrate '" + crate.getId() + "' wurde gel\u00f6scht."));
                openList(player, 0);
            } else {
                // Arms or re-arms for this crate, replacing any entry for another crate.
                pendingDelete.put(player.getUniqueId(), new DeleteConfirm(crate.getId(), System.currentTimeMillis() + 5000L));
                player.sendMessage(plugin.color("&cKlicke erneut innerhalb von 5 Sekunden zum Best\u00e4tigen."));
            }
            return;
        }

        // Any click not on a button ends here; only icons carrying a reward id go further.
        if (clicked == null || !clicked.hasItemMeta()) return;
        String rewardId = clicked.getItemMeta().getPersistentDataContainer().get(rewardIdKey, PersistentDataType.STRING);
        if (rewardId == null) return;
        // Only shift-clicks remove a reward; plain clicks on a reward icon do nothing.
        if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
            // Saves, then refreshes the hologram and the item showcase because both are updated
            // from the crate's rewards, and finally redraws the same page.
            crate.removeReward(rewardId);
            plugin.getCrateManager().save();
            plugin.getCrateHologram().update(crate);
            plugin.getCrateItemShowcase().update(crate);
            player.sendMessage(plugin.color("&aBelohnung entfernt."));
            openEditor(player, crate, page);
        }
    }

    /** Moves the selected particle one step forward/backward through {@link #CRATE_PARTICLE_OPTIONS}. */
    private void cycleParticle(Crate crate, ClickType click) {
        // Finds the current effect's index by identity; if it is not listed, pos stays 0, as for
        // "off". floorMod wraps in both directions: from index 0 backward gives floorMod(-1, 22) =
        // 21 (ASH), and from 21 forward gives 0 (off).
        boolean forward = click == ClickType.LEFT || click == ClickType.SHIFT_LEFT;
        Particle current = crate.getParticleEffect();
        int pos = 0;
        for (int i = 0; i < CRATE_PARTICLE_OPTIONS.length; i++) {
            if (CRATE_PARTICLE_OPTIONS[i] == current) { pos = i; break; }
        }
        pos = Math.floorMod(pos + (forward ? 1 : -1), CRATE_PARTICLE_OPTIONS.length);
        crate.setParticleEffect(CRATE_PARTICLE_OPTIONS[pos]);
    }

    /**
     * Maps the slot to a setting index by searching the first 18 content slots; any other slot
     * yields -1 and is ignored. The two text settings go through chat, and every other setting is
     * applied at once, saved through saveConfigDebounced and redrawn in place.
     */
    private void handleSettingsClick(Player player, CrateMenuHolder holder, ClickType click, int slot) {
        if (slot == 45) { openList(player, 0); return; }

        int idx = -1;
        for (int i = 0; i < TOTAL_SETTINGS; i++) {
            if (CONTENT_SLOTS[i] == slot) { idx = i; break; }
        }
        if (idx == -1) return;

        // Currency name and symbol need free text, so the menu closes and onChat stores the value
        // and reopens settings.
        if (idx == IDX_MONEY_CURRENCY_NAME || idx == IDX_MONEY_SYMBOL) {
            InputType type = idx == IDX_MONEY_CURRENCY_NAME ? InputType.SET_MONEY_CURRENCY_NAME : InputType.SET_MONEY_SYMBOL;
            pendingInput.put(player.getUniqueId(), new PendingInput(type, null));
            player.closeInventory();
            player.sendMessage(plugin.color("&eSchreibe den neuen Wert in den Chat. (&7'abbrechen' zum Abbrechen&e)"));
            return;
        }

        applySettingClick(player, idx, click);
        // Saving is debounced, so fast repeated clicks do not each trigger a separate write.
        plugin.saveConfigDebounced();
        // Redraws only the clicked slot with the new value, without reopening the menu.
        player.getOpenInventory().getTopInventory().setItem(slot, buildSettingItem(idx));
    }

    /**
     * forward is true for left and shift-left, and big is true for either shift click, so
     * shift-right is a big backward step. Numeric settings add or subtract the step and then
     * clamp, e.g. a broadcast threshold of 95 with shift-left becomes 105 and is clamped to 100.
     */
    private void applySettingClick(Player player, int idx, ClickType click) {
        FileConfiguration cfg = plugin.getConfig();
        boolean forward = click == ClickType.LEFT || click == ClickType.SHIFT_LEFT;
        boolean big = click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;

        switch (idx) {
            case IDX_KEY_MATERIAL -> {
                Material current = Material.matchMaterial(cfg.getString("key.material", "TRIPWIRE_HOOK"));
                if (current == null) current = Material.TRIPWIRE_HOOK;
                int pos = 0;
                // Unlike cycleParticle, this loop has no break and keeps the last match; the array
                // has no duplicates, so the result is the same. An unlisted material starts at 0,
                // so forward gives GOLD_NUGGET.
                for (int i = 0; i < KEY_MATERIALS.length; i++) if (KEY_MATERIALS[i] == current) pos = i;
                pos = Math.floorMod(pos + (forward ? 1 : -1), KEY_MATERIALS.length);
                cfg.set("key.material", KEY_MATERIALS[pos].name());
            }
            case IDX_BROADCAST_TOGGLE -> cfg.set("broadcast.enabled", !cfg.getBoolean("broadcast.enabled", true));
            case IDX_BROADCAST_THRESHOLD -> {
                double step = big ? 10.0 : 1.0;
                double value = cfg.getDouble("broadcast.threshold-percent", 10.0) + (forward ? step : -step);
                // The threshold is a percentage and is clamped to 0 through 100.
                cfg.set("broadcast.threshold-percent", Math.max(0.0, Math.min(100.0, value)));
            }
            case IDX_CIRCLE_RADIUS -> {
                double step = big ? 0.5 : 0.1;
                double value = cfg.getDouble("animation.circle.radius", 1.3D) + (forward ? step : -step);
                // Clamped to 0.3 through 5.0 and rounded to two decimals, which removes
                // floating-point drift: 1.3 + 0.1 is 1.4000000000000001, and rounding
                // 140.00000000000001 to 140 stores 1.4.
                cfg.set("animation.circle.radius", Math.round(Math.max(0.3, Math.min(5.0, value)) * 100.0) / 100.0);
            }
            case IDX_CIRCLE_DURATION -> {
                int step = big ? 20 : 5;
                int value = cfg.getInt("animation.circle.duration-ticks", 40) + (forward ? step : -step);
                // Duration is clamped to 10 through 200 ticks, so repeated backward clicks stop at
                // 10.
                cfg.set("animation.circle.duration-ticks", Math.max(10, Math.min(200, value)));
            }
            case IDX_CIRCLE_COUNT -> {
                int step = big ? 5 : 1;
                int value = cfg.getInt("animation.circle.item-count", 8) + (forward ? step : -step);
                // The number of floating items is clamped to 1 through 24.
                cfg.set("animation.circle.item-count", Math.max(1, Math.min(24, value)));
            }
            case IDX_FLIGHT_DURATION -> {
                int step = big ? 20 : 5;
                int value = cfg.getInt("animation.flight.duration-ticks", 25) + (forward ? step : -step);
                // Flight duration is clamped to 5 through 100 ticks.
                cfg.set("animation.flight.duration-ticks", Math.max(5, Math.min(100, value)));
            }
            case IDX_TICK_SOUND -> {
                // Reads the current sound through plugin.soundOrDefault, steps through
                // TICK_SOUNDS, stores the enum name and plays the new sound to the clicking player
                // so they can hear the choice.
                Sound current = plugin.soundOrDefault("animation.sound-tick", Sound.UI_BUTTON_CLICK);
                int pos = 0;
                for (int i = 0; i < TICK_SOUNDS.length; i++) if (TICK_SOUNDS[i] == current) pos = i;
                pos = Math.floorMod(pos + (forward ? 1 : -1), TICK_SOUNDS.length);
                cfg.set("animation.sound-tick", TICK_SOUNDS[pos].name());
                player.playSound(player.getLocation(), TICK_SOUNDS[pos], 0.6F, 1.0F);
            }
            case IDX_WIN_SOUND -> {
                // Same stepping as the tick sound, over WIN_SOUNDS, with the new sound played as a
                // preview.
                Sound current = plugin.soundOrDefault("animation.sound-win", Sound.ENTITY_GENERIC_EXPLODE);
                int pos = 0;
                for (int i = 0; i < WIN_SOUNDS.length; i++) if (WIN_SOUNDS[i] == current) pos = i;
                pos = Math.floorMod(pos + (forward ? 1 : -1), WIN_SOUNDS.length);
                cfg.set("animation.sound-win", WIN_SOUNDS[pos].name());
                player.playSound(player.getLocation(), WIN_SOUNDS[pos], 0.6F, 1.0F);
            }
            case IDX_HOLOGRAM_TOGGLE -> {
                // After the flag flips, a debounced refresh of all holograms is requested.
                cfg.set("hologram.enabled", !cfg.getBoolean("hologram.enabled", true));
                plugin.getCrateHologram().refreshAllDebounced();
            }
            case IDX_HOLOGRAM_HEIGHT -> {
                double step = big ? 0.5 : 0.1;
                double value = cfg.getDouble("hologram.height-offset", 1.6D) + (forward ? step : -step);
                // Clamped to 0.2 through 4.0 and rounded to two decimals like the radius, then all
                // holograms are refreshed with the new height.
                cfg.set("hologram.height-offset", Math.round(Math.max(0.2, Math.min(4.0, value)) * 100.0) / 100.0);
                plugin.getCrateHologram().refreshAllDebounced();
            }
            case IDX_PREVIEW_TOGGLE -> {
                // Flipping this flag also requests a hologram refresh, the same as the two
                // hologram settings.
                cfg.set("preview.left-click-enabled", !cfg.getBoolean("preview.left-click-enabled", true));
                plugin.getCrateHologram().refreshAllDebounced();
            }
            case IDX_PARTICLES_TOGGLE -> {
                // Flipping the global particle flag restarts the particle task.
                cfg.set("particles.enabled", !cfg.getBoolean("particles.enabled", true));
                plugin.getCrateParticles().restart();
            }
            case IDX_PARTICLES_COUNT -> {
                int step = big ? 5 : 1;
                int value = cfg.getInt("particles.count", 2) + (forward ? step : -step);
                // Particles per run are clamped to 1 through 40.
                cfg.set("particles.count", Math.max(1, Math.min(40, value)));
            }
            case IDX_PARTICLES_INTERVAL -> {
                int step = big ? 20 : 5;
                int value = cfg.getInt("particles.interval-ticks", 20) + (forward ? step : -step);
                // Interval is clamped to 1 through 200 ticks, and the particle task is restarted
                // after the change.
                cfg.set("particles.interval-ticks", Math.max(1, Math.min(200, value)));
                plugin.getCrateParticles().restart();
            }
            case IDX_RESET -> {
                // Any other click on the reset slot changes nothing, but handleSettingsClick still
                // saves and redraws that icon.
                if (click == ClickType.SHIFT_RIGHT) {
                    resetDefaults(cfg);
                    player.sendMessage(plugin.color("&aAlle Einstellungen wurden zur\u00fcckgesetzt."));
                    // After a reset, holograms are refreshed at once rather than debounced, and
                    // the particle task is restarted.
                    plugin.getCrateHologram().refreshAll();
                    plugin.getCrateParticles().restart();
                }
            }
        }
    }

    /**
     * Writes a fixed value for every setting, including the money currency name and symbol. It
     * does not save; the debounced save in handleSettingsClick follows it.
     */
    private void resetDefaults(FileConfiguration cfg) {
        cfg.set("key.material", "TRIPWIRE_HOOK");
        cfg.set("broadcast.enabled", true);
        cfg.set("broadcast.threshold-percent", 10.0D);
        cfg.set("animation.circle.radius", 1.9D);
        cfg.set("animation.circle.duration-ticks", 40);
        cfg.set("animation.circle.item-count", 8);
        cfg.set("animation.flight.duration-ticks", 25);
        cfg.set("animation.sound-tick", "UI_BUTTON_CLICK");
        cfg.set("animation.sound-win", "ENTITY_GENERIC_EXPLODE");
        cfg.set("hologram.enabled", true);
        cfg.set("hologram.height-offset", 1.6D);
        cfg.set("preview.left-click-enabled", true);
        cfg.set("money-reward.currency-name", "<gradient:#FFD700:#FFA500>Taler</gradient>");
        cfg.set("money-reward.symbol", "");
        cfg.set("particles.enabled", true);
        cfg.set("particles.count", 2);
        cfg.set("particles.interval-ticks", 20);
    }

    /**
     * Looks the crate up again on each paging click; if it has been deleted, the click is ignored.
     * Slot 49 closes the menu.
     */
    private void handlePreviewClick(Player player, CrateMenuHolder holder, int slot) {
        if (slot == 49) { player.closeInventory(); return; }
        if (slot == 47) { plugin.getCrateManager().get(holder.getCrateId()).ifPresent(crate -> openPreview(player, crate, holder.getPage() - 1)); return; }
        if (slot == 51) { plugin.getCrateManager().get(holder.getCrateId()).ifPresent(crate -> openPreview(player, crate, holder.getPage() + 1)); }
    }

    /**
     * Navigation and exit buttons come first; any other click must be on a key icon carrying a
     * crate id. If that crate is gone or no longer for sale, the shop is redrawn so the stale icon
     * disappears.
     */
    private void handleShopClick(Player player, CrateMenuHolder holder, ClickType click, int slot, ItemStack clicked) {
        if (slot == 47) { openShop(player, holder.getPage() - 1); return; }
        if (slot == 51) { openShop(player, holder.getPage() + 1); return; }
        if (slot == 53) { player.closeInventory(); return; }
        if (clicked == null || !clicked.hasItemMeta()) return;

        String crateId = clicked.getItemMeta().getPersistentDataContainer().get(crateIdKey, PersistentDataType.STRING);
        if (crateId == null) return;
        Optional<Crate> crateOpt = plugin.getCrateManager().get(crateId);
        if (crateOpt.isEmpty() || !crateOpt.get().isForSale()) {
            openShop(player, holder.getPage());
            return;
        }

        Crate crate = crateOpt.get();
        // A shift-click buys at once. A plain click arms a five-second confirmation, and a second
        // plain click on the same crate inside the window buys. A plain click on another crate
        // re-arms for that crate.
        boolean confirmed = click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
        if (!confirmed) {
            BuyConfirm pending = pendingBuyConfirm.get(player.getUniqueId());
            if (pending != null && pending.crateId().equals(crateId) && pending.expiresAt() > System.currentTimeMillis()) {
                confirmed = true;
                pendingBuyConfirm.remove(player.getUniqueId());
            } else {
                pendingBuyConfirm.put(player.getUniqueId(), new BuyConfirm(crateId, System.currentTimeMillis() + 5000L));
                plugin.sendMessage(player, "shop-confirm");
                return;
            }
        }
        // The shop is reopened after every purchase attempt, so prices, balance and the list are
        // redrawn.
        purchaseKey(player, crate);
        openShop(player, holder.getPage());
    }

    /**
     * Checks in order: shop and economy available, crate for sale, room for the key, enough
     * balance; only then is money withdrawn and the key given. Checking for room before
     * withdrawing means a full inventory never costs money.
     */
    private void purchaseKey(Player player, Crate crate) {
        if (!plugin.isShopEnabled() || plugin.getEconomy() == null) {
            plugin.sendMessage(player, "shop-disabled");
            return;
        }
        if (!crate.isForSale()) {
            plugin.sendMessage(player, "shop-not-for-sale", "%crate%", crate.getDisplayName());
            return;
        }

        Economy economy = plugin.getEconomy();
        double price = crate.getKeyPrice();
        // The key is built before the space check because hasInventorySpace compares existing
        // stacks against it with isSimilar.
        ItemStack key = plugin.createKey(crate, 1);
        if (!hasInventorySpace(player, key)) {
            plugin.sendMessage(player, "shop-inventory-full");
            return;
        }
        // Balance below the price is rejected before any withdrawal, and the message shows both
        // the price and the balance.
        if (economy.getBalance(player) < price) {
            plugin.sendMessage(player, "shop-not-enough-money", "%price%", plugin.formatCurrency(price),
                    "%balance%", plugin.formatCurrency(economy.getBalance(player)));
            return;
        }

        // The provider's own success flag is checked as well, since it can refuse the withdrawal
        // even after the balance check passed.
        EconomyResponse response = economy.withdrawPlayer(player, price);
        if (!response.transactionSuccess()) {
            plugin.sendMessage(player, "shop-not-enough-money", "%price%", plugin.formatCurrency(price),
                    "%balance%", plugin.formatCurrency(economy.getBalance(player)));
            return;
        }

        // The key is added only after a successful withdrawal; the purchase is then recorded in
        // the stats with the player's id, name, crate and price.
        player.getInventory().addItem(key);
        plugin.getStatsManager().recordPurchase(player.getUniqueId(), player.getName(), crate.getId(), price);
        plugin.sendMessage(player, "shop-bought", "%crate%", crate.getDisplayName(), "%price%", plugin.formatCurrency(price));
    }

    /** Checks, properly handling stacks, whether the item could fit somewhere in the inventory. */
    private boolean hasInventorySpace(Player player, ItemStack item) {
        // Scans the main storage slots, not armor or offhand, and returns at the first empty slot
        // or the first similar stack below its maximum; e.g. 15 keys in a stack of max 16 count as
        // room. It checks room for one item only, which matches the single key sold.
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) return true;
            if (slot.isSimilar(item) && slot.getAmount() < slot.getMaxStackSize()) return true;
        }
        return false;
    }

    /**
     * Looks the crate up again by the holder's id and closes the menu if the crate is gone. Slot
     * 22 returns to the editor at page 0, and slots 11, 13 and 15 each start a different chat
     * prompt.
     */
    private void handleRewardChooserClick(Player player, CrateMenuHolder holder, int slot) {
        String crateId = holder.getCrateId();
        Optional<Crate> crateOpt = plugin.getCrateManager().get(crateId);
        if (crateOpt.isEmpty()) { player.closeInventory(); return; }
        Crate crate = crateOpt.get();

        if (slot == 22) { openEditor(player, crate, 0); return; }

        if (slot == 11) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            // An empty hand is rejected here, before any prompt, so an item reward always starts
            // from a real item.
            if (hand == null || hand.getType().isAir()) {
                player.sendMessage(plugin.color("&cHalte das Belohnungs-Item in der Hand."));
                return;
            }
            // The held stack is cloned now, so the reward is fixed at click time even if the hand
            // changes before the chance is typed.
            pendingInput.put(player.getUniqueId(), new PendingInput(InputType.ADD_ITEM_REWARD, crate.getId(), hand.clone()));
            player.closeInventory();
            player.sendMessage(plugin.color("&eSchreibe die Gewichtung/Chance in den Chat, z.B. '1'. (&7'abbrechen' zum Abbrechen&e)"));
            return;
        }
        if (slot == 13) {
            // A money reward needs no item; amount and chance both come from the chat line.
            pendingInput.put(player.getUniqueId(), new PendingInput(InputType.ADD_MONEY_REWARD, crate.getId()));
            player.closeInventory();
            player.sendMessage(plugin.color("&eSchreibe '<Betrag> <Chance>' in den Chat, z.B. '5000 1'. (&7'abbrechen' zum Abbrechen&e)"));
            return;
        }
        if (slot == 15) {
            // A command reward needs no item; the chance and the command come from one chat line
            // separated by a semicolon.
            pendingInput.put(player.getUniqueId(), new PendingInput(InputType.ADD_COMMAND_REWARD, crate.getId()));
            player.closeInventory();
            player.sendMessage(plugin.color("&eSchreibe '<Chance>;<Befehl>' in den Chat, z.B. '1;give %player% diamond 1'. (&7'abbrechen' zum Abbrechen&e)"));
        }
    }

    /**
     * Consumes chat input for pending GUI actions. Paper fires {@link AsyncChatEvent} off the main
     * thread, so the handling is re-scheduled onto the main thread with {@code runTask} before
     * touching any Bukkit/GUI API.
     */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // Runs on the async chat thread; before scheduling, it touches only the concurrent
        // pendingInput map and the event.
        Player player = event.getPlayer();
        PendingInput pending = pendingInput.get(player.getUniqueId());
        // Players without a pending prompt chat normally.
        if (pending == null) return;
        // Cancelled so the answer is not shown to other players as chat.
        event.setCancelled(true);

        // The chat component is turned into plain text and trimmed, so surrounding spaces never
        // reach ids, names or numbers.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Removed before scheduling, so exactly one message is consumed per prompt. Every path
        // below, including errors, ends the prompt, and a retry needs a new click.
        pendingInput.remove(player.getUniqueId());

        Bukkit.getScheduler().runTask(plugin, () -> {
            // The cancel word is accepted in German or English, ignoring case; the prompt is
            // already cleared, so nothing else happens.
            if (message.equalsIgnoreCase("abbrechen") || message.equalsIgnoreCase("cancel")) {
                player.sendMessage(plugin.color("&cAbgebrochen."));
                return;
            }

            if (pending.type() == InputType.CREATE_CRATE) {
                // Normalises the id to lower case and turns spaces into dashes, e.g. "Gold Crate"
                // becomes "gold-crate"; other characters are kept as typed.
                String id = message.toLowerCase(Locale.ROOT).replace(" ", "-");
                // An empty message gives an empty id, which is rejected.
                if (id.isBlank()) {
                    player.sendMessage(plugin.color("&cUng\u00fcltige ID."));
                    return;
                }
                // Ids are compared after normalisation, so "Gold Crate" collides with an existing
                // "gold-crate".
                if (plugin.getCrateManager().get(id).isPresent()) {
                    player.sendMessage(plugin.color("&cEs existiert bereits eine Crate mit dieser ID."));
                    return;
                }
                // The new crate opens straight in the editor, so rewards can be added next.
                Crate crate = plugin.getCrateManager().createCrate(id);
                player.sendMessage(plugin.color("&aCrate '" + id + "' wurde erstellt."));
                openEditor(player, crate, 0);
                return;
            }

            if (pending.type() == InputType.RENAME_CRATE) {
                // The whole message becomes the display name as typed; the hologram is updated
                // because it shows the name.
                plugin.getCrateManager().get(pending.crateId()).ifPresentOrElse(crate -> {
                    crate.setDisplayName(message);
                    plugin.getCrateManager().save();
                    plugin.getCrateHologram().update(crate);
                    player.sendMessage(plugin.color("&aName aktualisiert."));
                    openEditor(player, crate, 0);
                }, () -> player.sendMessage(plugin.color("&cCrate existiert nicht mehr.")));
                return;
            }

            if (pending.type() == InputType.SET_PRICE) {
                plugin.getCrateManager().get(pending.crateId()).ifPresentOrElse(crate -> {
                    double price;
                    try {
                        // A comma is accepted as the decimal mark, so "12,5" parses as 12.5; after
                        // a parse error the editor is reopened.
                        price = Double.parseDouble(message.replace(",", "."));
                    } catch (NumberFormatException e) {
                        player.sendMessage(plugin.color("&cUng\u00fcltiger Preis."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    // Negative prices are rejected, while 0 is accepted; the price prompt tells
                    // the admin that 0 means not for sale.
                    if (price < 0) {
                        player.sendMessage(plugin.color("&cPreis darf nicht negativ sein."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    crate.setKeyPrice(price);
                    plugin.getCrateManager().save();
                    plugin.sendMessage(player, "shop-price-set", "%crate%", crate.getDisplayName(),
                            "%price%", plugin.formatCurrency(price));
                    openEditor(player, crate, 0);
                }, () -> player.sendMessage(plugin.color("&cCrate existiert nicht mehr.")));
                return;
            }

            if (pending.type() == InputType.ADD_ITEM_REWARD) {
                plugin.getCrateManager().get(pending.crateId()).ifPresentOrElse(crate -> {
                    double chance;
                    try {
                        // Same comma-to-dot handling as the price; the chance is a relative
                        // weight, not a percentage.
                        chance = Double.parseDouble(message.replace(",", "."));
                    } catch (NumberFormatException e) {
                        player.sendMessage(plugin.color("&cUng\u00fcltige Chance."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    // Zero or negative weights are rejected, so every stored reward adds a
                    // positive amount to the crate's chance total.
                    if (chance <= 0) {
                        player.sendMessage(plugin.color("&cChance muss gr\u00f6\u00dfer als 0 sein."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    // The item captured when the chooser button was clicked.
                    ItemStack rewardItem = pending.pendingItem();
                    if (rewardItem == null || rewardItem.getType().isAir()) {
                        player.sendMessage(plugin.color("&cKein Item vorhanden."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    // The reward id is built from the current time in milliseconds.
                    String rewardId = "reward-" + System.currentTimeMillis();
                    // After adding, the crate is saved and its hologram and showcase are
                    // refreshed, as with every reward change.
                    crate.addReward(new Reward(rewardId, rewardItem, chance));
                    plugin.getCrateManager().save();
                    plugin.getCrateHologram().update(crate);
                    plugin.getCrateItemShowcase().update(crate);
                    player.sendMessage(plugin.color("&aBelohnung hinzugef\u00fcgt."));
                    openEditor(player, crate, 0);
                }, () -> player.sendMessage(plugin.color("&cCrate existiert nicht mehr.")));
                return;
            }

            if (pending.type() == InputType.ADD_MONEY_REWARD) {
                plugin.getCrateManager().get(pending.crateId()).ifPresentOrElse(crate -> {
                    // Splits on runs of whitespace: "5000 1" gives amount 5000 and weight 1, and
                    // "5000,5 2" gives 5000.5 and 2. Tokens after the second are ignored.
                    String[] parts = message.trim().split("\\s+");
                    if (parts.length < 2) {
                        player.sendMessage(plugin.color("&cUng\u00fcltiges Format. Nutzung: '<Betrag> <Chance>'"));
                        openEditor(player, crate, 0);
                        return;
                    }
                    double amount;
                    double chance;
                    try {
                        amount = Double.parseDouble(parts[0].replace(",", "."));
                        chance = Double.parseDouble(parts[1].replace(",", "."));
                    } catch (NumberFormatException e) {
                        player.sendMessage(plugin.color("&cUng\u00fcltiger Betrag oder Chance."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    // Both amount and weight must be positive; either check failing reopens the
                    // editor.
                    if (amount <= 0 || chance <= 0) {
                        player.sendMessage(plugin.color("&cBetrag und Chance m\u00fcssen gr\u00f6\u00dfer als 0 sein."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    String rewardId = "reward-" + System.currentTimeMillis();
                    // The display item and the coloured label are built from the amount, using the
                    // same builder that rewardDisplayItem uses for editor icons.
                    Reward reward = Reward.money(rewardId, amount, chance,
                            plugin.buildMoneyRewardItem(amount),
                            plugin.color(plugin.formatMoneyReward(amount)));
                    crate.addReward(reward);
                    plugin.getCrateManager().save();
                    plugin.getCrateHologram().update(crate);
                    plugin.getCrateItemShowcase().update(crate);
                    player.sendMessage(plugin.color("&aGeld-Belohnung hinzugef\u00fcgt."));
                    openEditor(player, crate, 0);
                }, () -> player.sendMessage(plugin.color("&cCrate existiert nicht mehr.")));
                return;
            }

            if (pending.type() == InputType.ADD_COMMAND_REWARD) {
                plugin.getCrateManager().get(pending.crateId()).ifPresentOrElse(crate -> {
                    // Splits at the first semicolon only, so the command may contain more: "1;say
                    // a;b" gives weight "1" and command "say a;b".
                    int sep = message.indexOf(';');
                    if (sep < 0) {
                        player.sendMessage(plugin.color("&cUng\u00fcltiges Format. Nutzung: '<Chance>;<Befehl>'"));
                        openEditor(player, crate, 0);
                        return;
                    }
                    String chancePart = message.substring(0, sep).trim();
                    String commandPart = message.substring(sep + 1).trim();
                    double chance;
                    try {
                        chance = Double.parseDouble(chancePart.replace(",", "."));
                    } catch (NumberFormatException e) {
                        player.sendMessage(plugin.color("&cUng\u00fcltige Chance."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    // The weight must be positive and the command part must not be blank, e.g.
                    // "1;" is rejected.
                    if (chance <= 0 || commandPart.isBlank()) {
                        player.sendMessage(plugin.color("&cChance muss gr\u00f6\u00dfer als 0 sein und der Befehl darf nicht leer sein."));
                        openEditor(player, crate, 0);
                        return;
                    }
                    String rewardId = "reward-" + System.currentTimeMillis();
                    // Command rewards are shown with a command block and a fixed coloured label.
                    Reward reward = Reward.command(rewardId, commandPart, chance,
                            new ItemStack(Material.COMMAND_BLOCK),
                            plugin.color("&bCommand-Reward"));
                    crate.addReward(reward);
                    plugin.getCrateManager().save();
                    plugin.getCrateHologram().update(crate);
                    plugin.getCrateItemShowcase().update(crate);
                    player.sendMessage(plugin.color("&aCommand-Belohnung hinzugef\u00fcgt."));
                    openEditor(player, crate, 0);
                }, () -> player.sendMessage(plugin.color("&cCrate existiert nicht mehr.")));
                return;
            }

            // SET_MONEY_CURRENCY_NAME / SET_MONEY_SYMBOL
            if (pending.type() == InputType.SET_MONEY_CURRENCY_NAME) {
                // A blank currency name is rejected and settings are reopened unchanged.
                if (message.isBlank()) {
                    player.sendMessage(plugin.color("&cName darf nicht leer sein."));
                    openSettings(player);
                    return;
                }
                // Stored exactly as typed and written at once with saveConfig instead of the
                // debounced save used by the settings clicks.
                plugin.getConfig().set("money-reward.currency-name", message);
                plugin.saveConfig();
                player.sendMessage(plugin.color("&aW\u00e4hrungsname aktualisiert."));
                openSettings(player);
                return;
            }

            if (pending.type() == InputType.SET_MONEY_SYMBOL) {
                // The symbol follows the same rules as the currency name: blank input is rejected,
                // and a valid value is stored as typed and saved at once.
                if (message.isBlank()) {
                    player.sendMessage(plugin.color("&cSymbol darf nicht leer sein."));
                    openSettings(player);
                    return;
                }
                plugin.getConfig().set("money-reward.symbol", message);
                plugin.saveConfig();
                player.sendMessage(plugin.color("&aSymbol aktualisiert."));
                openSettings(player);
            }
        });
    }
}
