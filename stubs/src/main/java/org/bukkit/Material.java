// Stand-in for the Bukkit/Paper API (not the real product): the item types the plugin and its runs name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARMOR_STAND, ARROW, BARRIER, BELL, BLAZE_POWDER, BOOK, CHEST, CLOCK, COMMAND_BLOCK, COMPARATOR, DIAMOND,
    DRAGON_BREATH, EMERALD, EMERALD_BLOCK, ENDER_CHEST, ENDER_EYE, ENDER_PEARL, FEATHER, FIREWORK_STAR,
    GOLD_INGOT, GOLD_NUGGET, GRAY_DYE, GRAY_STAINED_GLASS_PANE, ITEM_FRAME, LIME_DYE, NAME_TAG,
    NAUTILUS_SHELL, NOTE_BLOCK, PAPER, PRISMARINE_CRYSTALS, REPEATER, SPYGLASS, STONE, SUNFLOWER, TNT,
    TOTEM_OF_UNDYING, TRIPWIRE_HOOK;

    /** Looks a type up by name, ignoring case and a {@code minecraft:} prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String upper = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(upper);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR;
    }

    /**
     * Always 64 here. In Bukkit it depends on the type; ENDER_PEARL stacks to 16.
     */
    public int getMaxStackSize() {
        return 64;
    }
}
