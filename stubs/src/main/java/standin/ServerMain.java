// Stand-in server (not Paper): loads plugins the way the server does and lets script lines from standard input
// play the console and the players. The README lists the lines and what is printed.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerMain {
    private final Server server;
    private final World world;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    private ServerMain(Server server) {
        this.server = server;
        this.world = server.getWorld();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("").getAbsoluteFile());
        Bukkit.setServer(server);
        ServerMain main = new ServerMain(server);
        List<String> paths = new ArrayList<>(List.of(args));
        // The economy here is registered by the server itself under a plain Plugin named Vault, so
        // no Vault jar is needed; on Paper the Economy service only exists when a separate Vault
        // plugin and an economy plugin provide it.
        if (!paths.remove("--no-vault")) {
            Plugin vault = new Plugin(new PluginDescriptionFile("Vault", "1.7.3"));
            server.getPluginManager().addPlugin(vault);
            vault.setEnabled(true);
            server.getServicesManager().register(Economy.class, new Economy(), vault);
        }
        for (String path : paths) {
            main.load(new File(path));
        }
        main.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Reads plugin.yml, loads the main class, registers commands and permission defaults, enables it. */
    private void load(File path) throws Exception {
        String yml;
        if (path.isDirectory()) {
            yml = Files.readString(new File(path, "plugin.yml").toPath(), StandardCharsets.UTF_8);
        } else {
            try (JarFile jar = new JarFile(path); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        PluginDescriptionFile description = PluginDescriptionFile.parse(yml);
        URLClassLoader loader = new URLClassLoader(new URL[]{path.toURI().toURL()}, ServerMain.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getFolder(), "plugins" + File.separator + description.getName()));
        ConfigurationSection commands = description.getCommands();
        if (commands != null) {
            for (String name : commands.getKeys(false)) {
                server.registerCommand(new PluginCommand(name, plugin));
            }
        }
        ConfigurationSection permissions = description.getPermissions();
        if (permissions != null) {
            for (String key : permissions.getKeys(true)) {
                if (key.endsWith(".default")) {
                    // Only the string "true" makes a permission default to granted here, so "op"
                    // and "not op" both give false, unlike Bukkit, where "op" grants the
                    // permission to operators and "not op" to everyone else.
                    server.setPermissionDefault(key.substring(0, key.length() - ".default".length()),
                            "true".equals(permissions.getString(key)));
                }
            }
        }
        server.getPluginManager().addPlugin(plugin);
        plugins.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            server.print("[server] ERROR enabling " + description.getName() + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    private void run(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                // Only leading blanks go: a trailing space in a tab line starts a new argument.
                handle(line.stripLeading());
            } catch (RuntimeException e) {
                server.print("[server] ERROR in line '" + line + "': " + e);
                e.printStackTrace(System.out);
            }
            // The scheduler advances one tick after each script line and on "tick N", rather than
            // twenty times a second by wall-clock time as on Paper.
            server.getScheduler().tick();
        }
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            plugin.setEnabled(false);
        }
        server.getScheduler().awaitAsync();
        server.print("[server] stopped, " + server.getEntities().size() + " entities left");
    }

    private void handle(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        String[] w = line.strip().split(" ");
        String rest2 = w.length > 2 ? line.substring(w[0].length() + w[1].length() + 2) : "";
        switch (w[0]) {
            case "tick" -> {
                for (int i = 0; i < Integer.parseInt(w[1]); i++) {
                    server.getScheduler().tick();
                }
            }
            case "join" -> {
                Player player = server.getPlayer(w[1]);
                if (player == null) {
                    player = new Player(w[1], w.length > 2 && w[2].equals("op"), new Location(world, 0, 64, 0));
                    server.addPlayer(player);
                }
                call(new PlayerJoinEvent(player));
            }
            case "cmd" -> withPlayer(w[1], p -> server.dispatch(p, rest2));
            case "tab" -> withPlayer(w[1], p -> server.print("[tab " + p.getName() + "] "
                    + String.join(", ", server.tabComplete(p, rest2))));
            case "chat" -> withPlayer(w[1], p -> {
                // The chat event is fired synchronously on the reading thread, unlike Paper, which
                // fires AsyncChatEvent off the main thread for player chat.
                AsyncChatEvent event = new AsyncChatEvent(p, Component.text(rest2));
                call(event);
                if (!event.isCancelled()) {
                    server.print("[chat] <" + p.getName() + "> " + rest2);
                }
            });
            case "give" -> withPlayer(w[1], p -> p.getInventory().addItem(
                    new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1)));
            case "hold" -> withPlayer(w[1], p -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2])));
            case "tp" -> withPlayer(w[1], p -> p.teleport(location(w, 2)));
            case "look" -> withPlayer(w[1], p -> p.setTargetBlock(w[2].equals("none") ? null : location(w, 2).getBlock()));
            case "right", "left" -> withPlayer(w[1], p -> call(new PlayerInteractEvent(p,
                    w[0].equals("right") ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK,
                    location(w, 2).getBlock(), EquipmentSlot.HAND)));
            case "sneak" -> withPlayer(w[1], p -> call(new PlayerToggleSneakEvent(p, true)));
            case "click" -> withPlayer(w[1], p -> click(p, Integer.parseInt(w[2]),
                    w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT));
            case "chunk" -> call(new ChunkLoadEvent(new Chunk(world, Integer.parseInt(w[1]), Integer.parseInt(w[2]))));
            // Entities are only detached from the chunk; no ChunkUnloadEvent is fired, unlike
            // Paper, which fires one when a chunk unloads.
            case "unload" -> server.getEntities().forEach(e -> e.unloadFromChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
            case "money" -> withPlayer(w[1], p -> money(p, w.length > 2 ? w[2] : null));
            case "inv" -> withPlayer(w[1], p -> printSlots("[inv " + p.getName() + "] ", p.getInventory()));
            case "menu" -> withPlayer(w[1], p -> {
                if (p.getOpenTopInventory() == null) {
                    server.print("[menu " + p.getName() + "] none open");
                } else {
                    printSlots("[menu " + p.getName() + "] ", p.getOpenTopInventory());
                }
            });
            case "entities" -> {
                List<Entity> entities = server.getEntities();
                if (entities.isEmpty()) {
                    server.print("[entities] none");
                }
                entities.forEach(e -> server.print("[entities] " + e.describe()));
            }
            case "effects" -> {
                Map<String, Integer> effects = server.takeEffects();
                StringJoiner joiner = new StringJoiner(", ");
                effects.forEach((name, count) -> joiner.add(name + " x" + count));
                server.print("[effects] " + (effects.isEmpty() ? "none" : joiner.toString()));
            }
            default -> server.dispatch(server.getConsoleSender(), line.strip());
        }
    }

    private interface PlayerAction {
        void run(Player player);
    }

    private void withPlayer(String name, PlayerAction action) {
        Player player = server.getPlayer(name);
        if (player == null) {
            server.print("[server] " + name + " is not online");
        } else {
            action.run(player);
        }
    }

    private Location location(String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private void click(Player player, int rawSlot, ClickType type) {
        Inventory top = player.getOpenTopInventory();
        if (top == null) {
            server.print("[menu " + player.getName() + "] none open");
            return;
        }
        // Raw slots past the top inventory are the player's own: the 27 storage slots, then the hotbar.
        ItemStack current = rawSlot < top.getSize() ? top.getItem(rawSlot)
                : player.getInventory().getItem((rawSlot - top.getSize() + 9) % 36);
        // Only the event is fired; nothing moves afterwards even if the event is not cancelled,
        // whereas the real server then applies the click to the inventories.
        call(new InventoryClickEvent(player, top, rawSlot, current, type));
    }

    private void money(Player player, String amount) {
        var registration = server.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            server.print("[server] no economy (started with --no-vault)");
        } else if (amount != null) {
            registration.getProvider().setBalance(player, Double.parseDouble(amount));
        } else {
            server.print("[money " + player.getName() + "] " + registration.getProvider().getBalance(player));
        }
    }

    private void printSlots(String prefix, Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack != null) {
                server.print(prefix + i + ": " + ItemStack.describe(stack));
            }
        }
    }
}
