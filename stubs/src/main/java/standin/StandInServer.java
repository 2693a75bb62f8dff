// Stand-in for the host server: it loads plug-ins by their plugin.yml, keeps the worlds, ticks,
// and lets a person act as players and as the world through console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Run with java -jar from a server folder, with the names of the worlds to create (default world);
 * each world's blocks are kept in &lt;name&gt;.world there and the names of players who joined in
 * players.txt. Every jar in plugins/ is loaded and
 * enabled, the server ticks 20 times a second and reads console lines from standard input until
 * stop or the end of input. Tests drive it in-process through run and tick. Every message a
 * player or the console receives is printed behind the receiver's name.
 */
public class StandInServer implements Server {
    private record Offline(String getName, UUID getUniqueId) implements OfflinePlayer {}

    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> names = new HashMap<>();
    private final List<Entity> spawned = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[CONSOLE] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private StringBuilder capture;
    private boolean running = true;

    public StandInServer(File folder, List<String> worldNames, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        for (String name : worldNames) {
            World world = new World(name, this::print);
            world.load(new File(folder, name + ".world"));
            worlds.put(name, world);
        }
        if (knownPlayers().exists()) {
            for (String line : Files.readAllLines(knownPlayers().toPath())) {
                names.put(UUID.fromString(line.substring(0, 36)), line.substring(37));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), args.length == 0 ? List.of("world") : List.of(args),
                System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.loadPlugin(jar);
            } catch (Exception failure) {
                server.print("Could not load " + jar + ": " + failure);
            }
        }
        server.print("Done. Type console lines; stop ends the server.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException ignored) {
                // The end of input stops the server like a stop line.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (server.running) {
            String line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                server.run(line);
            } else {
                server.tick(1);
                nextTick += 50_000_000L;
            }
        }
    }

    /** Loads the plug-in in a jar or classes folder by its plugin.yml and enables it. */
    public void loadPlugin(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        // A missing name becomes the text null here, while Bukkit rejects a plugin.yml that lacks
        // a name, version or main.
        String name = String.valueOf(description.get("name"));
        // Only the command names are read, so aliases in plugin.yml are not registered as Bukkit
        // registers them.
        if (description.get("commands") instanceof Map<?, ?> map) {
            map.keySet().forEach(key -> commands.put(String.valueOf(key).toLowerCase(Locale.ROOT),
                    new PluginCommand(String.valueOf(key))));
        }
        if (description.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((key, value) -> permissionDefaults.put(String.valueOf(key),
                    value instanceof Map<?, ?> node && node.get("default") != null
                            ? String.valueOf(node.get("default")) : "op"));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord entry) {
                print("[" + name + "] " + (entry.getLevel() == Level.INFO ? "" : entry.getLevel() + ": ") + entry.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(this, name, new File(folder, "plugins/" + name), logger);
        print("Enabling " + name);
        plugin.onEnable();
        plugins.add(plugin);
    }

    /** Handles one console line and returns what it printed. */
    public String run(String line) { return captured(() -> handle(line)); }

    /** Advances the given number of ticks and returns what they printed. */
    public String tick(int ticks) {
        return captured(() -> {
            for (int i = 0; i < ticks; i++) scheduler.tick();
        });
    }

    /** Disables the plug-ins and saves the worlds. */
    public void stop() {
        if (!running) return;
        running = false;
        // Disables in load order and leaves each plug-in's scheduled tasks and listeners in place,
        // while Bukkit disables in reverse order, cancelling the plug-in's tasks and unregistering
        // its listeners.
        for (JavaPlugin plugin : plugins) {
            print("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        saveWorlds();
        print("Server stopped.");
    }

    private void handle(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "" -> { }
            case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> {
                Player player = player(a[1]);
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.remove();
                players.remove(player.getName().toLowerCase(Locale.ROOT));
                print(player.getName() + " left the game");
            }
            case "perm" -> {
                player(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3]));
                print(a[1] + " now has " + a[2] + " " + Boolean.parseBoolean(a[3]));
            }
            case "as" -> command(player(a[1]), a[2], Arrays.copyOfRange(a, 3, a.length));
            case "tab" -> {
                String[] typed = line.stripLeading().split(" +", -1);
                String[] args = typed.length > 3 ? Arrays.copyOfRange(typed, 3, typed.length) : new String[]{""};
                print("[" + typed[1] + "] tab: " + String.join(", ",
                        pluginCommand(typed[2]).tabComplete(player(typed[1]), typed[2], args)));
            }
            case "tp" -> {
                Player player = player(a[1]);
                PlayerMoveEvent move = new PlayerMoveEvent(player, player.getLocation(), location(world(a[2]), a, 3));
                pluginManager.callEvent(move);
                if (!move.isCancelled() && move.getTo() != null) player.teleport(move.getTo());
                print(player.getName() + " is at " + player.getLocation());
            }
            case "break" -> {
                Player player = player(a[1]);
                Block block = block(player.getWorld(), a, 2);
                act(new BlockBreakEvent(block, player), player.getName() + " breaks " + block.getType() + " at "
                        + block.getLocation(), () -> block.setType(Material.AIR));
            }
            case "place" -> place(player(a[1]), a);
            case "interact" -> {
                Player player = player(a[1]);
                Block block = block(player.getWorld(), a, 2);
                act(new PlayerInteractEvent(player, block), player.getName() + " uses " + block.getType() + " at "
                        + block.getLocation(), () -> { });
            }
            case "open" -> {
                Player player = player(a[1]);
                Block block = block(player.getWorld(), a, 2);
                if (block.getType() != Material.CHEST) throw new IllegalArgumentException("no container at " + block.getLocation());
                // Each open builds a new empty 27-slot inventory, so nothing put in a chest is
                // kept between opens, unlike the game's chests.
                act(new InventoryOpenEvent(player, new Inventory(block.getLocation(), 27)), player.getName()
                        + " opens the " + block.getType() + " at " + block.getLocation(), () -> { });
            }
            case "setblock" -> {
                Block block = block(world(a[1]), a, 2);
                block.getWorld().setType(block.getX(), block.getY(), block.getZ(), material(a[5]),
                        a.length > 6 ? BlockFace.valueOf(a[6].toUpperCase(Locale.ROOT)) : null);
                print("Set " + block.getLocation() + " to " + block.getType());
            }
            case "getblock" -> {
                Block block = block(world(a[1]), a, 2);
                print(block.getLocation() + " is " + block.getType()
                        + (block.getBlockData() instanceof Directional directional ? " facing " + directional.getFacing() : ""));
            }
            case "count" -> count(world(a[1]), a);
            case "spawn" -> {
                spawned.add(new Entity(UUID.randomUUID(), location(world(a[1]), a, 2)));
                print("Spawned entity " + spawned.size() + " at " + spawned.get(spawned.size() - 1).getLocation());
            }
            case "walk" -> {
                Entity entity = entity(a[1]);
                walk(entity, location(entity.getWorld(), a, 2));
                print("Entity " + a[1] + " is at " + entity.getLocation());
            }
            case "teleport" -> {
                Entity entity = entity(a[1]);
                Location to = location(entity.getWorld(), a, 2);
                act(new EntityTeleportEvent(entity.getLocation(), to), "Entity " + a[1] + " teleports to " + to,
                        () -> entity.teleport(to));
            }
            case "change" -> {
                Entity entity = entity(a[1]);
                Block block = block(entity.getWorld(), a, 2);
                Material to = material(a[5]);
                act(new EntityChangeBlockEvent(entity, block, to), "Entity " + a[1] + " changes " + block.getType()
                        + " at " + block.getLocation() + " to " + to, () -> block.setType(to));
            }
            case "explode" -> explode(world(a[1]), a);
            case "piston" -> piston(world(a[1]), a);
            case "flow" -> {
                World world = world(a[1]);
                Block from = block(world, a, 2), to = block(world, a, 5);
                act(new BlockFromToEvent(from, to), from.getType() + " flows from " + from.getLocation() + " to "
                        + to.getLocation(), () -> to.setType(from.getType()));
            }
            case "burn" -> {
                Block block = block(world(a[1]), a, 2);
                act(new BlockBurnEvent(block), block.getType() + " burns at " + block.getLocation(),
                        () -> block.setType(Material.AIR));
            }
            case "grow" -> {
                Block block = block(world(a[1]), a, 2);
                act(new BlockGrowEvent(block), "WHEAT grows at " + block.getLocation(), () -> block.setType(Material.WHEAT));
            }
            case "spread" -> {
                Block block = block(world(a[1]), a, 2);
                act(new BlockSpreadEvent(block), "FIRE spreads to " + block.getLocation(), () -> block.setType(Material.FIRE));
            }
            case "save-all" -> {
                saveWorlds();
                print("Saved the worlds.");
            }
            case "stop" -> stop();
            default -> command(console, a[0], Arrays.copyOfRange(a, 1, a.length));
        }
    }

    private void join(String name, boolean op) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(name + " is online already");
        UUID id = offlineId(name);
        names.put(id, name);
        // A joining player always starts at 0.5 64 0.5 in the first world, not at the world's
        // spawn point or at a returning player's last position as in the game.
        Player player = new Player(name, id, op, new Location(worlds.values().iterator().next(), 0.5, 64, 0.5),
                permissionDefaults, this::print);
        players.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined the game" + (op ? " as an operator" : "") + " at " + player.getLocation());
    }

    /**
     * Places the first item of the player's inventory; with a material, the player first takes a
     * stack of it into the first slot.
     */
    private void place(Player player, String[] a) {
        Block block = block(player.getWorld(), a, 2);
        if (a.length > 5) player.getInventory().setItem(0, new ItemStack(material(a[5])));
        int slot = 0;
        while (slot < player.getInventory().getSize() - 1 && player.getInventory().getItem(slot) == null) slot++;
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null || !item.getType().isBlock()) throw new IllegalArgumentException(player.getName() + " holds no block");
        // The placed item is used up here whatever the player's game mode, where the game keeps it
        // for a creative player.
        act(new BlockPlaceEvent(block, player, item), player.getName() + " places " + item + " at " + block.getLocation(),
                () -> {
                    block.setType(item.getType());
                    item.setAmount(item.getAmount() - 1);
                });
        if (item.getAmount() <= 0) player.getInventory().setItem(slot, null);
    }

    private void count(World world, String[] a) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(a[i + 2]);
        Map<Material, Integer> counts = new EnumMap<>(Material.class);
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    counts.merge(world.getType(x, y, z), 1, Integer::sum);
                }
            }
        }
        print("Count: " + counts);
    }

    /**
     * Moves the entity toward the target at most one block a tick, until it is there or something
     * else has moved it.
     */
    private void walk(Entity entity, Location target) {
        for (double left = Math.sqrt(entity.getLocation().distanceSquared(target)); left > 0; ) {
            Location at = entity.getLocation();
            double step = Math.min(1.0, left) / left;
            Location next = new Location(at.getWorld(), at.getX() + (target.getX() - at.getX()) * step,
                    at.getY() + (target.getY() - at.getY()) * step, at.getZ() + (target.getZ() - at.getZ()) * step);
            entity.teleport(next);
            tick(1);
            if (entity.getLocation().distanceSquared(next) > 1e-9) break;
            left = Math.sqrt(next.distanceSquared(target));
        }
    }

    /** Destroys the blocks within the radius that are left in the event's list. */
    private void explode(World world, String[] a) {
        Block center = block(world, a, 2);
        int radius = Integer.parseInt(a[5]);
        List<Block> blocks = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = world.getBlockAt(center.getX() + x, center.getY() + y, center.getZ() + z);
                    if (x * x + y * y + z * z <= radius * radius && !block.getType().isAir()) blocks.add(block);
                }
            }
        }
        Event explosion = a.length > 6 && a[6].equals("block") ? new BlockExplodeEvent(center, blocks)
                : new EntityExplodeEvent(center.getLocation(), blocks);
        act(explosion, "Explosion at " + center.getLocation(), () -> {
            blocks.forEach(block -> block.setType(Material.AIR));
            print(blocks.size() + " blocks destroyed");
        });
    }

    /**
     * Extending pushes the row of up to 12 blocks in front of the piston one further; retracting
     * pulls the block two in front back to the one in front, as a sticky piston's head does.
     */
    private void piston(World world, String[] a) {
        Block piston = block(world, a, 2);
        if (!(piston.getBlockData() instanceof Directional directional)) {
            throw new IllegalArgumentException("no block with a facing at " + piston.getLocation());
        }
        BlockFace face = directional.getFacing();
        boolean extend = a[5].equals("extend");
        List<Block> moved = new ArrayList<>();
        if (extend) {
            // A row longer than 12 is still pushed here, and the twelfth block overwrites the one
            // beyond it, while the game's piston does not extend at all.
            for (Block block = piston.getRelative(face); !block.getType().isAir() && moved.size() < 12; block = block.getRelative(face)) {
                moved.add(block);
            }
        } else if (!piston.getRelative(face, 2).getType().isAir()) {
            // Every piston pulls back here as a sticky one does; in the game a plain piston leaves
            // the block where it is.
            moved.add(piston.getRelative(face, 2));
        }
        Event event = extend ? new BlockPistonExtendEvent(piston, moved) : new BlockPistonRetractEvent(piston, moved);
        act(event, "Piston at " + piston.getLocation() + " " + a[5] + "s, moving " + moved.size() + " blocks", () -> {
            for (int i = moved.size() - 1; i >= 0; i--) {
                Block block = moved.get(i);
                block.getRelative(face, extend ? 1 : -1).setType(block.getType());
                block.setType(Material.AIR);
            }
        });
    }

    /** Fires the event, then carries out the action unless the event was cancelled. */
    private void act(Event event, String action, Runnable effect) {
        pluginManager.callEvent(event);
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            print(action + ": cancelled");
        } else {
            effect.run();
            print(action + ": done");
        }
    }

    private void command(CommandSender sender, String label, String[] args) {
        pluginCommand(label).execute(sender, label, args);
    }

    private PluginCommand pluginCommand(String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) throw new IllegalArgumentException("Unknown command " + label);
        return command;
    }

    private Player player(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private World world(String name) {
        World world = worlds.get(name);
        if (world == null) throw new IllegalArgumentException("No world named " + name);
        return world;
    }

    private Entity entity(String id) {
        int index = Integer.parseInt(id) - 1;
        if (index < 0 || index >= spawned.size()) throw new IllegalArgumentException("No entity " + id);
        return spawned.get(index);
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("No material named " + name);
        return material;
    }

    private static Location location(World world, String[] a, int from) {
        return new Location(world, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private static Block block(World world, String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void saveWorlds() {
        try {
            for (World world : worlds.values()) world.save(new File(folder, world.getName() + ".world"));
            Files.write(knownPlayers().toPath(), names.entrySet().stream().map(known -> known.getKey() + " " + known.getValue()).toList());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** The names of the players who have joined, by id, as lines of "id name". */
    private File knownPlayers() { return new File(folder, "players.txt"); }

    private String captured(Runnable action) {
        StringBuilder outer = capture;
        capture = new StringBuilder();
        try {
            action.run();
        } catch (RuntimeException failure) {
            print("Error: " + (failure.getMessage() == null ? failure : failure.getMessage()));
        }
        String text = capture.toString();
        if (outer != null) outer.append(text);
        capture = outer;
        return text;
    }

    private void print(String text) {
        // Drops each section sign and the character after it, so colour codes appear neither in
        // console nor in player output, where the game shows them as colours.
        String plain = text.replaceAll("§.", "");
        out.println(plain);
        if (capture != null) capture.append(plain).append('\n');
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableCollection(players.values()); }
    /**
     * Looks up the lower-cased name only, while Bukkit's lookup also resolves aliases and names
     * with a plug-in prefix.
     */
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new Offline(names.get(id), id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = players.get(name.toLowerCase(Locale.ROOT));
        // The id here is always the offline-mode one, while a server in online mode looks the name
        // up.
        return online != null ? online : new Offline(name, offlineId(name));
    }
}
