/*
 * Checks three plugin rules without a server: the crate's weighted reward draw under a filter, the
 * colour-code translation of SyvaNia.color, and the duration text of formatDuration. Each test
 * builds its objects directly and compares the results with fixed expectations.
 */
package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, through the plugin's own classes. */
class RulesTest {

    private static Reward reward(String id, double chance) {
        return new Reward(id, new ItemStack(Material.DIAMOND), chance);
    }

    /** Weighted over the eligible rewards only; null when none is eligible. */
    @Test
    void weightedRollOverEligibleRewards() {
        Crate crate = new Crate("gold");
        crate.addReward(reward("common", 3));
        crate.addReward(reward("rare", 1));
        crate.addReward(reward("won", 50));
        int rare = 0;
        // With won filtered out, the weights 3 and 1 give rare a quarter of the draws, about 2000
        // of 8000. The window of 1700 to 2300 allows for random spread.
        for (int i = 0; i < 8000; i++) {
            Reward r = crate.rollReward(x -> !x.getId().equals("won"));
            assertTrue(!r.getId().equals("won"));
            if (r.getId().equals("rare")) {
                rare++;
            }
        }
        assertTrue(rare > 1700 && rare < 2300, "rare drawn " + rare + " of 8000");
        // A filter that admits nothing and a crate with no rewards must both give null.
        assertNull(crate.rollReward(x -> false));
        assertNull(new Crate("empty").rollReward());
    }

    /** & codes, &#RRGGBB and gradients over several stops. */
    @Test
    void colorCodes() {
        SyvaNia plugin = new SyvaNia();
        assertEquals("§aA§lB &z", plugin.color("&aA&LB &z"));
        assertEquals("§x§F§F§0§0§8§0X", plugin.color("&#FF0080X"));
        // The space gets no colour code of its own, so only a, b and c carry the §x sequences.
        assertEquals("§x§0§0§0§0§0§0a §x§A§A§A§A§A§Ab§x§0§0§0§0§0§0c",
                plugin.color("<gradient:#000000:FFFFFF:#000000>a bc</gradient>"));
        // A gradient with a single stop leaves the text without colour codes.
        assertEquals("plain", plugin.color("<gradient:#FF0000>plain</gradient>"));
        assertEquals("", plugin.color(null));
    }

    @Test
    void durations() {
        SyvaNia plugin = new SyvaNia();
        // 3725 seconds is 1 h 2 min 5 s. The expected text shows no seconds once hours appear, and
        // a negative count gives 0s.
        assertEquals("1h 2m", plugin.formatDuration(3725));
        assertEquals("2m 30s", plugin.formatDuration(150));
        assertEquals("0s", plugin.formatDuration(-5));
    }
}
