// Stand-in for the Bukkit/Paper API (not the real product): the particle kinds the plugin names.
package org.bukkit;

public enum Particle {
    ASH, CHERRY_LEAVES, CLOUD, CRIT, DRAGON_BREATH, DRIPPING_HONEY, DUST, ENCHANT, END_ROD, EXPLOSION, FIREFLY,
    FIREWORK, FLAME, GLOW, HAPPY_VILLAGER, HEART, PORTAL, REVERSE_PORTAL, SMALL_FLAME, SNOWFLAKE, SOUL_FIRE_FLAME,
    SQUID_INK, TOTEM_OF_UNDYING, WITCH;

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
