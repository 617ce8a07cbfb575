package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Displays restored on chunk load and join (job 27) and the idle particles (job 28). */
class DisplayTest {

    @TempDir
    Path dir;

    /** Displays lost when their chunk unloads come back once the chunk loads again, or on a join, never twice. */
    @Test
    void missingDisplayIsRestoredOnce() throws Exception {
        // Block -17 64 40 lies in chunk -2 2 (-17 >> 4 = -2, 40 >> 4 = 2). Unloading chunk -1 2
        // must therefore leave the displays alone.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                tick 25
                crate create gold
                look Alex -17 64 40
                cmd Alex crate setlocation gold
                give Alex DIAMOND
                cmd Alex crate addreward gold 1
                unload -1 2
                entities
                unload -2 2
                entities
                chunk 5 5
                chunk -1 2
                entities
                chunk -2 2
                chunk -2 2
                entities
                unload -2 2
                join Bob
                tick 25
                entities
                """));
        List<String> entities = StandIn.lines(out, "[entities] ");
        // After the real chunk unloads, loading unrelated chunks brings nothing back.
        assertEquals(List.of("[entities] none", "[entities] none"), entities.subList(2, 4), out);
        assertEquals(2 + 2 + 2 + 2, entities.size(), out);
        // Loading chunk -2 2 twice yields exactly one new pair, ids 3 and 4, at the same +0.5 /
        // +1.6 offsets as when the location is set.
        assertTrue(entities.get(4).startsWith("[entities] TextDisplay 3 -16.50,65.60,40.50"), out);
        assertTrue(entities.get(5).startsWith("[entities] ItemDisplay 4 -16.50,64.9"), out);
        // The join restores the pair lost in the last unload as new entities 5 and 6.
        assertTrue(entities.get(6).startsWith("[entities] TextDisplay 5 "), out);
        assertTrue(entities.get(7).startsWith("[entities] ItemDisplay 6 "), out);
    }

    /** Each crate with an effect shows it in its animation type; one without shows nothing. */
    @Test
    void idleParticlesFollowTheAnimationType() throws Exception {
        StandIn.config(dir, "particles.interval-ticks", 1, "particles.count", 4);
        StringBuilder script = new StringBuilder("""
                join Alex op
                crate create plain
                crate create gold
                look Alex 5 64 5
                cmd Alex crate setlocation plain
                look Alex 9 64 5
                cmd Alex crate setlocation gold
                cmd Alex crate edit gold
                click Alex 4
                """);
        // Each round reads the counter, waits nine ticks, reads it again, and then clicks slot 5
        // to switch to the next animation type. The crate without an effect adds nothing.
        for (int i = 0; i < 5; i++) {
            script.append("effects\ntick 9\neffects\nclick Alex 5\n");
        }
        String out = StandIn.run(dir, StandIn.script(script.toString()));
        List<String> effects = StandIn.lines(out, "[effects] ");
        // Eleven ticks each: STATIC one burst a tick, RING, HELIX, SPHERE and WAVE one particle per point.
        assertEquals(List.of("[effects] FLAME x11", "[effects] FLAME x44", "[effects] FLAME x44",
                "[effects] FLAME x44", "[effects] FLAME x44"),
                List.of(effects.get(1), effects.get(3), effects.get(5), effects.get(7), effects.get(9)), out);
    }
}
