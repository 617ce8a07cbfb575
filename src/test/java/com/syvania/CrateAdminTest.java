/*
 * Drives the admin crate commands through scripted sessions and checks both the printed output and
 * the saved crates.yml. Each test writes a script of joins, commands, clicks and chat lines and
 * runs it with StandIn.run in a fresh temporary folder. It then matches lines of the captured
 * output, and several tests reload crates.yml through the crates helper to see what was persisted.
 * Console and player commands are mixed, so both reply channels, marked [console] and [to
 * <player>], are checked.
 */
package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 6 and 9 to 13 as an admin runs them, and tab completion (job 26). */
class CrateAdminTest {

    /**
     * JUnit gives each test its own empty folder, so crates and files from one test never leak
     * into another.
     */
    @TempDir
    Path dir;

    /**
     * Reads the file from disk after the run, so assertions see what was saved rather than any
     * state kept in memory.
     */
    private YamlConfiguration crates() {
        return YamlConfiguration.loadConfiguration(StandIn.file(dir, "crates.yml"));
    }

    /** Job 2: by command and from the editor list, a duplicate id refused both ways. */
    @Test
    void createCrate() throws Exception {
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create Gold
                crate create gold
                cmd Alex crate edit
                click Alex 48
                chat Alex Neue Kiste
                cmd Alex crate edit
                click Alex 48
                chat Alex gold
                """));
        assertTrue(out.contains("[console] §aCrate §fGold §awurde erstellt."), out);
        // The second create differs only in case and is refused exactly once on the console.
        // Together with the key set below, this shows ids are compared case-insensitively and
        // stored lower-case.
        assertEquals(1, StandIn.lines(out, "[console] §cEs existiert bereits eine Crate mit dieser ID.").size(), out);
        // "Neue Kiste" typed into the chat prompt becomes the id neue-kiste, lower-cased with the
        // space turned into a hyphen, and the editor opens on the new crate.
        assertTrue(out.contains("[menu Alex] opened \"§8Bearbeite: §6neue-kiste\" (54)"), out);
        assertTrue(out.contains("[to Alex] §cEs existiert bereits eine Crate mit dieser ID."), out);
        assertEquals(java.util.Set.of("gold", "neue-kiste"), crates().getConfigurationSection("crates").getKeys(false));
    }

    /** Job 3: by command, and in the editor by two clicks on the TNT; no display is left behind. */
    @Test
    void deleteCrateRemovesItsDisplays() throws Exception {
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                give Alex DIAMOND
                crate create a
                crate create b
                look Alex 1 64 1
                cmd Alex crate setlocation a
                cmd Alex crate addreward a 1 x
                look Alex 40 64 1
                cmd Alex crate setlocation b
                cmd Alex crate addreward b 1 x
                entities
                crate delete A
                crate delete a
                cmd Alex crate edit b
                click Alex 53
                click Alex 53
                entities
                """));
        // The entities listing runs twice, and the last one prints the single line "none" asserted
        // below. Subtracting one leaves four displays from the first listing: a text and an item
        // display for each of the two crates.
        assertEquals(4, StandIn.lines(out, "[entities] ").size() - 1, out);
        // The delete typed as A removes crate a and echoes the id as typed, so the following
        // delete of a finds nothing.
        assertTrue(out.contains("[console] §aCrate §fA §awurde gelöscht."), out);
        assertTrue(out.contains("[console] §cCrate §fa §cwurde nicht gefunden."), out);
        // The first click on slot 53 only asks for confirmation; the second, within five seconds,
        // deletes.
        assertTrue(out.contains("[to Alex] §cKlicke erneut innerhalb von 5 Sekunden zum Bestätigen."), out);
        assertTrue(out.contains("[to Alex] §aCrate 'b' wurde gelöscht."), out);
        assertTrue(out.contains("[entities] none"), out);
        // With both crates gone, the whole crates section is absent rather than left as an empty
        // map.
        assertNull(crates().getConfigurationSection("crates"));
    }

    /** Job 4. */
    @Test
    void listCrates() throws Exception {
        String out = StandIn.run(dir, StandIn.script("""
                crate list
                join Alex op
                give Alex DIAMOND
                crate create a
                crate create b
                cmd Alex crate setlocation b
                cmd Alex crate addreward b 1 x
                crate list
                """));
        assertTrue(out.contains("[console] §7Keine Crates konfiguriert."), out);
        // The listing for a comes directly before b. Crate a has neither rewards nor location,
        // while b got its location from the player's own block, since no look command preceded it.
        assertTrue(out.contains("[console]  §7- §fa §7(0 Rewards, kein Standort)\n"
                + "[console]  §7- §fb §7(1 Rewards, Standort gesetzt)"), out);
    }

    /** Job 5: the block looked at, or the player's own block; the console cannot. */
    @Test
    void setLocationSpawnsHologramAndShowcase() throws Exception {
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                give Alex DIAMOND
                crate create a
                cmd Alex crate addreward a 1 x
                look Alex 10 70 -5
                cmd Alex crate setlocation a
                crate setlocation a
                entities
                """));
        assertTrue(out.contains("[to Alex] §aStandort für Crate §fa §awurde gesetzt."), out);
        assertTrue(out.contains("[console] §cNur im Spiel nutzbar."), out);
        // The crate block is 10,70,-5. The text display sits at its centre, +0.5 on x and z and
        // 1.6 above the block, and its text starts with the crate id.
        assertTrue(out.contains("[entities] TextDisplay 1 10.50,71.60,-4.50 text=\"a\\n"), out);
        assertTrue(out.contains("[entities] ItemDisplay 2 10.50,70.9"), out);
        // The stored location keeps the raw block coordinate -5, not the centred -4.5 used for the
        // displays.
        assertEquals(-5.0, crates().getDouble("crates.a.location.z"));
    }

    /** Job 6: from the hand by command and through the editor chooser; empty hand and bad chance refused. */
    @Test
    void addItemReward() throws Exception {
        // The first addreward runs before the hand holds anything, and "x" is not a number, so the
        // chance check fails. The editor path opens the chooser with slots 44 and 11 and takes the
        // chance from chat.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create a
                cmd Alex crate addreward a 5 none
                give Alex DIAMOND 2
                cmd Alex crate addreward a x bad
                cmd Alex crate addreward a 5 dia
                cmd Alex crate edit a
                click Alex 44
                click Alex 11
                chat Alex 2,5
                """));
        assertTrue(out.contains("[to Alex] §cHalte das Belohnungs-Item in der Hand."), out);
        assertTrue(out.contains("[to Alex] §cUngültige Chance."), out);
        assertTrue(out.contains("[to Alex] §aBelohnung zu §fa §ahinzugefügt (Chance: §f5§a)."), out);
        assertTrue(out.contains("[to Alex] §aBelohnung hinzugefügt."), out);
        var rewards = crates().getConfigurationSection("crates.a.rewards");
        assertEquals(2, rewards.getKeys(false).size());
        assertEquals(5.0, rewards.getDouble("dia.chance"));
        // The whole stack in hand, two diamonds, is stored, not a single item.
        assertEquals(2, ItemSerialization.itemStackFromBase64(rewards.getString("dia.item")).getAmount());
        String edited = rewards.getKeys(false).stream().filter(k -> !k.equals("dia")).findFirst().orElseThrow();
        // The chat answer "2,5" uses a decimal comma and is stored as 2.5 under an id the editor
        // generated. That is why the key is found as the one that is not dia.
        assertEquals(2.5, rewards.getDouble(edited + ".chance"));
    }

    /** Job 9: by command and by shift-click in the editor; the hologram count and the item display follow. */
    @Test
    void removeReward() throws Exception {
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                give Alex DIAMOND
                crate create a
                cmd Alex crate setlocation a
                cmd Alex crate edit a
                click Alex 44
                click Alex 11
                chat Alex 1
                entities
                cmd Alex crate addreward a 1 one
                cmd Alex crate addreward a 1 two
                cmd Alex crate addreward a 1 three
                entities
                crate removereward a ONE
                crate removereward a one
                entities
                cmd Alex crate edit a
                click Alex 10
                click Alex 10 SHIFT_LEFT
                click Alex 10 SHIFT_LEFT
                entities
                """));
        // The console removal typed as ONE removes reward one, so the next removal of one is not
        // found.
        assertTrue(out.contains("[console] §aBelohnung entfernt."), out);
        assertTrue(out.contains("[console] §cBelohnung nicht gefunden."), out);
        // The plain click on slot 10 removes nothing. The two shift-left clicks each remove one
        // reward, which leaves only three.
        assertEquals(2, StandIn.lines(out, "[to Alex] §aBelohnung entfernt.").size(), out);
        assertEquals(java.util.Set.of("three"), crates().getConfigurationSection("crates.a.rewards").getKeys(false));
        var entities = StandIn.lines(out, "[entities] ");
        // Four listings of one text and one item display each give eight lines, with the text
        // displays at the even indices.
        assertEquals(8, entities.size(), out);
        assertTrue(entities.get(1).startsWith("[entities] ItemDisplay "), out);
        // Reward counts per listing: 1 from the editor reward, 4 after three more by command, 3
        // after the console removal, and 1 after the two shift-clicks.
        int[] counts = {1, 4, 3, 1};
        for (int i = 0; i < counts.length; i++) {
            assertTrue(entities.get(2 * i).endsWith("\\n" + counts[i] + " Belohnungen\""), out);
        }
    }

    /** Job 10: tagged keys for an online player, an offline one refused. */
    @Test
    void giveKeys() throws Exception {
        String out = StandIn.run(dir, StandIn.script("""
                join Alex
                crate create a
                crate givekey Alex a 3
                crate givekey Bob a
                crate givekey Alex nope
                inv Alex
                crate givekey Alex a 2300
                entities
                """));
        assertTrue(out.contains("[console] §a3 Schlüssel für §fa §avergeben."), out);
        assertTrue(out.contains("[console] §cSpieler ist nicht online."), out);
        assertTrue(out.contains("[console] §cCrate §fnope §cwurde nicht gefunden."), out);
        // All three keys form one stack under a single key UUID, tagged with the crate id.
        assertTrue(out.matches("(?s).*\\[inv Alex\\] 0: TRIPWIRE_HOOK x3 \"§6a Schlüssel\" "
                + "\\{syvania:syvania-key=a, syvania:syvania-key-uuid=[0-9a-f-]{36}\\}.*"), out);
        // The 2300 keys do not join the earlier stack of three. They fill the other 35 of the 36
        // inventory slots with 35 × 64 = 2240, and the remaining 60 drop as one item entity.
        assertEquals(1, StandIn.lines(out, "[entities] Item ").size(), out);
        assertTrue(out.contains(" item=TRIPWIRE_HOOK x60"), out);
    }

    /** Job 11: shown in the currency format; a negative price refused, by command and in the editor. */
    @Test
    void setKeyPrice() throws Exception {
        // Singular and plural are the same word and the symbol is empty, so a price shows as the
        // number followed by Taler.
        StandIn.config(dir, "shop.currency.singular", "Taler", "shop.currency.plural", "Taler", "shop.currency.symbol", "");
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create a
                crate setprice a 1250,5
                crate setprice a -1
                crate setprice a abc
                cmd Alex crate edit a
                click Alex 48
                chat Alex -3
                click Alex 48
                chat Alex 1
                """));
        // "1250,5" is parsed with a decimal comma and shown with a dot as thousands separator.
        assertTrue(out.contains("[console] §aKey-Preis für §fa §aauf §f1.250,5 Taler §agesetzt."), out);
        assertTrue(out.contains("[console] §cPreis darf nicht negativ sein."), out);
        assertTrue(out.contains("[console] §cUngültiger Preis."), out);
        assertTrue(out.contains("[to Alex] §cPreis darf nicht negativ sein."), out);
        assertTrue(out.contains("[to Alex] §aKey-Preis für §fa §aauf §f1 Taler §agesetzt."), out);
        assertEquals(1.0, crates().getDouble("crates.a.key-price"));
    }

    /** Currency: the singular unit for exactly 1, the symbol in front; money rewards use their own name. */
    @Test
    void currencyFormats() throws Exception {
        StandIn.config(dir, "shop.currency.singular", "Münze", "shop.currency.plural", "Münzen",
                "shop.currency.symbol", "$", "money-reward.currency-name", "Gold", "money-reward.symbol", "+");
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create a
                crate setprice a 1
                crate setprice a 1000000
                cmd Alex crate edit a
                click Alex 44
                click Alex 13
                chat Alex 2500,75 1
                cmd Alex crate preview a
                menu Alex
                """));
        // Exactly 1 takes the singular unit, with the symbol in front and no space.
        assertTrue(out.contains("auf §f$1 Münze §agesetzt."), out);
        assertTrue(out.contains("auf §f$1.000.000 Münzen §agesetzt."), out);
        // The money reward entered as "2500,75 1" (amount, then chance) shows in preview slot 10
        // as paper. It uses the money-reward symbol and currency name, not the shop ones.
        assertTrue(out.contains("10: PAPER x1 \"+2.500,75 Gold\""), out);
    }

    /** Jobs 12 and 13: the daily and once-per-player switches, toggled or set, by command and editor. */
    @Test
    void dailyAndRewardOnceSwitches() throws Exception {
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                give Alex DIAMOND
                crate create a
                crate create b
                cmd Alex crate addreward a 1 r
                crate daily a
                crate daily b true
                crate daily b
                crate rewardonce a R
                crate rewardonce a r false
                crate rewardonce a r true
                crate rewardonce a x
                cmd Alex crate edit b
                click Alex 50
                menu Alex
                """));
        // Crate b was switched on by true, then toggled off by the bare daily command, which
        // prints this message; the editor clock later switches it on again.
        assertTrue(out.contains("[console] §aCrate 'b' benötigt jetzt wieder einen Schlüssel zum Öffnen."), out);
        // This message is sent for the explicit false; the following true sets the flag back on,
        // as the file check below confirms.
        assertTrue(out.contains("[console] §aBelohnung 'r' kann jetzt wieder mehrfach gewonnen werden."), out);
        assertTrue(out.contains("[menu Alex] 50: CLOCK x1 \"§6Daily-Crate: §aAn\""), out);
        YamlConfiguration crates = crates();
        assertTrue(crates.getBoolean("crates.a.daily"));
        assertTrue(crates.getBoolean("crates.b.daily"));
        assertTrue(crates.getBoolean("crates.a.rewards.r.one-per-player"));
        assertTrue(out.contains("[console] §cBelohnung nicht gefunden."), out);
    }

    /** Job 26: subcommands, crate ids, players and files by permission. */
    @Test
    void tabCompletion() throws Exception {
        // Writes a crate file with an upper-case .YML extension into another plugin folder's
        // crates directory. Completion offers it as Vote, without the extension, next to all.
        java.nio.file.Files.createDirectories(dir.resolve("plugins/PhoenixCratesLite/crates"));
        java.nio.file.Files.writeString(dir.resolve("plugins/PhoenixCratesLite/crates/Vote.YML"), "rewards: {}\n");
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                join Bob
                crate create gold
                crate create silver
                tab Alex crate s
                tab Alex crate give
                tab Bob crate\s
                tab Bob crate preview\s
                tab Alex crate preview\s
                tab Alex crate givekey b
                tab Alex crate givekey Bob g
                tab Alex crate daily gold\s
                tab Bob crate top m
                tab Bob crate stats\s
                tab Alex crate stats\s
                tab Alex crate importphoenix\s
                """));
        // Suggestions are sorted and filtered by the typed prefix ignoring case: "b" finds the
        // matching player name, and "s" finds five subcommands. They are also limited by
        // permission. The non-op player gets five subcommands but no crate ids for preview and no
        // player names for stats, so those lines are empty.
        assertEquals(java.util.List.of(
                "[tab Alex] setlocation, setprice, settings, shop, stats",
                "[tab Alex] givekey",
                "[tab Bob] history, preview, shop, stats, top",
                "[tab Bob] ",
                "[tab Alex] gold, silver",
                "[tab Alex] Bob",
                "[tab Alex] gold",
                "[tab Alex] false, true",
                "[tab Bob] money",
                "[tab Bob] ",
                "[tab Alex] Alex, Bob",
                "[tab Alex] Vote, all"), StandIn.lines(out, "[tab "));
        assertFalse(out.contains("ERROR"), out);
    }
}
