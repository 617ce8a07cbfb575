// Stand-in for the Bukkit/Paper API (not the real product): an entity that only displays something.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

/**
 * Billboard lacks Bukkit's VERTICAL and HORIZONTAL values.
 */
public class Display extends Entity {
    /** How a display turns toward the viewer. */
    public enum Billboard { FIXED, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private Transformation transformation;

    public Display(Location location) {
        super(location);
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public void setInterpolationDuration(int ticks) {
        this.interpolationDuration = ticks;
    }

    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    public void setTeleportDuration(int ticks) {
        this.teleportDuration = ticks;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }
}
