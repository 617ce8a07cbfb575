/*
 * Opens crates by right-clicking their block and checks the order of refusals and when a key is
 * used. It also checks the animation and its skip, and how item, money and command rewards are
 * granted, recorded and announced. The two helpers build the shared setup: a crate at 5 64 5 with
 * a diamond reward added by command, or one reward added through the editor's chooser and chat
 * prompt. Tick commands drive the timing, and open-ms is set to 0 where a test opens several times
 * in a row.
 */
package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening a crate (jobs 7, 8, 12, 13, 15, 16) and the rules it rests on. */
class OpeningTest {

    @TempDir
    Path dir;

    /** A crate "gold" bound to 5 64 5 with one DIAMOND reward "dia" of the given chance. */
    private static String goldCrate(String chance) {
        // The diamond lands in slot 0, so keys given afterwards usually end up in slot 1, which
        // the tests then hold.
        return """
                join Alex op
                crate create gold
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                give Alex DIAMOND
                cmd Alex crate addreward gold %s dia
                """.formatted(chance);
    }

    /** A crate "gold" bound to 5 64 5 whose only reward is added in the editor chooser, then one key. */
    private static String editorReward(int chooserSlot, String chat) {
        // Slot 44 opens the reward-type chooser and chooserSlot picks the type: 13 for money and
        // 15 for a command in these tests. The chat line then answers the prompt, and one key is
        // given.
        return """
                join Alex op
                crate create gold
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                cmd Alex crate edit gold
                click Alex 44
                click Alex %d
                chat Alex %s
                crate givekey Alex gold
                """.formatted(chooserSlot, chat);
    }

    /** Job 15: one key used, the animation plays, the reward is granted and recorded, a rare win broadcast. */
    @Test
    void openWithKey() throws Exception {
        // A lone reward has a 100% win chance, and 100 is not above the threshold of 100, so the
        // win counts as rare and is broadcast.
        StandIn.config(dir, "broadcast.threshold-percent", 100.0);
        String out = StandIn.run(dir, StandIn.script(goldCrate("3") + """
                crate givekey Alex gold 2
                hold Alex 1
                right Alex 5 64 5
                tick 20
                entities
                effects
                tick 80
                inv Alex
                crate stats Alex
                stop
                """));
        assertTrue(out.contains("[to Alex] §eDie Crate wird geöffnet...\n[title Alex] §eDie Crate öffnet sich... | "), out);
        // After 20 ticks the animation is still running: 10 entity lines.
        assertEquals(10, StandIn.lines(out, "[entities] ").size(), out);
        assertTrue(out.contains("UI_BUTTON_CLICK x"), out);
        assertTrue(out.contains("[title Alex] §6DIAMOND | §7wurde deinem Inventar hinzugefügt!"), out);
        assertTrue(out.contains("[broadcast] §6Alex §7hat bei §6gold §7eine seltene Belohnung erhalten: §fDIAMOND§7!"), out);
        // The won diamond joins the one given for setup, and one of the two keys is left in slot
        // 1.
        assertTrue(out.contains("[inv Alex] 0: DIAMOND x2"), out);
        assertTrue(out.contains("[inv Alex] 1: TRIPWIRE_HOOK x1 "), out);
        assertTrue(out.contains("§7Öffnungen gesamt: §f1"), out);
        // stats.yml records the id of the won reward.
        assertTrue(StandIn.read(dir, "stats.yml").contains("reward-id: dia"), out);
    }

    /** A win above the threshold is not announced. */
    @Test
    void commonWinIsNotBroadcast() throws Exception {
        // 100% is above 99, so nothing is broadcast.
        StandIn.config(dir, "broadcast.threshold-percent", 99.0);
        String out = StandIn.run(dir, StandIn.script(goldCrate("3") + """
                crate givekey Alex gold
                hold Alex 1
                right Alex 5 64 5
                tick 100
                """));
        assertTrue(out.contains("[title Alex] §6DIAMOND"), out);
        assertFalse(out.contains("[broadcast]"), out);
    }

