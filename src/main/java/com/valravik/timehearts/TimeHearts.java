/*
 * Grants extra maximum-health hearts to players based on their total online time, and lets PIN
 * holders adjust those hearts and the timing settings through a command. A once-a-minute timer
 * adds 60 seconds to each online player's time. It turns that time into earned hearts, regenerates
 * current hearts toward the earned count, and applies the result to the max-health attribute.
 * Other timers refresh a below-name scoreboard and save all per-UUID maps to data.yml. loadData
 * must fill those maps before the timers start. The command handler edits the same maps, then
 * resyncs, redraws and saves at once.
 */
package com.valravik.timehearts;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class TimeHearts extends JavaPlugin implements Listener {

    /**
     * Total online seconds per player, raised by exactly 60 on each minute tick; the name tag
     * shows it in whole hours by integer division by 3600.
     */
    private final Map<UUID, Long> playTime = new HashMap<>();
    /**
     * Current extra hearts, which set max health; the remove command can push this below the
     * earned count, and regeneration then climbs back.
     */
    private final Map<UUID, Integer> hearts = new HashMap<>();
    /**
     * Ceiling that regeneration climbs toward; where a player has no entry, the code falls back to
     * their current hearts.
     */
    private final Map<UUID, Integer> earnedHearts = new HashMap<>();
    /**
     * Per-player cap that replaces the global one; a stored -1 means no cap for that player, even
     * when a global cap exists.
     */
    private final Map<UUID, Integer> playerLimits = new HashMap<>();
    /**
     * Seconds carried toward the next regenerated heart; the entry is removed once current hearts
     * reach the target, so the next shortfall starts from zero.
     */
    private final Map<UUID, Long> regenerationTime = new HashMap<>();
    /**
     * Last score and prefix text pushed per player, kept so unchanged values are not rewritten
     * every ten seconds.
     */
    private final Map<UUID, Integer> lastScoreboardScores = new HashMap<>();
    private final Map<UUID, String> lastScoreboardPrefixes = new HashMap<>();

    private File dataFile;
    private FileConfiguration data;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Stored time must be loaded before the timers start, or the first tick would count from
        // zero and the next save would overwrite the file with that value.
        loadData();

        getServer().getPluginManager().registerEvents(this, this);

        // Runs every 1200 ticks, one minute at 20 ticks per second; it always credits 60 seconds,
        // whatever real time passed.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    UUID uuid = player.getUniqueId();

                    long newTime = playTime.getOrDefault(uuid, 0L) + 60;
                    playTime.put(uuid, newTime);

                    // Comparing heart counts before and after the 60 seconds detects a threshold
                    // crossing. With the defaults 36000 and 18000, a new time of 36000 gives 1 and
                    // 35940 gives 0, so one heart is earned.
                    int targetEarnedHearts = calculateTotalHearts(newTime);
                    int previousEarnedHearts = calculateTotalHearts(newTime - 60);

                    if (targetEarnedHearts > previousEarnedHearts) {
                        // The difference is added to the existing earned count rather than
                        // replacing it with the time-based total, so hearts given by the add
                        // command are kept.
                        increaseEarnedHearts(uuid, earnedHearts.getOrDefault(uuid, 0) + targetEarnedHearts - previousEarnedHearts);
                    }

                    // Regeneration runs every minute, even when no new heart was earned.
                    regenerateHearts(uuid, 60);
                    syncPlayerHearts(player);
                }
            }
        }.runTaskTimer(this, 0L, 20L * 60L);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs every 200 ticks, ten seconds at 20 ticks per second.
                updateNameTags();
            }
        }.runTaskTimer(this, 0L, 200L);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Autosave waits 6000 ticks after enable, then repeats every 6000 ticks.
                saveData();
            }
        }.runTaskTimer(this, 6000L, 6000L);
    }

    @Override
    public void onDisable() {
        saveData();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Applies stored hearts as soon as the player joins, instead of waiting up to a minute for
        // the next tick.
        syncPlayerHearts(event.getPlayer());
    }

    /**
     * Both settings are clamped to at least 1, so the division never hits zero. With the defaults,
     * 72000 seconds gives (72000-36000)/18000+1 = 3 hearts; anything under 36000 gives 0.
     */
    private int calculateTotalHearts(long playedSeconds) {
        long firstHeartSeconds = Math.max(1, getConfig().getLong("first-heart-seconds", 36000L));
        long secondsPerHeart = Math.max(1, getConfig().getLong("seconds-per-heart", 18000L));

        if (playedSeconds < firstHeartSeconds) {
            return 0;
        }

        return (int) ((playedSeconds - firstHeartSeconds) / secondsPerHeart) + 1;
    }

    /**
     * A negative limit means no cap.
     */
    private int applyLimit(UUID uuid, int value) {
        int limit = getHeartLimit(uuid);
        return limit < 0 ? value : Math.min(value, limit);
    }

    /**
     * A per-player entry wins whenever one exists; otherwise the global setting is used, with -1
     * as the default.
     */
    private int getHeartLimit(UUID uuid) {
        int defaultLimit = getConfig().getInt("global-heart-limit", -1);
        return playerLimits.getOrDefault(uuid, defaultLimit);
    }

    /**
     * The max keeps this path from lowering earned hearts, but the limit still can. Current hearts
     * rise only by the amount actually gained. Example: earned 3, target 5, limit 4 gives earned
     * 4, so one heart is added to current hearts, capped at 4.
     */
    private void increaseEarnedHearts(UUID uuid, int targetHearts) {
        int previousEarned = earnedHearts.getOrDefault(uuid, 0);
        int limitedTarget = applyLimit(uuid, Math.max(previousEarned, targetHearts));
        int newlyEarned = limitedTarget - previousEarned;

        earnedHearts.put(uuid, limitedTarget);

        if (newlyEarned > 0) {
            int currentHearts = hearts.getOrDefault(uuid, 0);
            hearts.put(uuid, applyLimit(uuid, currentHearts + newlyEarned));
        }
    }

    /**
     * Current hearts move toward earned hearts, one heart per regeneration-seconds. Example:
     * 300-second setting, 270 carried, 60 elapsed gives 330, which yields one heart with 30 left
     * over. The loop stops early once the target is reached.
     */
    private void regenerateHearts(UUID uuid, long elapsedSeconds) {
        int targetHearts = earnedHearts.getOrDefault(uuid, hearts.getOrDefault(uuid, 0));
        int currentHearts = hearts.getOrDefault(uuid, 0);

        if (currentHearts >= targetHearts) {
            regenerationTime.remove(uuid);
            return;
        }

        long regenTime = Math.max(1, getConfig().getLong("regeneration-seconds", 5L * 60L));
        long currentRegenTime = regenerationTime.getOrDefault(uuid, 0L) + elapsedSeconds;

        while (currentRegenTime >= regenTime && currentHearts < targetHearts) {
            currentHearts++;
            currentRegenTime -= regenTime;
        }

        hearts.put(uuid, currentHearts);
        regenerationTime.put(uuid, currentRegenTime);
    }

    /**
     * Uses the server's main scoreboard and creates the "th" objective on demand. Both caches are
     * cleared when the objective is created, because the scores they describe do not exist on a
     * fresh objective.
     */
    private void updateNameTags() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) return;

        Scoreboard board = manager.getMainScoreboard();
        Objective objective = board.getObjective("th");

        if (objective == null) {
            objective = board.registerNewObjective("th", Criteria.DUMMY, Component.text("❤", NamedTextColor.RED));
            lastScoreboardScores.clear();
            lastScoreboardPrefixes.clear();
        }

        // Setting the slot on every run reclaims below-name display if something else moved the
        // objective.
        if (objective.getDisplaySlot() != DisplaySlot.BELOW_NAME) {
            objective.setDisplaySlot(DisplaySlot.BELOW_NAME);
        }

        Set<UUID> onlinePlayers = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            onlinePlayers.add(uuid);

            int heartsValue = hearts.getOrDefault(uuid, 0);
            int earnedValue = earnedHearts.getOrDefault(uuid, heartsValue);
            long hours = playTime.getOrDefault(uuid, 0L) / 3600;

            // Integer.MIN_VALUE serves as "never written", so a player's first pass always sets
            // the score.
            if (lastScoreboardScores.getOrDefault(uuid, Integer.MIN_VALUE) != heartsValue) {
                objective.getScore(player.getName()).setScore(heartsValue);
                lastScoreboardScores.put(uuid, heartsValue);
            }

            // One team per player, so each player can have a separate prefix. The name is "th_"
            // plus the first 10 hex characters of the dash-free UUID, 13 characters in all.
            String teamName = "th_" + uuid.toString().replace("-", "").substring(0, 10);
            Team team = board.getTeam(teamName);

            if (team == null) {
                team = board.registerNewTeam(teamName);
            }

            if (!team.hasEntry(player.getName())) {
                team.addEntry(player.getName());
            }

            // Plain-text copy of the coloured prefix, used only to detect changes.
            String lineText = "⏱" + hours + "h ❤" + heartsValue + "/" + earnedValue + " ";
            if (!lineText.equals(lastScoreboardPrefixes.get(uuid))) {
                team.prefix(
                        Component.text("⏱" + hours + "h ", NamedTextColor.GRAY)
                                .append(Component.text("❤" + heartsValue + "/" + earnedValue + " ", NamedTextColor.RED))
                );
                lastScoreboardPrefixes.put(uuid, lineText);
            }
        }

        // Dropping offline players from the caches makes a returning player's score and prefix be
        // rewritten on their next pass.
        lastScoreboardScores.keySet().removeIf(uuid -> !onlinePlayers.contains(uuid));
        lastScoreboardPrefixes.keySet().removeIf(uuid -> !onlinePlayers.contains(uuid));
    }

    /**
     * Target max health = base + hearts × health-per-heart; with defaults and 3 hearts that is 20
     * + 3×2 = 26. Only the attribute's base value is compared and set. The 0.001 tolerance skips
     * rewrites caused by floating-point noise.
     */
    private void syncPlayerHearts(Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (attribute == null) return;

        UUID uuid = player.getUniqueId();
        double currentBaseMaxHealth = attribute.getBaseValue();
        double baseHealth = Math.max(1.0, getConfig().getDouble("base-health", 20.0));
        double healthPerHeart = Math.max(0.0, getConfig().getDouble("health-per-heart", 2.0));
        double desiredMaxHealth = baseHealth + (hearts.getOrDefault(uuid, 0) * healthPerHeart);

        if (Math.abs(currentBaseMaxHealth - desiredMaxHealth) < 0.001) {
            return;
        }

        double currentHealth = player.getHealth();
        attribute.setBaseValue(desiredMaxHealth);

        // On a raise, health grows by the same increment, capped at the new max: health 15 with
        // max 20→26 becomes 21. On a drop, health is only clamped down when it exceeds the new
        // max.
        if (desiredMaxHealth > currentBaseMaxHealth) {
            player.setHealth(Math.min(desiredMaxHealth, currentHealth + (desiredMaxHealth - currentBaseMaxHealth)));
        } else if (currentHealth > desiredMaxHealth) {
            player.setHealth(desiredMaxHealth);
        }
    }

    private void loadData() {
        dataFile = new File(getDataFolder(), "data.yml");

        if (!dataFile.exists()) {
            // Creates the plugin folder so a later save has a place to write the file.
            dataFile.getParentFile().mkdirs();
        }

        data = YamlConfiguration.loadConfiguration(dataFile);

        for (String key : data.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                playTime.put(uuid, data.getLong(key + ".time"));
                regenerationTime.put(uuid, data.getLong(key + ".regen"));
                // The older "hearts" key is read when "current-hearts" is absent, and earned
                // hearts default to current ones; saveData deletes the old key, so only the new
                // layout is written back.
                int currentHearts = data.getInt(key + ".current-hearts", data.getInt(key + ".hearts"));
                int loadedEarnedHearts = data.getInt(key + ".earned-hearts", currentHearts);

                hearts.put(uuid, currentHearts);
                earnedHearts.put(uuid, loadedEarnedHearts);

                if (data.contains(key + ".limit")) {
                    playerLimits.put(uuid, data.getInt(key + ".limit"));
                }
            } catch (IllegalArgumentException ex) {
                getLogger().warning("UUID invalido en data.yml: " + key);
            }
        }
    }

    /**
     * Writes every player present in any map, filling gaps with the same fallbacks used at
     * runtime. Setting a key to null removes it from the YAML, which drops the legacy "hearts" key
     * and any cleared limit.
     */
    private void saveData() {
        Set<UUID> savedPlayers = new HashSet<>();
        savedPlayers.addAll(playTime.keySet());
        savedPlayers.addAll(hearts.keySet());
        savedPlayers.addAll(earnedHearts.keySet());
        savedPlayers.addAll(playerLimits.keySet());
        savedPlayers.addAll(regenerationTime.keySet());

        for (UUID uuid : savedPlayers) {
            data.set(uuid + ".time", playTime.getOrDefault(uuid, 0L));
            data.set(uuid + ".current-hearts", hearts.getOrDefault(uuid, 0));
            data.set(uuid + ".earned-hearts", earnedHearts.getOrDefault(uuid, hearts.getOrDefault(uuid, 0)));
            data.set(uuid + ".regen", regenerationTime.getOrDefault(uuid, 0L));
            data.set(uuid + ".hearts", null);

            if (playerLimits.containsKey(uuid)) {
                data.set(uuid + ".limit", playerLimits.get(uuid));
            } else {
                data.set(uuid + ".limit", null);
            }
        }

        try {
            data.save(dataFile);
        } catch (IOException e) {
            getLogger().severe("No se pudo guardar data.yml");
            e.printStackTrace();
        }
    }

    /**
     * Arguments are pin, subcommand, then a player or a value. Value-only subcommands are matched
     * first and each checks the PIN itself. Player subcommands require three arguments, a matching
     * PIN and an online target found by Bukkit.getPlayer.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("hearts")) return false;

        if (args.length >= 3 && args[1].equalsIgnoreCase("setpin")) {
            return changePin(sender, args);
        }

        if (args.length >= 3 && args[1].equalsIgnoreCase("limitall")) {
            return changeGlobalLimit(sender, args);
        }

        if (args.length >= 3 && args[1].equalsIgnoreCase("time")) {
            return changeTime(sender, args, "seconds-per-heart", "Tiempo por corazon cambiado a ");
        }

        if (args.length >= 3 && args[1].equalsIgnoreCase("firsttime")) {
            return changeTime(sender, args, "first-heart-seconds", "Tiempo para el primer corazon cambiado a ");
        }

        if (args.length >= 3 && args[1].equalsIgnoreCase("regen")) {
            return changeTime(sender, args, "regeneration-seconds", "Tiempo de regeneracion cambiado a ");
        }

        if (args.length < 3) {
            sendHelp(sender);
            return true;
        }

        if (!isValidPin(args[0])) {
            sendMessage(sender, NamedTextColor.RED, "PIN incorrecto");
            return true;
        }

        Player target = Bukkit.getPlayer(args[2]);

        if (target == null) {
            sendMessage(sender, NamedTextColor.RED, "Jugador no encontrado");
            return true;
        }

        UUID uuid = target.getUniqueId();

        if (args[1].equalsIgnoreCase("limit")) {
            return changePlayerLimit(sender, uuid, target.getName(), args);
        }

        // Amount defaults to 1 and must be positive, so remove and set never take zero or negative
        // values here.
        int amount = 1;

        if (args.length >= 4) {
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                sendMessage(sender, NamedTextColor.RED, "La cantidad debe ser un numero.");
                return true;
            }
        }

        if (amount <= 0) {
            sendMessage(sender, NamedTextColor.RED, "La cantidad debe ser mayor que 0.");
            return true;
        }

        int currentHearts = hearts.getOrDefault(uuid, 0);

        // add raises both earned and current hearts, each capped. remove lowers only current
        // hearts, so regeneration restores them over time. set writes both to the same capped
        // value.
        if (args[1].equalsIgnoreCase("add")) {
            int newEarned = earnedHearts.getOrDefault(uuid, currentHearts) + amount;
            earnedHearts.put(uuid, applyLimit(uuid, newEarned));
            hearts.put(uuid, applyLimit(uuid, currentHearts + amount));
        } else if (args[1].equalsIgnoreCase("remove")) {
            hearts.put(uuid, Math.max(0, currentHearts - amount));
        } else if (args[1].equalsIgnoreCase("set")) {
            earnedHearts.put(uuid, applyLimit(uuid, amount));
            hearts.put(uuid, applyLimit(uuid, amount));
        } else {
            sendHelp(sender);
            return true;
        }

        sendMessage(sender, NamedTextColor.GREEN,
                "❤ " + target.getName() + ": " + hearts.get(uuid) + "/" + earnedHearts.getOrDefault(uuid, hearts.get(uuid)));

        // Each change is applied to the attribute, the name tag and the file immediately.
        syncPlayerHearts(target);
        updateNameTags();
        saveData();

        return true;
    }

    /**
     * Expects the limit in args[3]. A parsed -1 is stored explicitly, giving this player no cap.
     * Current and earned hearts are re-clamped right away. The attribute is resynced only if the
     * player is online.
     */
    private boolean changePlayerLimit(CommandSender sender, UUID uuid, String playerName, String[] args) {
        if (args.length < 4) {
            sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> limit <player> <cantidad/none>");
            return true;
        }

        int limit = parseLimit(args[3]);

        if (limit < -1) {
            sendMessage(sender, NamedTextColor.RED, "El limite debe ser un numero mayor o igual a 0, o none.");
            return true;
        }

        playerLimits.put(uuid, limit);
        hearts.put(uuid, applyLimit(uuid, hearts.getOrDefault(uuid, 0)));
        earnedHearts.put(uuid, applyLimit(uuid, earnedHearts.getOrDefault(uuid, hearts.getOrDefault(uuid, 0))));

        Player target = Bukkit.getPlayer(uuid);
        if (target != null) {
            syncPlayerHearts(target);
        }

        updateNameTags();
        saveData();

        sendMessage(sender, NamedTextColor.GREEN, "Limite de " + playerName + ": " + formatLimit(limit));
        return true;
    }

    /**
     * Saves the new global limit to config, then re-clamps every player in the hearts map. Players
     * with their own limit keep it, because applyLimit prefers the per-player entry.
     */
    private boolean changeGlobalLimit(CommandSender sender, String[] args) {
        if (!isValidPin(args[0])) {
            sendMessage(sender, NamedTextColor.RED, "PIN incorrecto");
            return true;
        }

        int limit = parseLimit(args[2]);

        if (limit < -1) {
            sendMessage(sender, NamedTextColor.RED, "El limite debe ser un numero mayor o igual a 0, o none.");
            return true;
        }

        getConfig().set("global-heart-limit", limit);
        saveConfig();

        for (UUID uuid : hearts.keySet()) {
            hearts.put(uuid, applyLimit(uuid, hearts.get(uuid)));
            earnedHearts.put(uuid, applyLimit(uuid, earnedHearts.getOrDefault(uuid, hearts.get(uuid))));
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            syncPlayerHearts(player);
        }

        updateNameTags();
        saveData();

        sendMessage(sender, NamedTextColor.GREEN, "Limite global: " + formatLimit(limit));
        return true;
    }

    /**
     * Stores a positive second count under the given config key. Hearts already earned are not
     * recalculated; later ticks read the new value, because every calculation fetches config
     * afresh.
     */
    private boolean changeTime(CommandSender sender, String[] args, String key, String message) {
        if (!isValidPin(args[0])) {
            sendMessage(sender, NamedTextColor.RED, "PIN incorrecto");
            return true;
        }

        long seconds;

        try {
            seconds = Long.parseLong(args[2]);
        } catch (NumberFormatException e) {
            sendMessage(sender, NamedTextColor.RED, "El tiempo debe ser un numero en segundos.");
            return true;
        }

        if (seconds <= 0) {
            sendMessage(sender, NamedTextColor.RED, "El tiempo debe ser mayor que 0.");
            return true;
        }

        getConfig().set(key, seconds);
        saveConfig();

        sendMessage(sender, NamedTextColor.GREEN, message + seconds + " segundos.");
        return true;
    }

    /**
     * Any string, including a non-numeric one, is accepted as the new PIN.
     */
    private boolean changePin(CommandSender sender, String[] args) {
        if (!isValidPin(args[0])) {
            sendMessage(sender, NamedTextColor.RED, "PIN incorrecto");
            return true;
        }

        String newPin = args[2];
        getConfig().set("pin", newPin);
        saveConfig();

        sendMessage(sender, NamedTextColor.GREEN, "PIN cambiado correctamente.");
        return true;
    }

    /**
     * Exact, case-sensitive match against the configured PIN, which defaults to "0000" when unset.
     */
    private boolean isValidPin(String pin) {
        return getConfig().getString("pin", "0000").equals(pin);
    }

    /**
     * "none" and "sinlimite" map to -1. Non-numeric input maps to -2, which callers reject along
     * with any number below -1, so "-5" is refused while "-1" means no limit.
     */
    private int parseLimit(String value) {
        if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("sinlimite")) {
            return -1;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -2;
        }
    }

    private String formatLimit(int limit) {
        return limit < 0 ? "sin limite" : String.valueOf(limit);
    }

    private void sendHelp(CommandSender sender) {
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> add <player> [cantidad]");
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> remove <player> [cantidad]");
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> set <player> <cantidad>");
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> limit <player> <cantidad/none>");
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> limitall <cantidad/none>");
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> time <segundos>");
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> firsttime <segundos>");
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> regen <segundos>");
        sendMessage(sender, NamedTextColor.YELLOW, "Uso: /hearts <pin> setpin <nuevoPin>");
    }

    private void sendMessage(CommandSender sender, NamedTextColor color, String message) {
        sender.sendMessage(Component.text(message, color));
    }
}
