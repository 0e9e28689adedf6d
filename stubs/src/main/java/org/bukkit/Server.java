// Stand-in for the Paper server: loads one plug-in as Paper would and drives it from a console.
package org.bukkit;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final List<Task> tasks = new ArrayList<>();
    private final Set<String> commands = new HashSet<>();
    private JavaPlugin plugin;
    private long currentTick;

    private static final class Task {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    /** A server whose plugins/ folder lies in the given folder. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml from the loader, creates its main class in plugins/<name>/, registers its commands, enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")));
        // Only the command names are registered; Bukkit also registers their aliases and
        // plugin-name-prefixed forms.
        commands.addAll(((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet());
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(String name) {
        // Matches only a whole name, ignoring case; Bukkit's getPlayer falls back to an online
        // name that starts with the given text.
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uniqueId) {
        return players.get(uniqueId);
    }

    /** A player with the offline-mode UUID of the name comes online. */
    public Player join(String name) {
        Player player = new Player(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)), name);
        players.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void schedule(Runnable runnable, long delayTicks, long periodTicks) {
        tasks.add(new Task(runnable, currentTick + delayTicks, periodTicks));
    }

    /** Advances the given number of ticks, running each task whose time has come, in the order they were scheduled. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++, currentTick++) {
            for (Task task : List.copyOf(tasks)) {
                if (task.next <= currentTick) {
                    task.runnable.run();
                    task.next += task.period;
                }
            }
        }
    }

    /** Runs a command line, with or without its leading '/', as the sender typed it. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        if (commands.contains(label)) {
            // The boolean from onCommand is dropped and no permission is checked; Bukkit checks
            // the command's permission and sends the plugin.yml usage text when onCommand returns
            // false.
            plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        }
    }

    /** Each online player as a client sees them: team prefix, name, health and the below-name score. */
    public List<String> list() {
        Scoreboard board = scoreboardManager.getMainScoreboard();
        Objective belowName = board.getObjective(DisplaySlot.BELOW_NAME);
        List<String> lines = new ArrayList<>();
        for (Player player : players.values()) {
            Team team = board.getEntryTeam(player.getName());
            String line = (team == null ? "" : plain(team.prefix())) + player.getName() + "  health " + player.getHealth()
                    + "/" + player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
            if (belowName != null) {
                line += "  below name: " + belowName.getScore(player.getName()).getScore() + " " + plain(belowName.displayName());
            }
            lines.add(line);
        }
        return lines;
    }

    public void stop() {
        // Only onDisable runs and the tasks stay scheduled; disabling a plug-in in Bukkit also
        // cancels its tasks and unregisters its listeners.
        plugin.onDisable();
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Starts with the plug-in jar named on the command line, then reads console lines until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8));
        Server server = new Server(new File("."));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        System.out.println("Ready: join <name>, tick <n>, list, stop, or a command such as hearts <pin> add <player>");
        CommandSender console = message -> System.out.println(plain(message));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+", 2);
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> server.join(words[1]);
                    case "tick" -> server.tick(Long.parseLong(words[1]));
                    case "list" -> server.list().forEach(System.out::println);
                    default -> server.dispatch(console, line);
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }
}
