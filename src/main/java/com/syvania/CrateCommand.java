/*
 * Implements the /crate command and its tab completion. onCommand lowercases the first argument,
 * sends five public subcommands to handlers that check syvania.use themselves, then requires
 * syvania.admin before a switch dispatches every remaining subcommand. Most admin handlers follow
 * the same sequence: look up the crate through the plugin's crate manager, change it, persist it
 * with save(), and refresh the hologram and item showcase so the in-world displays match.
 * onTabComplete follows the same public/admin split, so admin-only suggestions appear only when
 * the sender holds syvania.admin. Feedback goes either through plugin.sendMessage with a message
 * key and placeholder/value pairs, or as literal strings with § colour codes.
 */
package com.syvania;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

/**
 * The only state is the plugin reference, so every call reads the current crates, stats and
 * settings from the plugin's managers instead of caching them.
 */
public class CrateCommand implements CommandExecutor, TabCompleter {

    /**
     * Gateway to the crate manager, stats manager, displays, GUIs, importer and message formatting
     * used by every handler.
     */
    private final SyvaNia plugin;

    public CrateCommand(SyvaNia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments only the usage line is printed, and no permission check runs first.
        if (args.length == 0) {
            sender.sendMessage("§7/crate <preview|shop|stats|top|history|create|delete|edit|setlocation|addreward|removereward|givekey|setprice|daily|list|reload|importphoenix|update>");
            // Every branch of onCommand returns true, so Bukkit never prints the plugin.yml usage
            // text; each handler reports its own usage errors instead.
            return true;
        }

        // Locale.ROOT makes matching independent of the server locale, so "PREVIEW" and "Preview"
        // both reach the preview branch.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // Öffentliche Unterbefehle (kein Admin-Zwang, Berechtigung wird in den Handlern geprüft)
        if (sub.equals("preview")) {
            handlePreview(sender, args);
            return true;
        }
        if (sub.equals("shop")) {
            handleShop(sender);
            return true;
        }
        if (sub.equals("stats")) {
            handleStats(sender, args);
            return true;
        }
        if (sub.equals("top")) {
            handleTop(sender, args);
            return true;
        }
        if (sub.equals("history")) {
            handleHistory(sender, args);
            return true;
        }

        // Every subcommand reaching this point requires syvania.admin, so a new public
        // subcommand has to be added above this check, not in the switch.
        if (!sender.hasPermission("syvania.admin")) {
            // A non-admin who types an unknown subcommand also ends here and gets no-permission,
            // not the unknown-subcommand message, because the gate comes before the switch's
            // default branch.
            plugin.sendMessage(sender, "no-permission");
            return true;
        }

        // Handlers receive the full args array, so their own arguments start at args[1].
        switch (sub) {
            case "create" -> handleCreate(sender, args);
            case "delete" -> handleDelete(sender, args);
            case "setlocation" -> handleSetLocation(sender, args);
            case "addreward" -> handleAddReward(sender, args);
            case "removereward" -> handleRemoveReward(sender, args);
            case "givekey" -> handleGiveKey(sender, args);
            case "setprice" -> handleSetPrice(sender, args);
            case "daily" -> handleDaily(sender, args);
            case "rewardonce" -> handleRewardOnce(sender, args);
            case "list" -> handleList(sender);
            case "reload" -> handleReload(sender);
            case "edit" -> handleEdit(sender, args);
            case "settings" -> handleSettings(sender);
            case "importphoenix" -> handleImportPhoenix(sender, args);
            case "update" -> plugin.getUpdateChecker().downloadUpdateAsync(sender);
            // Only admins can see this message, since it sits behind the permission gate.
            default -> sender.sendMessage("§cUnbekannter Unterbefehl: " + sub);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Read once and used both for the first-argument list and for the per-subcommand gating
        // further down.
        boolean isAdmin = sender.hasPermission("syvania.admin");

        // Non-admins are offered only the five public subcommands.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("preview", "shop", "stats", "top", "history"));
            if (isAdmin) {
                subs.addAll(List.of("create", "delete", "setlocation", "addreward", "removereward",
                    "givekey", "setprice", "daily", "rewardonce", "list", "reload", "edit",
                    "settings", "importphoenix", "update"));
            }
            // Matching is by case-insensitive prefix, so typing "h" as a non-admin offers only
            // "history".
            return filterStartsWith(subs, args[0]);
        }

        // Lowercased the same way as in onCommand, so completion and execution agree on which
        // subcommand is meant.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Unterbefehle, die auch ohne Admin-Rechte verfügbar sind
        if (sub.equals("stats") || sub.equals("history")) {
            // Only admins get player names here, which matches handleStats and handleHistory
            // refusing a player argument from non-admins.
            if (args.length == 2 && isAdmin) return filterStartsWith(onlinePlayerNames(), args[1]);
            return List.of();
        }
        if (sub.equals("top")) {
            // handleTop treats any word other than "money" as "opens", so these two are the only
            // meaningful choices.
            if (args.length == 2) return filterStartsWith(List.of("opens", "money"), args[1]);
            return List.of();
        }
        // Everything below is admin-only. This includes preview's crate-ID completion, so
        // non-admins get no ID suggestions for preview even though they may run it.
        if (!isAdmin) return List.of();
        return switch (sub) {
            case "preview", "edit", "setlocation", "delete", "addreward", "removereward" ->
                args.length == 2 ? filterStartsWith(crateIds(), args[1]) : List.of();
            case "givekey" -> {
                // Argument order mirrors handleGiveKey: player name at args[1], crate ID at
                // args[2].
                if (args.length == 2) yield filterStartsWith(onlinePlayerNames(), args[1]);
                if (args.length == 3) yield filterStartsWith(crateIds(), args[2]);
                yield List.of();
            }
            case "setprice" ->
                args.length == 2 ? filterStartsWith(crateIds(), args[1]) : List.of();
            // The boolean is optional for the command itself; handleDaily toggles the current
            // value when it is missing.
            case "daily" ->
                args.length == 2 ? filterStartsWith(crateIds(), args[1])
                    : (args.length == 3 ? filterStartsWith(List.of("true", "false"), args[2]) : List.of());
            case "importphoenix" -> {
                if (args.length != 2) yield List.of();
                // "all" is added before the file names, but filterStartsWith sorts the final list,
                // so its position is not kept.
                List<String> options = new ArrayList<>();
                options.add("all");
                for (String fileName : plugin.getPhoenixCratesImporter().listAvailableCrateFiles()) {
                    // The ".yml" suffix is stripped case-insensitively for display, so a file
                    // named "vote.YML" is suggested as "vote".
                    options.add(fileName.replaceFirst("(?i)\\.yml$", ""));
                }
                yield filterStartsWith(options, args[1]);
            }
            default -> List.of();
        };
    }

