package com.syvania;

/**
 * Verfügbare Partikel-Animationen für die Kisten.
 *
 * Jede Kiste nutzt genau einen dieser Typen. "STATIC" erzeugt ein
 * schlichtes, nicht rotierendes Spawnen um die Kisten-Position.
 */
public enum ParticleAnimationType {
    STATIC("Statisch (Burst)"),
    RING("Rotierender Ring"),
    HELIX("Doppel-Helix"),
    SPHERE("Umlaufende Kugel"),
    WAVE("Wellen-Ring");

    private final String displayName;

    ParticleAnimationType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Nächste Animation im Aufzählungsring. */
    public ParticleAnimationType next() {
        ParticleAnimationType[] values = values();
        // The modulo wraps WAVE around to STATIC.
        return values[(ordinal() + 1) % values.length];
    }

    /** Vorherige Animation im Aufzählungsring. */
    public ParticleAnimationType previous() {
        ParticleAnimationType[] values = values();
        // floorMod keeps the index non-negative, so STATIC goes back to WAVE instead of hitting
        // index -1.
        return values[Math.floorMod(ordinal() - 1, values.length)];
    }
}
