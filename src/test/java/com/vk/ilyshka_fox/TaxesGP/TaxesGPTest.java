package com.vk.ilyshka_fox.TaxesGP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import me.ryanhamshire.GriefPrevention.GriefPrevention;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server, as the server loads and drives it. */
class TaxesGPTest {

    // Alice owns 100 + 250 blocks (group small), Bob 1600 but is ignored, Carol 100 with too little money.
    private static final String PLAYERS = "Alice: {online: true, balance: 1000.0, permissions: [TaxesGP.info], claims: [[0, 0, 9, 9], [0, 0, 4, 49]]}\n"
            + "Bob: {online: false, balance: 50.0, permissions: [TaxesGP.ignore], claims: [[0, 0, 39, 39]]}\n"
            + "Carol: {online: true, balance: 5.0, permissions: [], claims: [[9, 9, 0, 0]]}\n";

    /**
     * JUnit gives each test a new empty folder; it serves as the server folder, holding
     * players.yml and receiving plugins/TaxesGP/.
     */
    @TempDir
    File dir;
    /**
     * Every console and player message lands here, because the Server prints through a PrintStream
     * on this buffer; readers reset it so each check sees only one step's text.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // players.yml must exist before the Server is built, since its constructor reads players,
        // balances and claims from it once.
        Files.write(new File(dir, "players.yml").toPath(), PLAYERS.getBytes(StandardCharsets.UTF_8));
        // Autoflush is on, so each println reaches the buffer before printed() reads it.
        server = new Server(dir, new PrintStream(printed, true, "UTF-8"));
        // Reads plugin.yml from the test class path, creates the main class, registers its
        // commands and calls onEnable.
        server.load(getClass().getClassLoader());
    }

    private String printed() {
        // Returns everything printed since the last reset and clears it.
        String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        printed.reset();
        return text;
    }

    private String run(String line) {
        // Drops earlier output first; a line starting with @Name runs as that online player, any
        // other as the console.
        printed.reset();
        server.dispatch(line);
        return printed();
    }

    /** One period of the repeating task, with the given moments due, and the tasks it hands on. */
    private String fire(boolean recalculation, boolean tax, boolean broadcast) {
        printed.reset();
        // A moment set to 0 already lies in the past, which is how these tests make it due;
        // moments not asked for keep their stored time.
        Main.recTime = recalculation ? 0 : Main.recTime;
        Main.taxTime = tax ? 0 : Main.taxTime;
        Main.broadcastTime = broadcast ? 0 : Main.broadcastTime;
        for (int i = 0; i < 1200; i++) {
            server.tick();
        }
        return printed();
    }

    private double balance(String name) {
        return ((Player) Bukkit.getOfflinePlayer(name)).balance;
    }

    private File config() {
        // The plug-in's folder is plugins/ plus the name from its plugin.yml.
        return new File(dir, "plugins/TaxesGP/config.yml");
    }

    @Test
    void enableWritesConfigFindsEconomyAndSchedules() {
        // The default groups are saved to disk on enable, so the large group's tax is readable
        // straight from the file.
        assertEquals(100, YamlConfiguration.loadConfiguration(config()).getInt("Group.large.Taxes"));
        assertEquals(server.getServicesManager().getRegistration(Economy.class).getProvider(), Main.econ);
        long now = System.currentTimeMillis();
        assertTrue(Main.recTime > now && Main.taxTime > now && Main.broadcastTime > now);
    }

    @Test
    void weeklyRecalculationAddsUpOwnersAndSkipsIgnored() {
        // Only the recalculation is due in this period.
        fire(true, false, false);
        YamlConfiguration stat = YamlConfiguration.loadConfiguration(new File(dir, "plugins/TaxesGP/recalculation.yml"));
        // Bob holds TaxesGP.ignore, so he gets no entry.
        assertEquals("[Alice, Carol]", stat.getKeys(false).toString());
        // Alice's claims cover (9+1)×(9+1) = 100 and (4+1)×(49+1) = 250 blocks, both corners
        // counted, so 350; Carol's reversed corners still give 10×10 = 100.
        assertEquals(350, stat.getInt("Alice"));
        assertEquals(100, stat.getInt("Carol"));
        assertTrue(Main.recTime > System.currentTimeMillis());
    }

