// Stand-in for a Bukkit server, not a Minecraft server: it loads plug-in jars, holds the players of players.yml
// with their balances (the stand-in Vault economy), permissions (read by the PermissionsEx stand-in) and claims
// (the GriefPrevention stand-in), ticks 20 times a second and runs the lines typed on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    /** Where messages to the console and to players are printed. */
    public final PrintStream out;
    private final File folder;
    private final FileConfiguration world;
    private final Map<String, Player> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, PluginCommand> commands = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console;

    /** A server over folder, which holds players.yml and gets plugins/. */
    @SuppressWarnings("unchecked")
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = out::println;
        Bukkit.setServer(this);
        GriefPrevention.instance = new GriefPrevention();
        world = YamlConfiguration.loadConfiguration(new File(folder, "players.yml"));
        for (String name : world.getKeys(false)) {
            Object balance = world.get(name + ".balance");
            Player player = new Player(name, world.getBoolean(name + ".online"),
                    balance instanceof Number ? ((Number) balance).doubleValue() : 0, world.getStringList(name + ".permissions"));
            players.put(name, player);
            Object claims = world.get(name + ".claims");
            for (List<Number> c : claims instanceof List ? (List<List<Number>>) claims : new ArrayList<List<Number>>()) {
                GriefPrevention.instance.dataStore.getClaims().add(new Claim(player, c.get(0).intValue(), c.get(1).intValue(), c.get(2).intValue(), c.get(3).intValue()));
            }
        }
        pluginManager.addPlugin("GriefPrevention", GriefPrevention.instance);
        pluginManager.addPlugin("PermissionsEx", new JavaPlugin());
        pluginManager.addPlugin("Vault", new JavaPlugin());
        servicesManager.register(Economy.class, new Economy() {
            @Override
            public boolean has(OfflinePlayer player, double amount) {
                return ((Player) player).balance >= amount;
            }

            @Override
            public void withdrawPlayer(OfflinePlayer player, double amount) {
                ((Player) player).balance -= amount;
            }
        });
    }

    /** Loads the plug-in whose plugin.yml the loader holds, gives it plugins/name/ and enables it. */
    public void load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        FileConfiguration description;
        try (Reader reader = new InputStreamReader(loader.getResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(new File(folder, "plugins"), name));
        pluginManager.addPlugin(name, plugin);
        ConfigurationSection declared = description.getConfigurationSection("commands");
        for (String command : declared == null ? new ArrayList<String>() : declared.getKeys(false)) {
            commands.put(command, new PluginCommand());
        }
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** The player of that name, in any case, or null for a name the server does not know. */
    public Player getOfflinePlayer(String name) {
        // Bukkit itself never returns null here: it hands back an OfflinePlayer for any name.
        return players.get(name);
    }

    public Player getOfflinePlayer(UUID id) {
        // Null for an unknown id too, where Bukkit returns an OfflinePlayer for any id.
        return players.values().stream().filter(x -> x.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Prints a single prefixed line; Bukkit instead sends the message to every online player and
     * the console and returns how many received it.
     */
    public void broadcastMessage(String message) {
        out.println("[Broadcast] " + message);
    }

    /** Runs the plug-in command named by the first word, with the rest as its arguments. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            // Only plug-in commands are known here, so a vanilla command such as say falls into
            // this branch and is echoed back, where a real server would run it.
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        // A false result from the executor is only passed back; Bukkit's PluginCommand would also
        // send the usage text from plugin.yml.
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A typed line: "@Name command" runs as that online player, any other line as the console. */
    public void dispatch(String line) {
        if (!line.startsWith("@")) {
            dispatchCommand(console, line);
            return;
        }
        String[] parts = line.substring(1).split(" ", 2);
        Player player = players.get(parts[0]);
        if (player == null || !player.isOnline()) {
            out.println("No online player " + parts[0]);
        } else {
            dispatchCommand(player, parts.length > 1 ? parts[1] : "");
        }
    }

    public void tick() {
        scheduler.tick();
    }

    /** Writes the balances and the remaining claims back to players.yml. */
    public void stop() throws IOException {
        for (Player player : players.values()) {
            List<List<Integer>> claims = new ArrayList<>();
            for (Claim c : GriefPrevention.instance.dataStore.getPlayerData(player.getUniqueId()).getClaims()) {
                claims.add(Arrays.asList(c.x1, c.z1, c.x2, c.z2));
            }
            world.set(player.getName() + ".balance", player.balance);
            world.set(player.getName() + ".claims", claims);
        }
        world.save(new File(folder, "players.yml"));
    }

    /** Start: the plug-in jars as arguments, the working folder as the server folder. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Server.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.out.println("Stand-in server ready: " + server.players.size() + " players; type stop to end.");
        while (true) {
            try {
                for (String line = lines.poll(); line != null; line = lines.poll()) {
                    if (line.trim().equals("stop")) {
                        server.stop();
                        server.out.println("Saved players.yml; stopped.");
                        return;
                    }
                    server.dispatch(line);
                }
                server.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            Thread.sleep(50);
        }
    }
}
