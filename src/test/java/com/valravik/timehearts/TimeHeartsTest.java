/*
 * Each test starts the TimeHearts plug-in on a new Server rooted in a temporary folder. It then
 * lets named players join, advances game ticks and sends /hearts lines, and checks the replies,
 * the max-health base value, the saved YAML and the name tags the server lists. Every command line
 * passes 0000 as the PIN, which the default config accepts. A heart shows as 2.0 max health above
 * the 20.0 a player joins with, so 26.0 means three hearts. Calling start() again inside a test
 * builds a new server over the same folder, so config.yml and data.yml must be read back.
 */
package com.valravik.timehearts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in as the stand-in server loads it: plugin.yml, onEnable, join, tick, /hearts lines and stop. */
class TimeHeartsTest {
    /**
     * Ticks in one minute: 60 seconds at Minecraft's 20 ticks per second.
     */
    private static final int MINUTE = 1200;

    /**
     * JUnit gives each test its own empty folder, so config and data files never carry over
     * between tests.
     */
    @TempDir
    File folder;
    private Server server;
    private final List<String> replies = new ArrayList<>();

    /**
     * Runs before every test and again from tests that restart; the constructor also makes the new
     * server the one Bukkit's static methods reach.
     */
    @BeforeEach
    void start() throws Exception {
        server = new Server(folder);
        server.load(getClass().getClassLoader());
    }

    /**
     * Sends one console line and returns the plain text of only that line's replies, one per line,
     * or an empty string when nothing is sent back.
     */
    private String run(String line) {
        replies.clear();
        server.dispatch(message -> replies.add(Server.plain(message)), line);
        return String.join("\n", replies);
    }

    /**
     * Resolves inside plugins/TimeHearts, the data folder the server builds from the name in the
     * plug-in's plugin.yml.
     */
    private File file(String name) {
        return new File(folder, "plugins/TimeHearts/" + name);
    }

    private static double maxHealth(Player player) {
        return player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
    }

    @Test
    void startWritesDefaultConfigAndJoinAppliesStoredHeartsOfTheOldKey() throws Exception {
        // On first start the bundled config.yml must be copied out unchanged.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(file("config.yml").toPath()));
        // Joins on the first server only to learn the UUID; the same name gives the same offline
        // UUID on the restarted server.
        String id = server.join("Steve").getUniqueId().toString();
        // Three stored hearts for that UUID, written while the plug-in is not yet started again.
        Files.writeString(file("data.yml").toPath(), id + ":\n  hearts: 3\n");
        start();
        Player steve = server.join("Steve");
        // 20 + 3 × 2 = 26: the stored hearts are applied on join, and current health is filled to
        // the new maximum.
        assertEquals(26.0, maxHealth(steve));
        assertEquals(26.0, steve.getHealth());
        // With no amount, add gives one heart, so 3 becomes 4 both earned and current.
        assertEquals("❤ Steve: 4/4", run("hearts 0000 add Steve"));
    }

    @Test
    void playTimeEarnsHeartsUpToThePlayerAndGlobalLimits() {
        run("hearts 0000 firsttime 120");
        run("hearts 0000 time 60");
        Player steve = server.join("Steve");
        Player alex = server.join("Alex");
        server.tick(1);
        assertEquals(20.0, maxHealth(steve));
        server.tick(MINUTE);
        assertEquals(22.0, maxHealth(steve));
        // Steve's own limit of 2 is below the global 3, so five more minutes stop him at 24.0,
        // while Alex, bound only by the global limit, stops at 26.0.
        run("hearts 0000 limit Steve 2");
        run("hearts 0000 limitall 3");
        server.tick(5 * MINUTE);
        assertEquals(24.0, maxHealth(steve));
        assertEquals(26.0, maxHealth(alex));
    }

    @Test
    void removedHeartsRegenerateUpToTheEarnedCount() {
        Player steve = server.join("Steve");
        run("hearts 0000 add Steve 3");
        run("hearts 0000 remove Steve 2");
        // One of three earned hearts is left here, 22.0; regeneration brings removed hearts back.
        run("hearts 0000 regen 120");
        server.tick(1);
        assertEquals(22.0, maxHealth(steve));
        server.tick(MINUTE);
        assertEquals(24.0, maxHealth(steve));
        // Ten more minutes still end at 26.0, three hearts: regeneration stops at the earned
        // count.
        server.tick(10 * MINUTE);
        assertEquals(26.0, maxHealth(steve));
    }

    @Test
    void addRemoveAndSetReplyAndFitHealth() {
        Player steve = server.join("Steve");
        // Replies read current/earned, and health follows max health: adding 3 fills health to
        // 26.0, and removing 2 of 3 leaves 1/3 with max and health both cut to 22.0.
        assertEquals("❤ Steve: 3/3", run("hearts 0000 add Steve 3"));
        assertEquals(26.0, steve.getHealth());
        assertEquals("❤ Steve: 1/3", run("hearts 0000 remove Steve 2"));
        assertEquals(22.0, maxHealth(steve));
        assertEquals(22.0, steve.getHealth());
        // set makes both counts 5: 20 + 5 × 2 = 30.
        assertEquals("❤ Steve: 5/5", run("hearts 0000 set Steve 5"));
        assertEquals(30.0, maxHealth(steve));
        assertEquals(30.0, steve.getHealth());
        run("hearts 0000 firsttime 60");
        run("hearts 0000 time 60");
        // After three minutes of play, set 1 brings earned back to one, and the next minute adds
        // one more heart, 24.0.
        server.tick(3 * MINUTE);
        assertEquals("❤ Steve: 1/1", run("hearts 0000 set Steve 1"));
        server.tick(MINUTE);
        assertEquals(24.0, maxHealth(steve));
    }