    @Test
    void weeklyCollectionDrawsTaxOrDeletesClaimsAndRunsCommands() throws Exception {
        // Alice, with 350 blocks in small at tax 10, pays 1000 − 10 = 990; Carol holds 5, less
        // than 10, so nothing is drawn from her.
        String out = fire(true, true, false);
        assertEquals(990.0, balance("Alice"));
        assertTrue(out.contains("[Alice] §aYou paid 10 in land tax."), out);
        assertEquals(5.0, balance("Carol"));
        assertTrue(out.contains("Unknown command: say Carol did not pay the land tax"), out);
        // stop writes balances and remaining claims back to players.yml, which is how the deletion
        // becomes visible in the file.
        server.stop();
        YamlConfiguration world = YamlConfiguration.loadConfiguration(new File(dir, "players.yml"));
        assertEquals("[]", world.getStringList("Carol.claims").toString());
        assertEquals(2, world.getStringList("Alice.claims").size());
        assertEquals(990, world.getInt("Alice.balance"));
    }

    @Test
    void collectionKeepsClaimsWithoutRgDeleteAndSkipsZeroTax() {
        Main.instance.getConfig().set("NoPay.rgDelete", false);
        String out = fire(true, true, false);
        assertTrue(out.contains("say Carol"), out);
        // With rgDelete off nothing is removed: Alice's two claims, Bob's one and Carol's one
        // remain.
        assertEquals(4, GriefPrevention.instance.dataStore.getClaims().size());

        // With small's tax at 0, the next collection must neither print a payment nor run the
        // no-pay command.
        run("TaxesGP tax small 0");
        out = fire(false, true, false);
        assertFalse(out.contains("Unknown command") || out.contains("paid"), out);
        // Alice's balance stays at 990 from the first collection.
        assertEquals(990.0, balance("Alice"));

        // Carol's 100 blocks then fit no group: she is passed over, and both moments still move on.
        run("TaxesGP tax small 10");
        Main.instance.getConfig().set("Group.small.MinBlock", 101);
        out = fire(true, true, false);
        assertFalse(out.contains("say Carol"), out);
        // Alice's 350 blocks still fit small once its MinBlock is 101, so she pays 10 more: 990 −
        // 10 = 980.
        assertEquals(980.0, balance("Alice"));
        assertTrue(Main.recTime > System.currentTimeMillis() && Main.taxTime > System.currentTimeMillis());
        // A player outside every group shows an empty tag and tax 0.
        assertTrue(run("TaxesGP info Carol").contains("Carol: 100 claimed blocks, group §e, tax 0"));
    }

    @Test
    void weeklyBroadcast() {
        assertTrue(fire(false, false, true).contains("[Broadcast] §eThe land tax will be collected soon"));
    }

    @Test
    void helpByPermission() {
        assertTrue(run("TaxesGP help").contains("/TaxesGP reload"));
        // Alice holds only TaxesGP.info, so her help starts with info and leaves out reload, which
        // the console's list includes.
        String help = run("@Alice TaxesGP help");
        assertTrue(help.startsWith("[Alice] §e/TaxesGP info §7") && !help.contains("reload"), help);
        assertEquals("[Carol] §cYou do not have permission.\n", run("@Carol TaxesGP help"));
    }

