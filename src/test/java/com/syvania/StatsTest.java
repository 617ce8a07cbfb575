package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stats, top list and history from stats.yml mode (jobs 19, 20, 21). */
class StatsTest {

    @TempDir
    Path dir;

    /** Two crates, Bob opening gold three times and silver once, Alex opening gold once. */
    private String play(String tail) throws Exception {
        // The open cooldown is set to 0 so that the opens in the script, which follow one another
        // directly, are not held back.
        StandIn.config(dir, "cooldown.open-ms", 0);
        // One open is a right-click on the crate block at x, 64, 5 followed by a sneak line. The
        // block at x 5 is gold and the one at x 9 is silver, as set with setlocation.
        String open = "right %s %s 64 5\nsneak %s\n";
        return StandIn.run(dir, StandIn.script("""
                join Alex op
                join Bob
                crate create gold
                crate create silver
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                look Alex 9 64 5
                cmd Alex crate setlocation silver
                give Alex DIAMOND
                cmd Alex crate addreward gold 1 dia
                cmd Alex crate edit silver
                click Alex 44
                click Alex 13
                chat Alex 100 1
                crate givekey Bob gold 3
                crate givekey Bob silver 1
                crate givekey Alex gold 1
                hold Alex 1
                """ + open.formatted("Bob", 5, "Bob").repeat(3) + "hold Bob 1\n" + open.formatted("Bob", 9, "Bob")
                + open.formatted("Alex", 5, "Alex") + tail));
    }

    /** Job 19: own stats, and another player's for admins only. */
    @Test
    void stats() throws Exception {
        String out = play("""
                cmd Bob crate stats
                cmd Bob crate stats Alex
                crate stats Carl
                """);
        // Bob's 4 opens are 3 gold and 1 silver. His 100 Taler come from silver, whose reward the
        // edit clicks and the chat line "100 1" set up.
        assertTrue(out.contains("[to Bob] §7Öffnungen gesamt: §f4\n[to Bob] §7Geld gewonnen: §f100 Taler\n"
                + "[to Bob] §7Top-Crates: §fgold (3)§7, §fsilver (1)"), out);
        // Bob joined without op, so asking for another player's stats is refused.
        assertTrue(out.contains("[to Bob] §cDazu hast du keine Berechtigung."), out);
        // Carl never opened anything, so the console gets zero counts and the "no opens yet" text
        // rather than an error.
        assertTrue(out.contains("[console] §7Öffnungen gesamt: §f0\n[console] §7Geld gewonnen: §f0 Taler\n"
                + "[console] §7Top-Crates: §fnoch keine Öffnungen."), out);
    }

    /** Job 20: ranked by opens or by money won. */
    @Test
    void topList() throws Exception {
        String out = play("""
                cmd Alex crate top
                cmd Bob crate top money
                """);
        // Ranked by opens: Bob has 4 and Alex 1.
        assertTrue(out.contains("[to Alex] §6Top 10 (Öffnungen):\n[to Alex] §7#1 §fBob §7- §f4\n[to Alex] §7#2 §fAlex §7- §f1"), out);
        // Ranked by money: Alex's gold open won only the diamond, so he is listed with 0 Taler.
        assertTrue(out.contains("[to Bob] §6Top 10 (Geld gewonnen):\n[to Bob] §7#1 §fBob §7- §f100 Taler\n"
                + "[to Bob] §7#2 §fAlex §7- §f0 Taler"), out);
    }

    /** Job 21: the last rewards, newest first, at most 10. */
    @Test
    void history() throws Exception {
        String out = play("""
                cmd Bob crate history
                crate history Alex
                crate history Nobody
                """);
        // Newest first: Bob's silver open came after his three gold ones, so it leads.
        assertTrue(out.contains("[to Bob] §6Letzte Belohnungen von §fBob§6:\n[to Bob] §7- §fsilver §7-> §f100 Taler\n"
                + "[to Bob] §7- §fgold §7-> §fDIAMOND"), out);
        // Only Bob's own lines are counted, one for each of his 4 opens. The answer about Alex
        // goes to the console and has another prefix.
        assertEquals(4, StandIn.lines(out, "[to Bob] §7- ").size(), out);
        assertTrue(out.contains("[console] §7Keine Historie für §fNobody§7 vorhanden."), out);
        // This run reuses the same folder and relies on the gold crate at 5 64 5 from the first
        // run still being there. Its 12 opens come on top of the 4 already recorded, yet only 10
        // lines must come back.
        String many = StandIn.run(dir, StandIn.script("join Bob\ncrate givekey Bob gold 12\n"
                + "right Bob 5 64 5\nsneak Bob\n".repeat(12) + "cmd Bob crate history"));
        assertEquals(10, StandIn.lines(many, "[to Bob] §7- ").size(), many);
    }
}