    private List<String> crateIds() {
        // The map's key set is copied into a fresh list, so filtering works on a snapshot rather
        // than a live view of the crate map.
        return new ArrayList<>(plugin.getCrateManager().getCrates().keySet());
    }

    private List<String> onlinePlayerNames() {
        // Built fresh on each call, so only players online at completion time are suggested.
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    private List<String> filterStartsWith(List<String> options, String prefix) {
        // Both sides are lowercased with Locale.ROOT, so matching ignores case while the returned
        // options keep their original spelling.
        String lower = prefix.toLowerCase(Locale.ROOT);
        // Results go into a new list, so immutable inputs such as List.of(...) can still be passed
        // and the sort never touches the caller's list.
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(option);
        }
        // Natural String order is case-sensitive. For options ["Steve", "alex", "Sam"] and prefix
        // "s", the matches are Steve and Sam, returned as [Sam, Steve]; an empty prefix returns
        // every option, sorted.
        Collections.sort(result);
        return result;
    }

    private void handleCreate(CommandSender sender, String[] args) {
        // Requires the ID argument; any extra arguments are ignored.
        if (args.length < 2) { sender.sendMessage("§cNutzung: /crate create <id>"); return; }
        String id = args[1];
        // Duplicates are caught by looking up the ID first, so createCrate is only called for IDs
        // the manager does not already return.
        if (plugin.getCrateManager().get(id).isPresent()) {
            sender.sendMessage("§cEs existiert bereits eine Crate mit dieser ID.");
            return;
        }
        plugin.getCrateManager().createCrate(id);
        plugin.sendMessage(sender, "crate-created", "%crate%", id);
    }