    @Test
    void reloadRereadsConfig() throws Exception {
        String text = new String(Files.readAllBytes(config().toPath()), StandardCharsets.UTF_8);
        // Editing the saved file as text changes both the usage line and the collection weekday,
        // so reload must reread each of them.
        text = text.replace("Usage: /TaxesGP help", "Try /TaxesGP help").replace("weekday: 1", "weekday: 4");
        Files.write(config().toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertTrue(run("TaxesGP reload").contains("Reload completed"));
        assertTrue(run("TaxesGP").contains("Try /TaxesGP help"));
        assertEquals(4, Main.taxWeekday);
    }

    @Test
    void infoOfOwnClaimsForPlayersOnly() {
        String info = run("@Alice TaxesGP info");
        assertTrue(info.contains("[Alice] §eClaimed blocks: 350, group §aSmall§e, tax 10"), info);
        // The expected minutes use whole-number division: (taxTime − now) / 60000.
        assertTrue(info.contains("Next collection in " + (Main.taxTime - System.currentTimeMillis()) / 60000 + " minutes"), info);
        // The console owns no claims, so its own info is refused.
        assertTrue(run("TaxesGP info").contains("Only players can use this command!"));
    }

    @Test
    void infoOfAnotherPlayer() {
        // Bob is offline and ignored, yet info still counts his 40×40 = 1600 blocks and puts him
        // in large.
        assertTrue(run("TaxesGP info Bob").contains("Bob: 1600 claimed blocks, group §cLarge§e, tax 100"));
        assertTrue(run("TaxesGP info Nobody").contains("No such player."));
    }

    @Test
    void recalculationCommandCountsClaimsAndSumsTaxes() {
        // The total 20 equals Alice's 10 plus Carol's 10; Bob's 100 from large is not in it.
        assertTrue(run("TaxesGP recalculation").contains("Recalculated 4 claims; taxes total 20."));
    }

    @Test
    void taxCommandListsAndSetsGroupsAndRejectsBadInput() {
        // The group names come out in the order the config lists them.
        assertEquals("§bsmall, large\n", run("TaxesGP tax"));
        assertTrue(run("TaxesGP tax small 25").contains("Group §aSmall §anow pays 25."));
        // The new tax is saved to config.yml, not only held in memory.
        assertEquals(25, YamlConfiguration.loadConfiguration(config()).getInt("Group.small.Taxes"));
        assertTrue(run("TaxesGP tax small ten").contains("whole number"));
        assertTrue(run("TaxesGP tax tiny 5").contains("No such group"));
        assertTrue(run("TaxesGP tax small").contains("Usage"));
    }

    @Test
    void usageOrNoPermissionForAMissingOrUnknownWord() {
        assertTrue(run("TaxesGP").contains("Usage"));
        assertTrue(run("@Alice TaxesGP foo").contains("Usage"));
        assertTrue(run("@Carol TaxesGP foo").contains("You do not have permission."));
    }

    @Test
    void getTaxGroupTakesTheFirstGroupWhoseInclusiveRangeFits() {
        // Small's range includes 1000 and large begins at 1001 with no upper cap, so even
        // Integer.MAX_VALUE lands in large.
        assertEquals("&aSmall", Main.getTaxGroup(1000).getString("tag"));
        assertEquals("&cLarge", Main.getTaxGroup(1001).getString("tag"));
        assertEquals("&cLarge", Main.getTaxGroup(Integer.MAX_VALUE).getString("tag"));
        // Once large also starts at 0, both groups fit 5 blocks, and small wins as the first one
        // listed.
        Main.instance.getConfig().set("Group.large.MinBlock", 0);
        assertEquals("&aSmall", Main.getTaxGroup(5).getString("tag"));
    }

    @Test
    void loadClampsWeekdaysAndSchedulesEachMomentAhead() {
        // Out-of-range weekdays are clamped: 0 becomes 1 and 9 becomes 7, Calendar's numbers for
        // Sunday and Saturday.
        Main.instance.getConfig().set("Time.Task.weekday", 0);
        Main.instance.getConfig().set("Time.Broadcast.weekday", 9);
        Main.instance.getConfig().set("Time.recalculation.time", "07:45");
        Main.load();
        assertEquals(1, Main.taxWeekday);
        assertEquals(7, Main.broadcastWeekday);
        long now = System.currentTimeMillis();
        // Each row holds a moment followed by its expected Calendar day of week, hour and minute.
        long[][] moments = {{Main.taxTime, 1, 0, 0}, {Main.recTime, 7, 7, 45}, {Main.broadcastTime, 7, 12, 0}};
        for (long[] m : moments) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(m[0]);
            // Each moment lies strictly after now and at most one week, 604,800,000 ms, ahead.
            assertTrue(m[0] > now && m[0] - now <= 7 * 24 * 3600 * 1000L, at.getTime().toString());
            assertEquals(m[1], at.get(Calendar.DAY_OF_WEEK));
            assertEquals(m[2], at.get(Calendar.HOUR_OF_DAY));
            assertEquals(m[3], at.get(Calendar.MINUTE));
        }
    }
}