    /** Job 16: sneaking or clicking a block during the animation grants the reward at once, exactly once. */
    @Test
    void skipTheAnimation() throws Exception {
        StandIn.config(dir, "cooldown.open-ms", 0);
        // The second sneak finds no running animation and grants nothing. On the second open a
        // left-click on another block skips instead.
        String out = StandIn.run(dir, StandIn.script(goldCrate("1") + """
                crate givekey Alex gold 2
                hold Alex 1
                right Alex 5 64 5
                sneak Alex
                sneak Alex
                inv Alex
                right Alex 5 64 5
                left Alex 9 64 9
                tick 100
                inv Alex
                entities
                """));
        // Two opens give two grants: 1 + 1 = 2 diamonds after the first and 3 after the second.
        assertEquals(2, StandIn.lines(out, "[title Alex] §6DIAMOND").size(), out);
        assertTrue(out.contains("[inv Alex] 0: DIAMOND x2"), out);
        assertTrue(out.contains("[inv Alex] 0: DIAMOND x3"), out);
        // After 100 ticks only the crate's two displays remain.
        assertEquals(2, StandIn.lines(out, "[entities] ").size(), out);
    }

    /** Refusals in their order (empty crate, no key, nothing eligible, open cooldown), none spending a key. */
    @Test
    void refusalsComeBeforeTheKeyIsUsed() throws Exception {
        // The held slot decides the case: slot 2 is empty, so there is no key, while slot 0 holds
        // the three keys given first.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create gold
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                crate givekey Alex gold 3
                right Alex 5 64 5
                give Alex DIAMOND
                hold Alex 1
                cmd Alex crate addreward gold 1 dia
                crate rewardonce gold dia
                hold Alex 2
                right Alex 5 64 5
                hold Alex 0
                right Alex 5 64 5
                sneak Alex
                right Alex 5 64 5
                crate rewardonce gold dia false
                right Alex 5 64 5
                inv Alex
                """));
        // The "no reward left" refusal comes before the open cooldown, which only shows once
        // rewardonce is turned off again.
        assertEquals(java.util.List.of(
                "[to Alex] §cDiese Crate hat noch keine Belohnungen.",
                "[to Alex] §cDu brauchst den passenden Schlüssel in der Hand, um diese Crate zu öffnen.",
                "[to Alex] §eDie Crate wird geöffnet...",
                "[to Alex] §cIn dieser Crate gibt es für dich keine Belohnung mehr.",
                "[to Alex] §cBitte warte noch §f2s§c, bevor du erneut öffnest."),
                out.lines().filter(l -> l.startsWith("[to Alex] §c") || l.startsWith("[to Alex] §eDie"))
                        .map(l -> l.replace("§f1s", "§f2s")).toList());
        // Three keys minus the one open that went ahead leave two.
        assertTrue(out.contains("[inv Alex] 0: TRIPWIRE_HOOK x2 "), out);
    }

    /** Job 12: no key needed, once per cooldown, with the time left shown. */
    @Test
    void dailyCrate() throws Exception {
        StandIn.config(dir, "cooldown.open-ms", 0, "daily.cooldown-seconds", 150);
        // Slot 5 is empty, so the daily crate opens without a key.
        String out = StandIn.run(dir, StandIn.script(goldCrate("1") + """
                crate daily gold
                hold Alex 5
                right Alex 5 64 5
                sneak Alex
                right Alex 5 64 5
                inv Alex
                """));
        assertEquals(1, StandIn.lines(out, "[title Alex] §6DIAMOND").size(), out);
        // A daily cooldown of 150 s reads 2m 30s, or 2m 29s once a second has passed.
        assertTrue(out.matches("(?s).*\\[to Alex\\] §cDiese Crate kannst du erst in §f2m (30|29)s §cwieder öffnen\\..*"), out);
        // The daily use is saved in stats.yml.
        assertTrue(StandIn.read(dir, "stats.yml").contains("daily:"), out);
    }

    /** Job 13: a reward won once is never drawn again; with nothing left the open is refused, the key kept. */
    @Test
    void oncePerPlayerReward() throws Exception {
        StandIn.config(dir, "cooldown.open-ms", 0);
        // dia has chance 1000 against 1 for stone, so it is drawn first in practice. Once won, it
        // is out of the draw, and the next two opens can only draw stone.
        String out = StandIn.run(dir, StandIn.script(goldCrate("1000") + """
                give Alex STONE
                hold Alex 1
                cmd Alex crate addreward gold 1 stone
                crate rewardonce gold dia
                crate givekey Alex gold 5
                hold Alex 2
                right Alex 5 64 5
                sneak Alex
                right Alex 5 64 5
                sneak Alex
                right Alex 5 64 5
                sneak Alex
                crate removereward gold stone
                right Alex 5 64 5
                inv Alex
                """));
        assertEquals(1, StandIn.lines(out, "[title Alex] §6DIAMOND").size(), out);
        assertEquals(2, StandIn.lines(out, "[title Alex] §6STONE").size(), out);
        // With stone removed and dia already won nothing is eligible, so the fourth open is
        // refused.
        assertTrue(out.contains("[to Alex] §cIn dieser Crate gibt es für dich keine Belohnung mehr."), out);
        // Five keys less three opens leave two, in slot 2.
        assertTrue(out.contains("[inv Alex] 2: TRIPWIRE_HOOK x2 "), out);
    }

    /** An item reward that does not fit is dropped at the player's feet. */
    @Test
    void itemRewardOverflowIsDropped() throws Exception {
        // 34 stacks of stone plus the full diamond stack and the key stack fill all 36 slots. The
        // used key leaves one key in its slot, so the won diamond has no room.
        StringBuilder fill = new StringBuilder();
        for (int i = 0; i < 34; i++) {
            fill.append("give Alex STONE 64\n");
        }
        String out = StandIn.run(dir, StandIn.script(goldCrate("1") + "give Alex DIAMOND 63\ncrate givekey Alex gold 2\n" + fill + """
                hold Alex 1
                right Alex 5 64 5
                sneak Alex
                entities
                """));
        // The diamond is dropped as an Item entity at the player's position, 0.00,64.00,0.00.
        assertTrue(out.matches("(?s).*\\[entities\\] Item \\d+ 0.00,64.00,0.00 item=DIAMOND x1\n.*"), out);
    }

    /** Job 7: a money reward added in the editor is stored and deposited through Vault when won. */
    @Test
    void moneyReward() throws Exception {
        // "1250,5 1" is the amount 1250.5, written with a decimal comma, and the chance 1.
        String out = StandIn.run(dir, StandIn.script(editorReward(13, "1250,5 1") + """
                money Alex 10
                right Alex 5 64 5
                tick 100
                money Alex
                crate stats Alex
                """));
        // 10 + 1250.5 = 1260.5, and the title and stats format the amount with a dot for thousands
        // and a comma for decimals.
        assertTrue(out.contains("[title Alex] §61.250,5 Taler | §7wurde deinem Konto gutgeschrieben!"), out);
        assertTrue(out.contains("[money Alex] 1260.5"), out);
        assertTrue(out.contains("§7Geld gewonnen: §f1.250,5 Taler"), out);
        // crates.yml stores the amount as a plain number.
        assertTrue(StandIn.read(dir, "crates.yml").contains("money-amount: 1250.5"), out);
    }

    /** Without Vault a won money reward is only logged. */
    @Test
    void moneyRewardWithoutVault() throws Exception {
        // The flag that turns the economy off is passed as the first script line.
        String out = StandIn.run(dir, StandIn.script("--no-vault\n" + editorReward(13, "5 1") + """
                right Alex 5 64 5
                sneak Alex
                """));
        assertTrue(out.contains("[SyvaNia] WARNING: Geld-Reward gewonnen, aber keine Vault-Economy vorhanden"), out);
    }

    /** Job 8: a command reward added in the editor runs as the console with %player% filled in. */
    @Test
    void commandReward() throws Exception {
        // The command is stored with %player% and filled in only when it runs.
        String out = StandIn.run(dir, StandIn.script(editorReward(15, "1;crate givekey %player% gold 2") + """
                right Alex 5 64 5
                tick 100
                inv Alex
                """));
        assertTrue(out.contains("[title Alex] §6§bCommand-Reward | §7wurde ausgeführt!"), out);
        assertTrue(out.contains("[dispatch] crate givekey Alex gold 2"), out);
        // The key given for the open is spent and the command gives 2, so the player holds 2.
        assertTrue(out.contains("[inv Alex] 0: TRIPWIRE_HOOK x2 "), out);
        assertTrue(StandIn.read(dir, "crates.yml").contains("command: crate givekey %player% gold 2"), out);
    }
}