    private void handleDelete(CommandSender sender, String[] args) {
        if (args.length < 2) { sender.sendMessage("§cNutzung: /crate delete <id>"); return; }
        String id = args[1];
        // deleteCrate reports whether a crate was removed, and displays are only torn down when it
        // was.
        if (plugin.getCrateManager().deleteCrate(id)) {
            // The display components are addressed with the lowercased ID, so removal works
            // however the admin capitalised the argument.
            plugin.getCrateHologram().remove(id.toLowerCase());
            plugin.getCrateItemShowcase().remove(id.toLowerCase());
            plugin.sendMessage(sender, "crate-deleted", "%crate%", id);
        } else {
            plugin.sendMessage(sender, "crate-not-found", "%crate%", id);
        }
    }

    private void handleSetLocation(CommandSender sender, String[] args) {
        // Requires a player because the target block comes from the sender's line of sight or
        // position.
        if (!(sender instanceof Player player)) { sender.sendMessage("§cNur im Spiel nutzbar."); return; }
        if (args.length < 2) { sender.sendMessage("§cNutzung: /crate setlocation <id>"); return; }
        Optional<Crate> crateOpt = plugin.getCrateManager().get(args[1]);
        if (crateOpt.isEmpty()) { plugin.sendMessage(sender, "crate-not-found", "%crate%", args[1]); return; }

        // Standort = anvisierter Block, sonst eigener Standort
        RayTraceResult trace = player.rayTraceBlocks(6);
        // If the player looks at a chest four blocks away, that chest is used; if they look at
        // open sky, the block at their feet is used instead.
        Block target = trace != null && trace.getHitBlock() != null ? trace.getHitBlock() : player.getLocation().getBlock();

        // A block's location is its whole-number corner, so the stored position snaps to the block
        // grid rather than the player's exact coordinates.
        crateOpt.get().setLocation(target.getLocation());
        // The change is saved before the displays are refreshed, so the hologram and showcase are
        // built from data that has already been persisted.
        plugin.getCrateManager().save();
        plugin.getCrateHologram().update(crateOpt.get());
        plugin.getCrateItemShowcase().update(crateOpt.get());
        plugin.sendMessage(sender, "location-set", "%crate%", args[1]);
    }

    private void handleAddReward(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage("§cNur im Spiel nutzbar."); return; }
        // The chance is required; the reward ID at args[3] is optional.
        if (args.length < 3) { sender.sendMessage("§cNutzung: /crate addreward <id> <chance> [rewardId]"); return; }
        Optional<Crate> crateOpt = plugin.getCrateManager().get(args[1]);
        if (crateOpt.isEmpty()) { plugin.sendMessage(sender, "crate-not-found", "%crate%", args[1]); return; }

        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty main hand is reported as an air item, which is why air rather than null is
        // checked.
        if (hand.getType().isAir()) { sender.sendMessage("§cHalte das Belohnungs-Item in der Hand."); return; }

        double chance;
        try {
            // Parsed as given, with no range check; unlike setprice, no comma-to-dot conversion
            // happens, so "2,5" is rejected here.
            chance = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cUngültige Chance.");
            return;
        }

