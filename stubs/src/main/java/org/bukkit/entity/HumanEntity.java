// Stand-in for the Bukkit/Paper API (not the real product): a human in the world; the player is the one kind.
package org.bukkit.entity;

import org.bukkit.Location;

public abstract class HumanEntity extends Entity {
    protected HumanEntity(Location location) {
        super(location);
    }
}
