// Stand-in for the Bukkit/Paper API (not the real product): a player known by name, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.HumanEntity;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    /** The online player (a Player), or null. */
    HumanEntity getPlayer();
}