        // Without an explicit ID, the reward is named "reward-" followed by the current epoch
        // milliseconds.
        String rewardId = args.length >= 4 ? args[3] : "reward-" + System.currentTimeMillis();
        // The held stack is cloned, so later changes to the item in the player's hand do not alter
        // the stored reward.
        crateOpt.get().addReward(new Reward(rewardId, hand.clone(), chance));
        plugin.getCrateManager().save();
        plugin.getCrateHologram().update(crateOpt.get());
        plugin.getCrateItemShowcase().update(crateOpt.get());
        // The message echoes the raw chance text the admin typed, not the parsed double.
        plugin.sendMessage(sender, "reward-added", "%crate%", args[1], "%chance%", args[2]);
    }

    private void handleRemoveReward(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage("§cNutzung: /crate removereward <id> <rewardId>"); return; }
        Optional<Crate> crateOpt = plugin.getCrateManager().get(args[1]);
        if (crateOpt.isEmpty()) { plugin.sendMessage(sender, "crate-not-found", "%crate%", args[1]); return; }
        // removeReward reports whether an entry matched, and the save and display refresh only run
        // when one did.
        if (crateOpt.get().removeReward(args[2])) {
            plugin.getCrateManager().save();
            plugin.getCrateHologram().update(crateOpt.get());
            plugin.getCrateItemShowcase().update(crateOpt.get());
            sender.sendMessage("§aBelohnung entfernt.");
        } else {
            sender.sendMessage("§cBelohnung nicht gefunden.");
        }
    }

    private void handleGiveKey(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage("§cNutzung: /crate givekey <spieler> <id> [anzahl]"); return; }
        // The crate is validated before the player is resolved, so an unknown crate is reported
        // even when the player name is also wrong.
        Optional<Crate> crateOpt = plugin.getCrateManager().get(args[2]);
        if (crateOpt.isEmpty()) { plugin.sendMessage(sender, "crate-not-found", "%crate%", args[2]); return; }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // A non-numeric amount such as "x" falls back to 1 instead of aborting the command.
        int amount = args.length >= 4 ? parseIntSafe(args[3], 1) : 1;

        // getPlayer() returns null for an offline player, and the instanceof pattern treats null
        // as not matching, so offline targets go to the else branch.
        if (target.getPlayer() instanceof Player online) {
            ItemStack key = plugin.createKey(crateOpt.get(), amount);
            // Keys that do not fit in the inventory are dropped at the player's feet rather than
            // lost.
            online.getInventory().addItem(key).values().forEach(overflow ->
                    online.getWorld().dropItem(online.getLocation(), overflow));
            plugin.sendMessage(sender, "key-given", "%amount%", String.valueOf(amount), "%crate%", args[2]);
        } else {
            sender.sendMessage("§cSpieler ist nicht online.");
        }
    }

    private void handleList(CommandSender sender) {
        // An empty crate map gets its own message instead of an empty header.
        if (plugin.getCrateManager().getCrates().isEmpty()) {
            sender.sendMessage("§7Keine Crates konfiguriert.");
            return;
        }
        sender.sendMessage("§6Crates:");
        // Each line shows the crate ID, its reward count and whether a location has been set, in
        // the manager's map iteration order.
        plugin.getCrateManager().getCrates().values().forEach(c -> sender.sendMessage(
            " §7- §f" + c.getId() + " §7(" + c.getRewards().size() + " Rewards, "
            + (c.getLocation() != null ? "Standort gesetzt" : "kein Standort") + ")"));
    }

    /**
     * Config is reloaded before the crates so crate loading and display refreshes see the new
     * settings; displays and particles are refreshed last so they match the reloaded crates.
     */
    private void handleReload(CommandSender sender) {
        plugin.reloadConfig();
        plugin.getCrateManager().load();
        plugin.getCrateHologram().refreshAll();
        plugin.getCrateItemShowcase().refreshAll();
        plugin.getCrateParticles().restart();
        plugin.sendMessage(sender, "reload-done");
    }

    private void handleEdit(CommandSender sender, String[] args) {
        // Requires a player because both editor screens are inventory GUIs.
        if (!(sender instanceof Player player)) { sender.sendMessage("§cNur im Spiel nutzbar."); return; }
        if (args.length >= 2) {
            // With an ID, the editor for that crate opens on page 0; without one, the crate list
            // opens instead.
            plugin.getCrateManager().get(args[1]).ifPresentOrElse(
                crate -> plugin.getCrateEditGUI().openEditor(player, crate, 0),
                () -> plugin.sendMessage(sender, "crate-not-found", "%crate%", args[1]));
        } else {
            plugin.getCrateEditGUI().openList(player);
        }
    }

    private void handlePreview(CommandSender sender, String[] args) {
        // Previews are inventory GUIs and need a player sender.
        if (!(sender instanceof Player player)) { sender.sendMessage("§cNur im Spiel nutzbar."); return; }
        // Public subcommands do their own syvania.use check because they run before the admin
        // gate.
        if (!player.hasPermission("syvania.use")) { plugin.sendMessage(sender, "no-permission"); return; }
        if (args.length < 2) { sender.sendMessage("§cNutzung: /crate preview <id>"); return; }
        // Lookup failure reuses the same crate-not-found message as the admin handlers.
        plugin.getCrateManager().get(args[1]).ifPresentOrElse(
            crate -> plugin.getCrateEditGUI().openPreview(player, crate),
            () -> plugin.sendMessage(sender, "crate-not-found", "%crate%", args[1]));
    }

    private void handleSettings(CommandSender sender) {
        // No extra permission check is needed here, because only admins get past the gate in
        // onCommand.
        if (!(sender instanceof Player player)) { sender.sendMessage("§cNur im Spiel nutzbar."); return; }
        plugin.getCrateEditGUI().openSettings(player);
    }

    private void handleShop(CommandSender sender) {
        if (!(sender instanceof Player player)) { sender.sendMessage("§cNur im Spiel nutzbar."); return; }
        // Checks run in this order: player sender, permission, then whether the shop is enabled. A
        // player without syvania.use therefore sees no-permission even when the shop is off.
        if (!player.hasPermission("syvania.use")) { plugin.sendMessage(sender, "no-permission"); return; }
        if (!plugin.isShopEnabled()) { plugin.sendMessage(sender, "shop-disabled"); return; }
        // The shop always opens on its first page.
        plugin.getCrateEditGUI().openShop(player, 0);
    }

    private void handleStats(CommandSender sender, String[] args) {
        // Viewing your own stats needs syvania.use, and naming another player additionally needs
        // syvania.admin.
        if (!sender.hasPermission("syvania.use")) {
            plugin.sendMessage(sender, "no-permission");
            return;
        }
        UUID targetUuid;
        String targetName;
        if (args.length >= 2) {
            if (!sender.hasPermission("syvania.admin")) {
                plugin.sendMessage(sender, "no-permission");
                return;
            }
            // Lookup is by name, so stats for a player who is not online can still be shown.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            targetUuid = target.getUniqueId();
            // getName() can be null for a player the server does not know by that name; the typed
            // argument is then used for display.
            targetName = target.getName() != null ? target.getName() : args[1];
        } else if (sender instanceof Player player) {
            targetUuid = player.getUniqueId();
            targetName = player.getName();
        } else {
            // The console has no stats of its own and must name a player.
            sender.sendMessage("§cNutzung: /crate stats <spieler>");
            return;
        }

        // Both the UUID and the name are passed, so the stats manager receives the display name
        // together with the key.
        PlayerStats stats = plugin.getStatsManager().getStats(targetUuid, targetName);
        sender.sendMessage("§6Stats von §f" + targetName + "§6:");
        sender.sendMessage("§7Öffnungen gesamt: §f" + stats.getTotalOpens());
        sender.sendMessage("§7Geld gewonnen: §f" + plugin.color(plugin.formatMoneyReward(stats.getTotalMoneyWon())));

        List<Map.Entry<String, Long>> topCrates = new ArrayList<>(stats.getOpensPerCrate().entrySet());
        // Sorted by open count in descending order. List.sort is stable, so crates with equal
        // counts keep the map's iteration order.
        topCrates.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        if (topCrates.isEmpty()) {
            sender.sendMessage("§7Top-Crates: §fnoch keine Öffnungen.");
        } else {
            StringBuilder sb = new StringBuilder("§7Top-Crates: §f");
            // Shows at most three entries. For {a=5, b=9, c=2, d=7} the line reads "b (9), d (7),
            // a (5)".
            for (int i = 0; i < Math.min(3, topCrates.size()); i++) {
                if (i > 0) sb.append("§7, §f");
                sb.append(topCrates.get(i).getKey()).append(" (").append(topCrates.get(i).getValue()).append(")");
            }
            sender.sendMessage(sb.toString());
        }
    }

    private void handleTop(CommandSender sender, String[] args) {
        if (!sender.hasPermission("syvania.use")) {
            plugin.sendMessage(sender, "no-permission");
            return;
        }
        // Without a mode, "opens" is used, and any word other than "money" also ranks by opens.
        String mode = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "opens";
        // The manager is asked for ten entries; the heading below always says "Top 10", even when
        // fewer come back.
        List<PlayerStats> top = mode.equals("money")
            ? plugin.getStatsManager().getTopByMoney(10)
            : plugin.getStatsManager().getTopByOpens(10);
        if (top.isEmpty()) {
            sender.sendMessage("§7Noch keine Daten vorhanden.");
            return;
        }
        sender.sendMessage("§6Top 10 (" + (mode.equals("money") ? "Geld gewonnen" : "Öffnungen") + "):");
        // Ranks start at 1 and follow the order returned by the stats manager.
        int rank = 1;
        for (PlayerStats stats : top) {
            String value = mode.equals("money")
                ? plugin.color(plugin.formatMoneyReward(stats.getTotalMoneyWon()))
                : String.valueOf(stats.getTotalOpens());
            sender.sendMessage("§7#" + rank + " §f" + stats.getUsername() + " §7- §f" + value);
            rank++;
        }
    }

    private void handleHistory(CommandSender sender, String[] args) {
        if (!sender.hasPermission("syvania.use")) {
            plugin.sendMessage(sender, "no-permission");
            return;
        }
        UUID targetUuid;
        String targetName;
        // Same target rules as handleStats: another player's history requires admin, and the
        // console must name a player.
        if (args.length >= 2) {
            if (!sender.hasPermission("syvania.admin")) {
                plugin.sendMessage(sender, "no-permission");
                return;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            targetUuid = target.getUniqueId();
            targetName = target.getName() != null ? target.getName() : args[1];
        } else if (sender instanceof Player player) {
            targetUuid = player.getUniqueId();
            targetName = player.getName();
        } else {
            sender.sendMessage("§cNutzung: /crate history <spieler>");
            return;
        }

        // Only the ten most recent entries for this UUID are requested.
        List<StatsManager.HistoryEntry> history = plugin.getStatsManager().getRecentHistory(targetUuid, 10);
        if (history.isEmpty()) {
            sender.sendMessage("§7Keine Historie für §f" + targetName + "§7 vorhanden.");
            return;
        }
        sender.sendMessage("§6Letzte Belohnungen von §f" + targetName + "§6:");
        for (StatsManager.HistoryEntry entry : history) {
            // The constant is placed first so a null reward type does not throw. Money entries
            // that have an amount are re-formatted with the current money format; all other
            // entries show their stored display text.
            String display = "MONEY".equals(entry.rewardType()) && entry.moneyAmount() != null
                ? plugin.color(plugin.formatMoneyReward(entry.moneyAmount().doubleValue()))
                : entry.rewardDisplay();
            sender.sendMessage("§7- §f" + entry.crateId() + " §7-> §f" + display);
        }
    }

    private void handleSetPrice(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage("§cNutzung: /crate setprice <id> <preis>"); return; }
        Optional<Crate> crateOpt = plugin.getCrateManager().get(args[1]);
        if (crateOpt.isEmpty()) { plugin.sendMessage(sender, "crate-not-found", "%crate%", args[1]); return; }

        double price;
        try {
            // A comma decimal separator is accepted, so "2,50" becomes 2.5.
            price = Double.parseDouble(args[2].replace(",", "."));
        } catch (NumberFormatException e) {
            sender.sendMessage("§cUngültiger Preis.");
            return;
        }
        // Zero passes this check; only values below zero are rejected.
        if (price < 0) { sender.sendMessage("§cPreis darf nicht negativ sein."); return; }

        crateOpt.get().setKeyPrice(price);
        plugin.getCrateManager().save();
        // The confirmation shows the price through the plugin's currency formatter rather than the
        // raw argument.
        plugin.sendMessage(sender, "shop-price-set", "%crate%", args[1], "%price%", plugin.formatCurrency(price));
    }

    private void handleDaily(CommandSender sender, String[] args) {
        if (args.length < 2) { sender.sendMessage("§cNutzung: /crate daily <id> [true|false]"); return; }
        Optional<Crate> crateOpt = plugin.getCrateManager().get(args[1]);
        if (crateOpt.isEmpty()) { plugin.sendMessage(sender, "crate-not-found", "%crate%", args[1]); return; }
        Crate crate = crateOpt.get();

        // Boolean.parseBoolean yields true only for "true" in any case, so "yes" sets false. With
        // no third argument, the current value is flipped.
        boolean newValue = args.length >= 3 ? Boolean.parseBoolean(args[2]) : !crate.isDaily();
        crate.setDaily(newValue);
        plugin.getCrateManager().save();
        sender.sendMessage(newValue
            ? "§aCrate '" + crate.getId() + "' ist jetzt eine Daily-Crate (kein Schlüssel nötig, Cooldown statt Key)."
            : "§aCrate '" + crate.getId() + "' benötigt jetzt wieder einen Schlüssel zum Öffnen.");
    }

    private void handleRewardOnce(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage("§cNutzung: /crate rewardonce <id> <rewardId> [true|false]"); return; }
        Optional<Crate> crateOpt = plugin.getCrateManager().get(args[1]);
        if (crateOpt.isEmpty()) { plugin.sendMessage(sender, "crate-not-found", "%crate%", args[1]); return; }
        // Reward IDs are matched case-insensitively, and the first match wins if several rewards
        // share an ID.
        Optional<Reward> rewardOpt = crateOpt.get().getRewards().stream()
            .filter(r -> r.getId().equalsIgnoreCase(args[2]))
            .findFirst();
        if (rewardOpt.isEmpty()) { sender.sendMessage("§cBelohnung nicht gefunden."); return; }

        Reward reward = rewardOpt.get();
        // Same parsing as daily: an explicit value is parsed with parseBoolean, and a missing one
        // toggles the current flag.
        boolean newValue = args.length >= 4 ? Boolean.parseBoolean(args[3]) : !reward.isOnePerPlayer();
        reward.setOnePerPlayer(newValue);
        plugin.getCrateManager().save();
        sender.sendMessage(newValue
            ? "§aBelohnung '" + reward.getId() + "' kann jetzt von jedem Spieler nur einmal gewonnen werden."
            : "§aBelohnung '" + reward.getId() + "' kann jetzt wieder mehrfach gewonnen werden.");
    }

    private void handleImportPhoenix(CommandSender sender, String[] args) {
        PhoenixCratesImporter importer = plugin.getPhoenixCratesImporter();
        // A missing argument prints the usage and then the files found, so the admin can see valid
        // choices.
        if (args.length < 2) {
            sender.sendMessage("§cNutzung: /crate importphoenix <phoenixCrateId|Dateiname.yml|all> [neueId]");
            listPhoenixCrateFiles(sender, importer);
            return;
        }

        // "all" is matched case-insensitively and imports every listed file, ignoring any target
        // ID.
        if (args[1].equalsIgnoreCase("all")) {
            importAllPhoenixCrates(sender, importer);
            return;
        }

        // A null target ID is passed when no new ID is given.
        String targetId = args.length >= 3 ? args[2] : null;
        PhoenixCratesImporter.ImportResult result = importer.importCrate(args[1], targetId);
        if (!result.success()) {
            sender.sendMessage("§c" + result.message());
            // On failure, the available files are listed as a hint after the importer's message.
            listPhoenixCrateFiles(sender, importer);
            return;
        }

        // Only the displays are refreshed for the imported crate; no location is set, which is why
        // the follow-up message points to setlocation.
        plugin.getCrateHologram().update(result.crate());
        plugin.getCrateItemShowcase().update(result.crate());
        sender.sendMessage("§aCrate '" + result.crate().getId() + "' aus PhoenixCrates importiert: §f"
            + result.importedRewards() + " Belohnung(en)"
            + (result.skippedRewards() > 0 ? " §7(" + result.skippedRewards() + " ohne Item übersprungen)" : "")
            + "§a.");
        sender.sendMessage("§7Nicht vergessen: §f/crate setlocation " + result.crate().getId() + " §7für den physischen Standort.");
    }

    private void importAllPhoenixCrates(CommandSender sender, PhoenixCratesImporter importer) {
        // The file list is read once up front, and each name is passed to importCrate unchanged,
        // extension included.
        List<String> files = importer.listAvailableCrateFiles();
        if (files.isEmpty()) {
            sender.sendMessage("§cKeine PhoenixCrates-Crate-Dateien gefunden in: " + importer.getPhoenixCratesFolder().getPath());
            return;
        }

        int totalCrates = 0;
        int totalImported = 0;
        int totalSkipped = 0;
        // A failed file is reported and the loop moves on, so one bad file does not stop the rest
        // of the import.
        for (String fileName : files) {
            PhoenixCratesImporter.ImportResult result = importer.importCrate(fileName, null);
            if (result.success()) {
                // The totals count successful imports only; reward counts from failed files are
                // never added.
                totalCrates++;
                totalImported += result.importedRewards();
                totalSkipped += result.skippedRewards();
                plugin.getCrateHologram().update(result.crate());
                plugin.getCrateItemShowcase().update(result.crate());
                sender.sendMessage("§a✔ " + result.crate().getId() + " §7(" + result.importedRewards() + " Belohnung(en))");
            } else {
                sender.sendMessage("§c✘ " + fileName + ": " + result.message());
            }
        }

        sender.sendMessage("§6Import abgeschlossen: §f" + totalCrates + " Crate(s), "
            + totalImported + " Belohnung(en) importiert"
            + (totalSkipped > 0 ? " §7(" + totalSkipped + " übersprungen)" : "") + "§6.");
    }

    private void listPhoenixCrateFiles(CommandSender sender, PhoenixCratesImporter importer) {
        List<String> files = importer.listAvailableCrateFiles();
        if (files.isEmpty()) {
            // The folder path is shown so the admin can see where files are expected.
            sender.sendMessage("§7Keine PhoenixCrates-Dateien gefunden in: §f" + importer.getPhoenixCratesFolder().getPath());
        } else {
            // File names are shown as the importer returns them, joined with coloured separators.
            sender.sendMessage("§7Gefundene PhoenixCrates-Crates: §f" + String.join("§7, §f", files));
        }
    }

    private int parseIntSafe(String s, int fallback) {
        // Returns the fallback instead of throwing on non-numeric text; for example,
        // parseIntSafe("3", 1) gives 3 and parseIntSafe("abc", 1) gives 1.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