    @Test
    void limitsCutHeartsAndNoneLiftsThem() {
        server.join("Steve");
        Player alex = server.join("Alex");
        run("hearts 0000 set Steve 4");
        run("hearts 0000 set Alex 4");
        // A limit of 2 cuts Steve's 4 hearts to 2, and add cannot pass it, so the reply stays 2/2.
        assertEquals("Limite de Steve: 2", run("hearts 0000 limit Steve 2"));
        assertEquals("❤ Steve: 2/2", run("hearts 0000 add Steve"));
        assertEquals("Limite de Steve: sin limite", run("hearts 0000 limit Steve none"));
        // Lifting the limit does not give back the cut hearts: add goes from 2 to 3.
        assertEquals("❤ Steve: 3/3", run("hearts 0000 add Steve"));
        assertEquals("Limite global: 1", run("hearts 0000 limitall 1"));
        // A global limit of 1 cuts Alex from 4 hearts to one, 22.0.
        assertEquals(22.0, maxHealth(alex));
        assertEquals("Limite global: sin limite", run("hearts 0000 limitall none"));
        assertEquals("❤ Alex: 2/2", run("hearts 0000 add Alex"));
    }

    @Test
    void timingsAndPinAreSavedInConfig() {
        assertEquals("Tiempo por corazon cambiado a 50 segundos.", run("hearts 0000 time 50"));
        run("hearts 0000 firsttime 70");
        run("hearts 0000 regen 30");
        // From here the PIN is 1234, so the 0000 in the last line is refused.
        assertEquals("PIN cambiado correctamente.", run("hearts 0000 setpin 1234"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        assertEquals(50, config.getLong("seconds-per-heart"));
        assertEquals(70, config.getLong("first-heart-seconds"));
        assertEquals(30, config.getLong("regeneration-seconds"));
        assertEquals("1234", config.getString("pin", null));
        assertEquals("PIN incorrecto", run("hearts 0000 time 10"));
    }

    @Test
    void nameTagShowsHoursAndCurrentOfEarnedHearts() {
        server.join("Steve");
        // A regeneration time this long keeps the removed heart from coming back during the hour.
        run("hearts 0000 regen 100000");
        run("hearts 0000 add Steve 2");
        run("hearts 0000 remove Steve 1");
        // 72000 ticks is one hour of play, shown as ⏱1h; the prefix reads current/earned hearts
        // and the score below the name shows current hearts.
        server.tick(60 * MINUTE);
        assertEquals(List.of("⏱1h ❤1/2 Steve  health 22.0/22.0  below name: 1 ❤"), server.list());
    }

    @Test
    void dataSurvivesStopAndStart() throws Exception {
        server.join("Steve");
        run("hearts 0000 regen 100000");
        run("hearts 0000 add Steve 3");
        run("hearts 0000 remove Steve 1");
        run("hearts 0000 limit Steve 3");
        server.tick(60 * MINUTE);
        // The new server starts with no players and an empty scoreboard, so whatever the tag shows
        // afterwards must come from files the plug-in wrote.
        server.stop();
        start();
        server.join("Steve");
        // The hour, 2 current of 3 earned hearts and 24.0 health are all read back one tick after
        // joining the new server.
        server.tick(1);
        assertEquals(List.of("⏱1h ❤2/3 Steve  health 24.0/24.0  below name: 2 ❤"), server.list());
        // The saved limit of 3 still holds, so add from 2 stops at 3/3.
        assertEquals("❤ Steve: 3/3", run("hearts 0000 add Steve"));
    }

    @Test
    void refusalsAnswerOnceAndChangeNothing() {
        Player steve = server.join("Steve");
        // A missing argument and an unknown subcommand both get the same nine-line usage text.
        String usage = run("hearts 0000 add");
        assertEquals(9, usage.lines().count());
        assertEquals(usage, run("hearts 0000 fly Steve"));
        assertEquals("Uso: /hearts <pin> limit <player> <cantidad/none>", run("hearts 0000 limit Steve"));
        // A wrong PIN gets the same refusal whatever the subcommand.
        for (String line : List.of("hearts 1 add Steve", "hearts 1 limitall 2", "hearts 1 time 2", "hearts 1 setpin 2")) {
            assertEquals("PIN incorrecto", run(line));
        }
        assertEquals("Jugador no encontrado", run("hearts 0000 add Nobody"));
        assertEquals("La cantidad debe ser un numero.", run("hearts 0000 add Steve x"));
        assertEquals("La cantidad debe ser mayor que 0.", run("hearts 0000 remove Steve 0"));
        String badLimit = "El limite debe ser un numero mayor o igual a 0, o none.";
        assertEquals(badLimit, run("hearts 0000 limit Steve -2"));
        assertEquals(badLimit, run("hearts 0000 limitall x"));
        assertEquals("El tiempo debe ser un numero en segundos.", run("hearts 0000 time x"));
        assertEquals("El tiempo debe ser mayor que 0.", run("hearts 0000 regen 0"));
        // None of the refused lines moved Steve's max health from the 20.0 he joined with.
        assertEquals(20.0, maxHealth(steve));
    }
}
