package com.syvania;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles all player interactions with crate blocks.
 * Right-click opens the crate animation, left-click opens the preview GUI.
 */
public class CrateListener implements Listener {

    private final SyvaNia plugin;
    private final Map<UUID, Long> lastOpenAt = new HashMap<>();

    public CrateListener(SyvaNia plugin) {
        this.plugin = plugin;
    }

    /**
     * The displays are non-persistent, so they are restored whenever the chunk holding a crate
     * loads.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        plugin.getCrateHologram().ensureForChunk(event.getChunk());
        plugin.getCrateItemShowcase().ensureForChunk(event.getChunk());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The check is delayed by one second (20 ticks) after a join, then every crate's hologram
        // and display is re-checked.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.getCrateHologram().ensureAll();
            plugin.getCrateItemShowcase().ensureAll();
        }, 20L);
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        if (!event.isSneaking()) return;
        Player player = event.getPlayer();
        if (plugin.getCrateAnimation().isAnimating(player)) {
            plugin.getCrateAnimation().requestSkip(player);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        boolean isRightClick = event.getAction() == Action.RIGHT_CLICK_BLOCK;
        boolean isLeftClick = event.getAction() == Action.LEFT_CLICK_BLOCK;
        if (!isRightClick && !isLeftClick) return;
        // Handle only the main hand to avoid double triggering.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        // While an animation is running, any block click only skips it and never opens another
        // crate.
        if (plugin.getCrateAnimation().isAnimating(player)) {
            event.setCancelled(true);
            plugin.getCrateAnimation().requestSkip(player);
            return;
        }

        if (event.getClickedBlock() == null) return;

        // Check if the clicked block matches a crate location.
        Optional<Crate> crateOpt = plugin.getCrateManager().getCrateAt(event.getClickedBlock().getLocation());
        if (crateOpt.isEmpty()) return;

        // Cancel the default block interaction (e.g. chest opening).
        event.setCancelled(true);
        Crate crate = crateOpt.get();

        if (!player.hasPermission("syvania.use")) {
            plugin.sendMessage(player, "no-permission");
            return;
        }

        if (isLeftClick) {
            if (plugin.getConfig().getBoolean("preview.left-click-enabled", true)) {
                plugin.getCrateEditGUI().openPreview(player, crate);
            }
            return;
        }

        // Roll the reward first so no key or daily open is consumed without an eligible reward.
        if (crate.getRewards().isEmpty()) {
            plugin.sendMessage(player, "crate-empty");
            return;
        }
        // One-per-player rewards the player has already won are excluded. If nothing remains, the
        // player is refused before any key or daily open is spent.
        Reward reward = crate.rollReward(r -> !r.isOnePerPlayer()
            || !plugin.getStatsManager().hasWonOncePerPlayer(player.getUniqueId(), crate.getId(), r.getId()));
        if (reward == null) {
            plugin.sendMessage(player, "crate-no-eligible-reward");
            return;
        }

        // This per-player cooldown is kept only in memory. It is checked after the roll and before
        // the key or daily open is consumed.
        long cooldownMs = plugin.getConfig().getLong("cooldown.open-ms", 2000);
        long now = System.currentTimeMillis();
        Long lastOpen = lastOpenAt.get(player.getUniqueId());
        if (lastOpen != null && now - lastOpen < cooldownMs) {
            // The remaining time is rounded up to whole seconds. For example, 1001 ms remaining
            // shows as 2.
            long remainingSeconds = (cooldownMs - (now - lastOpen) + 999) / 1000;
            plugin.sendMessage(player, "opening-cooldown", "%seconds%", String.valueOf(remainingSeconds));
            return;
        }

        // Daily crates use a cooldown; all other crates need the matching key in hand.
        ItemStack hand = null;
        if (crate.isDaily()) {
            long dailyCooldownSeconds = plugin.getConfig().getLong("daily.cooldown-seconds", 86400L);
            // This call both checks and consumes the daily open, so nothing after it may fail
            // without the open already being used.
            StatsManager.DailyOpenResult result = plugin.getStatsManager().tryConsumeDailyOpen(
                player.getUniqueId(),
                player.getName(),
                crate.getId(),
                dailyCooldownSeconds
            );
            if (!result.allowed()) {
                plugin.sendMessage(player, "daily-cooldown", "%time%", plugin.formatDuration(result.remainingSeconds()));
                return;
            }
        } else {
            hand = player.getInventory().getItemInMainHand();
            if (!isKeyFor(hand, crate.getId())) {
                plugin.sendMessage(player, "no-key");
                return;
            }

            // With Velocity sync active, a key carrying a UUID may only be redeemed once network-wide.
            if (plugin.isVelocitySyncEnabled()) {
                UUID keyUuid = getKeyUuid(hand);
                // Keys without a readable UUID skip the network-wide check and are consumed
                // locally only.
                if (keyUuid != null) {
                    boolean consumed = plugin.getStatsManager()
                        .tryConsumeKeyNetworkWide(keyUuid, crate.getId(), player.getUniqueId());
                    if (!consumed) {
                        plugin.sendMessage(player, "key-already-used");
                        return;
                    }
                }
            }

            // Consume one key from the stack after all checks passed.
            hand.setAmount(hand.getAmount() - 1);
        }

        // Begin the opening animation and announce it to the player.
        lastOpenAt.put(player.getUniqueId(), now);
        plugin.sendMessage(player, "opening");
        // The total chance is captured before the animation so the broadcast uses the weights in
        // place at open time.
        double totalChance = crate.totalChance();
        plugin.getCrateAnimation().play(player, crate, reward, () -> {
            plugin.maybeBroadcastRareWin(player, crate, reward, totalChance);
        });
    }

    /**
     * Checks whether the given item is a key belonging to the given crate.
     */
    private boolean isKeyFor(ItemStack item, String crateId) {
        if (item == null || !item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        String value = pdc.get(plugin.getKeyCrateKey(), PersistentDataType.STRING);
        // Matching ignores case, while crate ids are stored lowercase when they are created.
        return crateId.equalsIgnoreCase(value);
    }

    /**
     * Reads the key UUID from the item PDC, or {@code null} if not present or invalid.
     */
    private UUID getKeyUuid(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        String raw = pdc.get(plugin.getKeyUuidKey(), PersistentDataType.STRING);
        if (raw == null) return null;
        try { return UUID.fromString(raw); } catch (IllegalArgumentException e) { return null; }
    }
}
