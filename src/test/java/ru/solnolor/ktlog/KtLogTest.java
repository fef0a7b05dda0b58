/*
 * Runs KtLog end to end through StandInServer. Each test writes config.yml into a temporary
 * folder, or leaves it absent, and enables the plugin. It then feeds the server console lines such
 * as "join", "hit", "use", "place", "teleport" and "/ktlog". It checks the lines the server
 * prints, which are collected in lines. Because run and seconds clear lines before each batch,
 * every assertion sees only what the latest batch printed. Twenty ticks make one second.
 */
package ru.solnolor.ktlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each job of ktlog through the stand-in server, which loads KtLog from plugin.yml. */
class KtLogTest {
    /**
     * JUnit gives each test a fresh folder, so a config.yml written by one test never reaches
     * another; the plugin's data sits under plugins/ktlog inside it.
     */
    @TempDir
    File folder;
    /**
     * Every printed line, in order, as handed over by the server's output callback.
     */
    private final List<String> lines = new ArrayList<>();
    private StandInServer server;
    private KtLog plugin;

    /** Writes config.yml as a server owner would (null leaves it absent), then starts the server. */
    private void start(String config) throws Exception {
        // The file must exist before the server starts, because enabling reads it; with null,
        // startup is expected to copy the bundled config.yml in.
        if (config != null) writeConfig(config);
        server = new StandInServer(folder, lines::add);
        plugin = (KtLog) server.enable();
    }

