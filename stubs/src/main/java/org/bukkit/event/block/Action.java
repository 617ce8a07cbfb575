// Stand-in for the Bukkit/Paper API (not the real product): what a player did with a click.
package org.bukkit.event.block;

/**
 * Bukkit also has the air clicks and PHYSICAL.
 */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
