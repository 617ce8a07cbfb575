// Stand-in for the Bukkit/Paper API (not the real product): a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
