/*
 * Drives the plugin's inventory menus by clicking slot numbers, then checks the listed slots, the
 * messages sent and the values saved to config.yml and crates.yml. Players open menus by command
 * or by clicking a crate, and click slots with an optional click type. They answer prompts by
 * chat, which the plugin takes as input instead of public chat. Each test covers one area: paging,
 * the shop's two-step purchase, settings that are saved after a delay, or the refusal of bad chat
 * input.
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

/** The preview, shop, editor and settings menus (jobs 17, 18, 22, 23) and the chat input they take. */
class MenuTest {

    @TempDir
    Path dir;

    /**
     * Gives the player one diamond, then adds count rewards named r0 to r<count-1>, each with
     * chance 1, from whatever item is in hand.
     */
    private static String rewards(String crate, int count) {
        StringBuilder sb = new StringBuilder("give Alex DIAMOND\n");
        for (int i = 0; i < count; i++) {
            sb.append("cmd Alex crate addreward ").append(crate).append(" 1 r").append(i).append('\n');
        }
        return sb.toString();
    }

    /** Job 17: from a left-click, the command and the editor; chances shown; a second page. */
    @Test
    void preview() throws Exception {
        // Reward b and all 30 rewards of big are added while slot 1 with the stone is held, so
        // they show as STONE.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                join Bob
                crate create gold
                crate create big
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                give Alex DIAMOND
                cmd Alex crate addreward gold 1 a
                give Alex STONE
                hold Alex 1
                cmd Alex crate addreward gold 3 b
                left Bob 5 64 5
                menu Bob
                cmd Bob crate preview gold
                cmd Alex crate edit gold
                click Alex 52
                """ + rewards("big", 30) + """
                cmd Bob crate preview big
                click Bob 51
                menu Bob
                click Bob 49
                """));
        // Chances are shown against the total weight, with a decimal comma: 1 / (1 + 3) = 25% and
        // 3 / 4 = 75%.
        assertTrue(out.contains("[menu Bob] 10: DIAMOND x1 [§8------------ | §7Gewinnchance: §e25,0%]"), out);
        assertTrue(out.contains("[menu Bob] 11: STONE x1 [§8------------ | §7Gewinnchance: §e75,0%]"), out);
        // The preview opens both from a left-click on the crate block and from the preview
        // command.
        assertEquals(2, StandIn.lines(out, "[menu Bob] opened \"§8Vorschau: §6gold\"").size(), out);
        assertTrue(out.contains("[menu Alex] opened \"§8Vorschau: §6gold\" (54)"), out);
        // 30 rewards of chance 1 give 1/30 = 3.3% each. Page 1 holds 28 of them, so page 2 shows
        // only slots 10 and 11, and slot 12 stays empty.
        assertTrue(out.contains("[menu Bob] 45: BOOK x1 \"§6Seite 2/2\""), out);
        assertTrue(out.contains("[menu Bob] 11: STONE x1 [§8------------ | §7Gewinnchance: §e3,3%]"), out);
        assertFalse(out.contains("[menu Bob] 12: STONE"), out);
        assertTrue(out.contains("[menu Bob] closed"), out);
    }

    /** Job 18: only crates with a price, two clicks or a shift-click buy, money withdrawn, key given. */
    @Test
    void keyShop() throws Exception {
        // Only crate a has a price, so b must not appear in slot 11. The first click on slot 10
        // only arms the purchase, the second within 5 seconds buys, and the shift-click buys at
        // once: 12 - 5 - 5 = 2.
        String out = StandIn.run(dir, StandIn.script("""
                join Bob
                crate create a
                crate create b
                crate setprice a 5
                money Bob 12
                cmd Bob crate shop
                menu Bob
                click Bob 10
                click Bob 10
                click Bob 10 SHIFT_LEFT
                money Bob
                inv Bob
                """));
        assertTrue(out.contains("[menu Bob] opened \"§8SyvaNia §7- Shop\" (54)"), out);
        assertTrue(out.contains("[menu Bob] 10: TRIPWIRE_HOOK x1 \"§6a Schlüssel\" [§8------------ | §7Crate: §fa | "
                + "§7Preis: §65 Taler | §7Dein Guthaben: §f12 Taler | §eKlick, dann erneut oder Shift-Klick zum Kaufen]"), out);
        assertFalse(out.contains("[menu Bob] 11: TRIPWIRE_HOOK"), out);
        assertTrue(out.contains("[to Bob] §eKlicke innerhalb von 5 Sekunden erneut"), out);
        assertEquals(2, StandIn.lines(out, "[to Bob] §aDu hast einen Schlüssel für §fa §afür §f5 Taler §agekauft.").size(), out);
        assertTrue(out.contains("[money Bob] 2.0"), out);
        // The bought key carries the crate id in its persistent data under syvania:syvania-key.
        assertTrue(out.contains("[inv Bob] 1: TRIPWIRE_HOOK x1 \"§6a Schlüssel\" {syvania:syvania-key=a,"), out);
    }

    /** Shop refusals: no Vault, short balance, full inventory, a crate taken off sale; none takes money. */
    @Test
    void shopRefusals() throws Exception {
        // Without an economy the shop command is refused and a warning is logged.
        String off = StandIn.run(dir, "--no-vault", "join Bob", "cmd Bob crate shop");
        assertTrue(off.contains("[to Bob] §cDer Key-Shop ist deaktiviert (Vault/Economy fehlt)."), off);
        assertTrue(off.contains("[SyvaNia] WARNING: Vault wurde nicht gefunden"), off);
        // Each step hits one refusal. A balance of 4 against a price of 5 is refused, which also
        // shows that a shift-right-click tries to buy. Then 36 stacks of 64 stone fill all main
        // inventory slots, so no key can be handed out. Then price 0 takes the crate off sale.
        String out = StandIn.run(dir, StandIn.script("""
                join Bob
                crate create a
                crate setprice a 5
                money Bob 4
                cmd Bob crate shop
                click Bob 10 SHIFT_RIGHT
                money Bob 50
                """ + "give Bob STONE 64\n".repeat(36) + """
                click Bob 10 SHIFT_LEFT
                crate setprice a 0
                click Bob 10 SHIFT_LEFT
                menu Bob
                money Bob
                """));
        assertTrue(out.contains("[to Bob] §cNicht genug Geld: §f5 Taler §cbenötigt, Guthaben §f4 Taler§c."), out);
        assertTrue(out.contains("[to Bob] §cDein Inventar ist voll."), out);
        // With no crate for sale the menu shows only the barrier in slot 49.
        assertTrue(out.contains("[menu Bob] 49: BARRIER x1 \"§cKeine Crates käuflich\""), out);
        // None of the refusals withdrew money, so the 50 set before is unchanged.
        assertTrue(out.contains("[money Bob] 50.0"), out);
    }

    /** Job 22: list, rename, particle effect and animation cycling, daily toggle, paging, back. */
    @Test
    void crateEditor() throws Exception {
        // Slot 10 of the list opens gold, slot 46 asks for a new name by chat, and slot 50 toggles
        // daily. Slots 4 and 5 are each clicked twice and right-clicked once, which leaves FLAME
        // and RING.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create gold
                cmd Alex crate edit nope
                cmd Alex crate edit
                click Alex 10
                click Alex 46
                chat Alex &6Goldkiste
                click Alex 4
                click Alex 4
                click Alex 4 RIGHT
                click Alex 5
                click Alex 5
                click Alex 5 RIGHT
                click Alex 50
                """ + rewards("gold", 29) + """
                cmd Alex crate edit gold
                click Alex 51
                menu Alex
                click Alex 47
                click Alex 45
                """));
        assertTrue(out.contains("[to Alex] §cCrate §fnope §cwurde nicht gefunden."), out);
        // The name is stored with & in crates.yml, but the title shows it translated to §, after
        // the editor's own §6.
        assertTrue(out.contains("[menu Alex] opened \"§8Bearbeite: §6§6Goldkiste\" (54)"), out);
        // With 28 rewards per page, 29 rewards put only r28 on page 2, in slot 10. The page book
        // also shows the setlocation hint because gold has no location.
        assertTrue(out.contains("[menu Alex] 49: BOOK x1 \"§6Seite 2/2\" [§729 Belohnung(en) | §c/crate setlocation gold]"), out);
        assertTrue(out.contains("[menu Alex] 10: DIAMOND x1 [§8------------ | §7ID: §fr28 |"), out);
        // Slot 45 leads back to the crate list.
        assertTrue(out.contains("[menu Alex] opened \"§8SyvaNia §7- Crates\" (54)"), out);
        YamlConfiguration crates = YamlConfiguration.loadConfiguration(StandIn.file(dir, "crates.yml"));
        assertEquals("&6Goldkiste", crates.getString("crates.gold.display-name"));
        assertEquals("FLAME", crates.getString("crates.gold.particle-effect"));
        assertEquals("RING", crates.getString("crates.gold.particle-animation"));
        assertTrue(crates.getBoolean("crates.gold.daily"));
    }

    /** Job 23: settings change config.yml after the debounced save; holograms follow; clamps. */
    @Test
    void settingsMenu() throws Exception {
        // The 25 ticks between clicks and the entities lists give the delayed save time to apply
        // the changes, which the file checks below rely on.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create gold
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                cmd Alex crate settings
                click Alex 12
                click Alex 15 SHIFT_LEFT
                click Alex 15 SHIFT_LEFT
                click Alex 15 SHIFT_LEFT
                click Alex 15 SHIFT_LEFT
                click Alex 30 SHIFT_RIGHT
                click Alex 30 SHIFT_RIGHT
                click Alex 23
                tick 25
                entities
                click Alex 21
                click Alex 10 RIGHT
                tick 25
                entities
                click Alex 24
                chat Alex Gold
                click Alex 25
                chat Alex\s
                """));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(StandIn.file(dir, "config.yml"));
        assertEquals(11.0, config.getDouble("broadcast.threshold-percent"));
        assertEquals(24, config.getInt("animation.circle.item-count"));
        // Two shift-right-clicks on slot 30 leave the particle interval at 1, its clamp.
        assertEquals(1, config.getInt("particles.interval-ticks"));
        assertFalse(config.getBoolean("hologram.enabled"));
        assertEquals("TOTEM_OF_UNDYING", config.getString("key.material"));
        assertEquals("Gold", config.getString("money-reward.currency-name"));
        // The blank answer for the symbol is refused, so the symbol keeps its stored empty value.
        assertEquals("", config.getString("money-reward.symbol"));
        // The hologram stands 1.6 above the block at 5 64 5, so y is 65.60 and x and z sit at the
        // block centre.
        assertTrue(out.contains("[entities] TextDisplay 2 5.50,65.60,5.50 text=\"gold\\nRechtsklick » Öffnen\\n"), out);
        // Later clicks turn holograms off, so the next entities list is empty.
        assertTrue(out.contains("[entities] none"), out);
        assertTrue(out.contains("[to Alex] §cSymbol darf nicht leer sein."), out);
    }

    /** Reset only on a shift-right-click, back to the fixed defaults, holograms rebuilt. */
    @Test
    void settingsReset() throws Exception {
        // Non-default values are written before start, so the reset has something to undo and
        // holograms start switched off.
        StandIn.config(dir, "hologram.enabled", false, "animation.circle.radius", 3.0, "particles.count", 9);
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create gold
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                cmd Alex crate settings
                click Alex 31
                click Alex 31 SHIFT_LEFT
                tick 25
                entities
                click Alex 31 SHIFT_RIGHT
                tick 25
                entities
                """));
        // The plain click and the shift-left-click on slot 31 do nothing, and only the
        // shift-right-click resets, so the message appears once.
        assertEquals(1, StandIn.lines(out, "[to Alex] §aAlle Einstellungen wurden zurückgesetzt.").size(), out);
        // Holograms are off before the reset and back on after it, so both an empty list and a
        // TextDisplay appear.
        assertTrue(out.contains("[entities] none"), out);
        assertTrue(out.contains("[entities] TextDisplay"), out);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(StandIn.file(dir, "config.yml"));
        assertEquals(1.9, config.getDouble("animation.circle.radius"));
        assertEquals(2, config.getInt("particles.count"));
        assertEquals("<gradient:#FFD700:#FFA500>Taler</gradient>", config.getString("money-reward.currency-name"));
    }

    /** Chat input: the cancel word, bad formats and values not above 0 are refused and nothing is stored. */
    @Test
    void chatInputRefusals() throws Exception {
        // In the editor slot 44 opens the reward-type chooser. Slot 13 wants "<amount> <chance>",
        // slot 15 wants "<chance>;<command>", slot 11 wants a chance for the held item, and slot
        // 48 wants a price.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create gold
                chat Alex hallo
                cmd Alex crate edit
                click Alex 48
                chat Alex Abbrechen
                cmd Alex crate edit gold
                click Alex 44
                click Alex 13
                chat Alex 500
                click Alex 44
                click Alex 13
                chat Alex x 1
                click Alex 44
                click Alex 13
                chat Alex 500 0
                click Alex 44
                click Alex 15
                chat Alex say hi
                click Alex 44
                click Alex 15
                chat Alex 1;\s
                click Alex 44
                click Alex 15
                chat Alex abc;say hi
                give Alex DIAMOND
                click Alex 44
                click Alex 11
                chat Alex abc
                click Alex 48
                chat Alex zehn
                """));
        // Chat with no pending prompt goes to public chat unchanged.
        assertTrue(out.contains("[chat] <Alex> hallo"), out);
        // Slot 48 in the crate list asks for input, and the word Abbrechen cancels it.
        assertTrue(out.contains("[to Alex] §cAbgebrochen."), out);
        // The money answers fail in order: 500 has no chance, x 1 has a bad amount, and 500 0 has
        // a zero chance. The command answers fail as follows: say hi has no semicolon and "1; "
        // has an empty command.
        assertTrue(out.contains("[to Alex] §cUngültiges Format. Nutzung: '<Betrag> <Chance>'"), out);
        assertTrue(out.contains("[to Alex] §cUngültiger Betrag oder Chance."), out);
        assertTrue(out.contains("[to Alex] §cBetrag und Chance müssen größer als 0 sein."), out);
        assertTrue(out.contains("[to Alex] §cUngültiges Format. Nutzung: '<Chance>;<Befehl>'"), out);
        assertTrue(out.contains("[to Alex] §cChance muss größer als 0 sein und der Befehl darf nicht leer sein."), out);
        // Both "abc;say hi" and the item reward's chance abc fail as invalid chances.
        assertEquals(2, StandIn.lines(out, "[to Alex] §cUngültige Chance.").size(), out);
        // zehn is not a number, so the price prompt refuses it.
        assertTrue(out.contains("[to Alex] §cUngültiger Preis."), out);
        YamlConfiguration crates = YamlConfiguration.loadConfiguration(StandIn.file(dir, "crates.yml"));
        assertEquals(java.util.Set.of("gold"), crates.getConfigurationSection("crates").getKeys(false));
        // No refused input left anything behind: gold is the only crate and has no rewards
        // section.
        assertNull(crates.getConfigurationSection("crates.gold.rewards"));
    }
}