    /**
     * Also used mid-test before "/ktlog reload" to change settings without a restart;
     * createDirectories lets it run before the plugin has made its folder.
     */
    private void writeConfig(String config) throws Exception {
        Path file = folder.toPath().resolve("plugins/ktlog/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    /** Carries out console lines; lines then holds only what they printed. */
    private void run(String... commands) {
        lines.clear();
        for (String command : commands) server.console(command);
    }

    private void seconds(int count) {
        lines.clear();
        // Twenty ticks per second, so seconds(2) advances 40 ticks.
        server.ticks(20 * count);
    }

    private boolean saw(String line) {
        return lines.contains(line);
    }

    private boolean inCombat(String name) {
        return plugin.isInCombat(server.player(name));
    }

    /** What the same use prints when it passes and, done again at once, is refused. */
    private static List<String> passThenDeny(String event, String message) {
        // For example, with event PlayerTeleportEvent and message "эндер-жемчуг: 5", the first use
        // prints only that the event passed; the second prints the chat warning, then the bass
        // sound, then the cancel, in exactly that order.
        return List.of(event + " not cancelled", "Alice chat: §cКД на " + message + " сек.",
                "Alice sound: BLOCK_NOTE_BLOCK_BASS", event + " cancelled");
    }

    @Test
    void startSavesAndReadsConfigAndStopRemovesBossBars() throws Exception {
        start(null);
        // The expected file is read relative to the working directory, so this test must run from
        // the project root.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
                Files.readString(folder.toPath().resolve("plugins/ktlog/config.yml")));
        assertTrue(saw("[ktlog] ktlog включен! Версия 1.0.0"));
        run("join Alice", "join Bob", "hit Alice Bob");
        assertTrue(saw("Alice chat: §cБОЙ! §730 сек."));
        // One second after the hit, 30 has counted down to 29 on the action bar.
        seconds(1);
        assertTrue(saw("Alice action bar: §cБой: 29 сек."));
        // Stopping must remove the boss bar of both tagged players, not only the attacker's.
        run("stop");
        assertTrue(lines.containsAll(List.of("Alice boss bar removed", "Bob boss bar removed", "[ktlog] ktlog выключен!")));
    }

    @Test
    void hitsByPlayersAndTheirProjectilesTagBothOnce() throws Exception {
        start("combat-duration: 5\ndisabled-worlds: [Arena]\n");
        // A melee hit tags attacker and victim, and a shot tags shooter and target, so all four
        // players get the full entry message, sound and bar.
        run("join Alice", "join Bob", "join Carol", "join Dave", "hit Alice Bob", "shoot Carol Dave");
        for (String name : List.of("Alice", "Bob", "Carol", "Dave")) {
            assertTrue(inCombat(name));
            assertTrue(lines.containsAll(List.of(name + " chat: §cБОЙ! §75 сек.", name + " sound: ENTITY_ENDER_DRAGON_GROWL",
                    name + " boss bar shown: §cРЕЖИМ БОЯ §7| §f5 сек. [RED SOLID 1.00]")));
        }
        // After 2 of the 5 seconds, a second hit must reset the bar title to 5 without repeating
        // the chat, sound or new bar that entering combat produces.
        server.ticks(40);
        run("hit Alice Bob");
        assertTrue(saw("Alice boss bar title: §cРЕЖИМ БОЯ §7| §f5 сек."));
        assertFalse(lines.stream().anyMatch(line -> line.contains("chat:") || line.contains("sound:") || line.contains("shown:")));

        // Hits and shots on mobs tag no one. A hit from Eve, who joins in the world listed as
        // disabled, tags neither her nor Frank.
        run("join Eve arena", "join Frank", "hit Frank Zombie", "shoot Frank Skeleton", "hit Eve Frank");
        assertFalse(inCombat("Eve"));
        assertFalse(inCombat("Frank"));
    }

    @Test
    void timerCountsDownThenEndsCombatAndClearsCooldowns() throws Exception {
        start("combat-duration: 2\ncooldowns: {ender-chest: 60}\n");
        run("join Alice", "join Bob", "hit Alice Bob", "use Alice ENDER_CHEST");
        seconds(1);
        // With 2 seconds configured and 1 left, progress is 1 / 2 = 0.50.
        assertTrue(lines.containsAll(List.of("Alice boss bar title: §cРЕЖИМ БОЯ §7| §f1 сек.",
                "Alice boss bar progress: 0.50", "Alice action bar: §cБой: 1 сек.")));
        seconds(1);
        assertTrue(saw("Alice boss bar removed"));
        assertFalse(inCombat("Alice"));
        // The 60-second ender-chest cooldown would still be running, so this passing use shows
        // that ending combat cleared it. The new hit then tags Alice again.
        run("hit Alice Bob", "use Alice ENDER_CHEST");
        assertTrue(saw("PlayerInteractEvent not cancelled"));

        Player alice = server.player("Alice");
        run("quit Alice");
        // Alice has already quit when she is tagged. seconds(1) is only half of the 2-second
        // duration, so the removal asserted below comes from her being gone, not from the timer.
        plugin.enterCombat(alice);
        seconds(1);
        assertFalse(plugin.isInCombat(alice));
        assertTrue(saw("Alice boss bar removed"));
    }

    @Test
    void ktlogCommandIsForOperators() throws Exception {
        start("combat-duration: 5\n");
        // "Bob /ktlog status" is the command typed by player Bob, who is not an operator, so he
        // gets only the refusal.
        run("join Alice", "join Bob", "op Alice", "Bob /ktlog status");
        assertEquals(List.of("Bob chat: §cНужен OP для использования этой команды."), lines);
        run("Alice /ktlog");
        assertEquals(List.of("Alice chat: §cИспользование: /ktlog [reload|status]"), lines);
        run("Alice /ktlog status");
        assertEquals(List.of("Alice chat: §aВы не в режиме боя."), lines);
        run("hit Alice Bob", "Alice /ktlog status");
        assertTrue(saw("Alice chat: §cВы в режиме боя! Осталось: §l5 §cсек."));
        // Without a player name the console sends it, and status needs a player.
        run("/ktlog status");
        assertEquals(List.of("CONSOLE chat: §cКоманда только для игроков."), lines);
        run("Alice /ktlog kick");
        assertEquals(List.of("Alice chat: §cНеизвестная команда."), lines);

        writeConfig("combat-duration: 9\n");
        // Alice is still in combat from the earlier hit, so this new hit only refreshes her bar,
        // now with the reloaded 9 seconds.
        run("Alice /ktlog reload", "hit Alice Bob");
        assertTrue(saw("Alice chat: §aКонфиг перезагружен!"));
        assertTrue(saw("Alice boss bar title: §cРЕЖИМ БОЯ §7| §f9 сек."));
    }

    @Test
    void quitInCombatKillsWhenLogoutKillIsSet() throws Exception {
        // An empty config leaves every setting at its default, and killing on logout is on by
        // default.
        start("");
        run("join Alice", "join Bob", "join Carol", "hit Alice Bob");
        Player alice = server.player("Alice");
        run("quit Alice", "quit Carol");
        // Alice, in combat, is killed and her bar removed before her quit event passes; Carol,
        // never tagged, prints only her quit event.
        assertEquals(List.of("Alice health: 0.0", "Alice boss bar removed", "PlayerQuitEvent not cancelled",
                "PlayerQuitEvent not cancelled"), lines);
        assertFalse(plugin.isInCombat(alice));

        // Bob is still tagged from the first hit, so only the reloaded setting keeps him alive
        // when he quits.
        writeConfig("restrictions: {logout-kill: false}\n");
        run("/ktlog reload", "quit Bob");
        assertFalse(saw("Bob health: 0.0"));
    }

    @Test
    void teleportsInCombat() throws Exception {
        start("cooldowns: {ender-pearl: 5, chorus-fruit: 4}\n");
        run("join Alice", "join Bob", "hit Alice Bob", "teleport Alice NETHER_PORTAL", "teleport Alice END_PORTAL");
        assertEquals(2, lines.stream().filter("Alice chat: §cНельзя выйти в бою!"::equals).count());
        assertEquals(2, lines.stream().filter("PlayerTeleportEvent cancelled"::equals).count());
        run("teleport Alice ENDER_PEARL", "teleport Alice ENDER_PEARL");
        assertEquals(passThenDeny("PlayerTeleportEvent", "эндер-жемчуг: 5"), lines);
        run("teleport Alice CHORUS_FRUIT", "teleport Alice CHORUS_FRUIT");
        assertEquals(passThenDeny("PlayerTeleportEvent", "хорус: 4"), lines);
        // Teleports caused by plugins or commands are neither blocked nor put under a cooldown.
        run("teleport Alice PLUGIN", "teleport Alice COMMAND");
        assertEquals(List.of("PlayerTeleportEvent not cancelled", "PlayerTeleportEvent not cancelled"), lines);

        writeConfig("restrictions: {block-portal: false}\n");
        run("/ktlog reload", "teleport Alice NETHER_PORTAL");
        assertTrue(saw("PlayerTeleportEvent not cancelled"));
    }

    @Test
    void itemUseCooldownsEachUnderItsOwnKey() throws Exception {
        // Each row holds the material typed in the command, the config key and the name shown in
        // the refusal.
        List<String[]> uses = new ArrayList<>(List.of(new String[] {"FIREWORK_ROCKET", "firework", "фейерверк"},
                new String[] {"ENDER_CHEST", "ender-chest", "эндер-сундук"}));
        String[][] effects = {{"FIRE_RESISTANCE", "fire-resistance", "огнестойкости"}, {"STRENGTH", "strength", "силы"},
                {"SWIFTNESS", "speed", "скорости"}, {"INVISIBILITY", "invisibility", "невидимости"},
                {"TURTLE_MASTER", "turtle-master", "черепашьей мощи"}};
        // Three potion forms times five effects add 15 rows, each with its own key such as
        // splash-strength.
        for (String form : List.of("POTION potion-", "SPLASH_POTION splash-", "LINGERING_POTION lingering-")) {
            String[] parts = form.split(" ");
            for (String[] effect : effects) {
                uses.add(new String[] {parts[0] + " " + effect[0], parts[1] + effect[1], "зелье " + effect[2]});
            }
        }
        StringBuilder config = new StringBuilder("cooldowns:\n");
        // Row i gets i + 2 seconds, so firework is 2, ender-chest 3 and potion-fire-resistance 4.
        // A distinct number in each refusal proves that the use was charged to its own key.
        for (int i = 0; i < uses.size(); i++) config.append("  ").append(uses.get(i)[1]).append(": ").append(i + 2).append('\n');
        start(config.toString());
        run("join Alice", "join Bob", "join Carol", "hit Alice Bob");
        // Right-clicks on the air; a rocket is launched, and its cooldown started, only on a block.
        run("use Alice FIREWORK_ROCKET", "use-on-block Alice FIREWORK_ROCKET", "use Alice FIREWORK_ROCKET");
        assertEquals(List.of("PlayerInteractEvent not cancelled", "PlayerInteractEvent not cancelled",
                "EntitySpawnEvent not cancelled", "Alice chat: §cКД на фейерверк: 2 сек.",
                "Alice sound: BLOCK_NOTE_BLOCK_BASS", "PlayerInteractEvent cancelled"), lines);
        // Starts at 1 because the rocket, row 0, only starts its cooldown when used on a block,
        // which the lines above test.
        for (int i = 1; i < uses.size(); i++) {
            run("use Alice " + uses.get(i)[0], "use Alice " + uses.get(i)[0]);
            assertEquals(passThenDeny("PlayerInteractEvent", uses.get(i)[2] + ": " + (i + 2)), lines);
        }
        // Healing potions have no key, and Carol was never hit, so all four uses pass. Cooldowns
        // apply only to players in combat.
        run("use Alice POTION HEALING", "use Alice POTION HEALING", "use Carol ENDER_CHEST", "use Carol ENDER_CHEST");
        assertEquals(4, lines.stream().filter("PlayerInteractEvent not cancelled"::equals).count());

        // An empty config has no cooldowns, so the ender chest that was refused above now passes
        // after the reload.
        writeConfig("");
        run("/ktlog reload", "use Alice ENDER_CHEST");
        assertTrue(saw("PlayerInteractEvent not cancelled"));
    }

    @Test
    void deniedUseDoesNotExtendCooldown() throws Exception {
        start("cooldowns: {ender-chest: 1}\n");
        run("join Alice", "join Bob", "hit Alice Bob", "use Alice ENDER_CHEST");
        // At 0.6 s into the 1-second cooldown, the use is refused.
        Thread.sleep(600);
        run("use Alice ENDER_CHEST");
        assertTrue(saw("PlayerInteractEvent cancelled"));
        // This brings the total to 1.1 s since the first use. The use passes only if the refusal
        // at 0.6 s did not restart the window, which would have pushed it to 1.6 s.
        Thread.sleep(500);
        run("use Alice ENDER_CHEST");
        assertTrue(saw("PlayerInteractEvent not cancelled"));
    }

    @Test
    void blockPlaceCooldownsAndBedrockIsNoBed() throws Exception {
        start("cooldowns: {respawn-anchor: 2, tnt: 3, cobweb: 4, shulker-box: 5, bed: 6}\n");
        run("join Alice", "join Bob", "hit Alice Bob");
        String[][] blocks = {{"RESPAWN_ANCHOR", "якорь возрождения: 2"}, {"TNT", "динамит: 3"}, {"COBWEB", "паутину: 4"},
                {"SHULKER_BOX", "шалкер: 5"}, {"RED_BED", "кровать: 6"}};
        for (String[] block : blocks) {
            run("place Alice " + block[0], "place Alice " + block[0]);
            assertEquals(passThenDeny("BlockPlaceEvent", block[1]), lines);
        }
        // BEDROCK contains the letters BED but must not fall under the 6-second bed cooldown.
        run("place Alice BEDROCK");
        assertEquals(List.of("BlockPlaceEvent not cancelled"), lines);
    }

    @Test
    void fireworkSpawnFallsUnderFireworkCooldown() throws Exception {
        start("cooldowns: {firework: 3}\n");
        run("join Alice", "join Bob", "hit Alice Bob");
        // The rocket's spawn event itself is checked here, with no interact event before it.
        run("firework Alice", "firework Alice");
        assertEquals(passThenDeny("EntitySpawnEvent", "фейерверк: 3"), lines);
    }

    @Test
    void deathEndsCombat() throws Exception {
        start("");
        run("join Alice", "join Bob", "hit Alice Bob", "die Alice");
        assertFalse(inCombat("Alice"));
        assertTrue(saw("Alice boss bar removed"));
    }

    @Test
    void callsForOtherPlugins() throws Exception {
        start("disabled-worlds: [Arena]\n");
        run("join Alice", "join Eve arena");
        Player alice = server.player("Alice");
        Player eve = server.player("Eve");
        assertSame(plugin, KtLog.getInstance());
        plugin.enterCombat(alice);
        // Tagging through the API is ignored for a player in a disabled world.
        plugin.enterCombat(eve);
        assertTrue(plugin.isInCombat(alice));
        assertFalse(plugin.isInCombat(eve));
        plugin.removeCombat(alice);
        assertFalse(plugin.isInCombat(alice));
        assertTrue(plugin.isDisabledWorld(eve.getWorld()));
        assertFalse(plugin.isDisabledWorld(alice.getWorld()));
    }

    @Test
    void configFallbacksAndHiddenBars() throws Exception {
        // An unknown colour and style fall back to RED SOLID. An unknown sound is only reported in
        // the debug log, and nothing is played.
        start("debug: true\nboss-bar: {color: PINK, style: ZIGZAG}\nsounds: {enter-combat: NO_SUCH_SOUND}\n");
        run("join Alice", "join Bob", "hit Alice Bob");
        assertTrue(saw("Alice boss bar shown: §cРЕЖИМ БОЯ §7| §f30 сек. [RED SOLID 1.00]"));
        assertTrue(saw("[ktlog] [DEBUG] Неизвестный звук: NO_SUCH_SOUND"));
        assertFalse(lines.stream().anyMatch(line -> line.contains("sound:")));

        writeConfig("boss-bar: {enabled: false}\naction-bar: {enabled: false}\n");
        run("/ktlog reload", "join Carol", "join Dave", "hit Carol Dave");
        // A full second of ticks would update any bar, so the absence of Carol's bar lines below
        // shows that the disabled bars are not drawn, while she still stays in combat.
        server.ticks(20);
        assertTrue(inCombat("Carol"));
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("Carol boss bar") || line.startsWith("Carol action bar")));
    }
}
