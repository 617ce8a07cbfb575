// Stand-in for the Bukkit/Paper API (not the real product): the running server's state — one world, players,
// entities, commands, permissions, scheduler, events, services — and the lines it prints.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface that each server implements. This stub is a concrete class that
 * itself holds a single world named world, plus the players, entities, commands and services. It
 * also adds helpers Bukkit lacks, such as print and the effect counters.
 */
public class Server {
    private final File folder;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Boolean> permissionDefaults = new HashMap<>();
    private final Map<String, Integer> effects = new TreeMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final ItemFactory itemFactory = new ItemFactory();
    private int nextEntityId = 1;

    public Server(File folder) {
        this.folder = folder;
    }

    public synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public File getFolder() {
        return folder;
    }

    public File getUpdateFolderFile() {
        return new File(folder, "plugins" + File.separator + "update");
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public World getWorld() {
        return world;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    /**
     * Matches only an exact name, ignoring case. Bukkit's getPlayer instead returns the closest
     * match, accepting a name prefix, and getPlayerExact gives the exact match.
     */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public void addPlayer(Player player) {
        players.put(player.getName().toLowerCase(Locale.ROOT), player);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayer(name);
        if (online != null) {
            return online;
        }
        UUID uuid = offlineUuid(name);
        return new OfflinePlayer() {
            public UUID getUniqueId() {
                return uuid;
            }

            public String getName() {
                return name;
            }

            public HumanEntity getPlayer() {
                return null;
            }
        };
    }

    public synchronized Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public synchronized int addEntity(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
        return nextEntityId++;
    }

    public synchronized void removeEntity(Entity entity) {
        entities.remove(entity.getUniqueId());
    }

    public synchronized List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public synchronized void effect(String name) {
        effects.merge(name, 1, Integer::sum);
    }

    /** Returns the particles and sounds counted since the last call and starts counting anew. */
    public synchronized Map<String, Integer> takeEffects() {
        Map<String, Integer> taken = new TreeMap<>(effects);
        effects.clear();
        return taken;
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public void setPermissionDefault(String permission, boolean granted) {
        permissionDefaults.put(permission, granted);
    }

    public boolean hasDefaultPermission(String permission) {
        return permissionDefaults.getOrDefault(permission, false);
    }

    /** Runs a command line such as {@code crate list} for the sender. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
