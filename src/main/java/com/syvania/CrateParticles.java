/*
 * Draws a repeating particle shape above every crate on a Bukkit timer. start() reads the config
 * and schedules tick() every interval ticks, and stop() cancels it. Each run, tick() skips crates
 * without an effect or a loaded world, bumps that crate's phase counter in the shared phases map
 * and passes the phase to one of five shape methods, which turn it into point positions. The
 * phases map is not cleared by stop() or restart(), so rotations continue where they left off
 * after a restart.
 */
package com.syvania;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.scheduler.BukkitTask;

/**
 * Zeichnet einen durchgehenden Partikel-Effekt an jeder platzierten Kiste.
 *
 * Jede Kiste nutzt genau eine Animationsart (Static, Ring, Helix, Sphere oder
 * Wave), deren Partikel-Positionen pro Ticks-Intervall neu berechnet werden.
 * Die Drehphase pro Kiste wächst mit jedem Durchlauf dauerhaft weiter, so
 * entsteht eine fortlaufende Rotation.
 */
public class CrateParticles {

    private final SyvaNia plugin;
    /**
     * Null while no timer is running; stop() uses that to know whether there is anything to
     * cancel.
     */
    private BukkitTask task;

    /** Aktuelle Animations-Phase pro Kisten-ID. */
    private final Map<String, Integer> phases = new HashMap<>();

    public CrateParticles(SyvaNia plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancelling first means repeated start() calls leave exactly one timer running instead of
        // stacking them.
        stop();
        if (!plugin.getConfig().getBoolean("particles.enabled", true)) {
            return;
        }
        // Clamped to at least 1 tick, so a configured 0 or negative value becomes 1, i.e. 20 runs
        // per second; the first run is also delayed by one interval.
        long interval = Math.max(1L, plugin.getConfig().getLong("particles.interval-ticks", 20L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
    }

    /** Startet den Scheduler neu (liest dabei die Einstellungen erneut aus der Config). */
    public void restart() {
        // start() already cancels the old timer before re-reading the config, so no extra stop()
        // is needed here.
        start();
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        // At least 1, which keeps the divisions by count in the ring, sphere and wave shapes away
        // from zero.
        int count = Math.max(1, plugin.getConfig().getInt("particles.count", 2));
        // Negative spread becomes 0; only the STATIC shape uses it.
        double spread = Math.max(0.0, plugin.getConfig().getDouble("particles.spread", 0.3));

        for (Crate crate : plugin.getCrateManager().getCrates().values()) {
            if (crate.getParticleEffect() == null) {
                continue;
            }
            Location base = crate.getLocation();
            // Crates whose location or world is missing, e.g. an unloaded world, are skipped but
            // still keep their old phase.
            if (base == null || base.getWorld() == null) {
                continue;
            }
            // Etwas über der Kisten-Mitte ansetzen, damit die Partikel nicht
            // im Block versinken.
            Location center = base.clone().add(0.5, 1.0, 0.5);

            // Phase hochzählen (weiche Dauerrotation) - ungeachtet der Art.
            int phase = phases.merge(crate.getId(), 1, Integer::sum);

            ParticleAnimationType type = crate.getParticleAnimationType();
            // Every enum constant has a case; only STATIC ignores the phase and uses spread
            // instead.
            switch (type) {
                case STATIC -> tickStatic(crate, center, count, spread);
                case RING -> tickRing(crate, center, count, phase);
                case HELIX -> tickHelix(crate, center, count, phase);
                case SPHERE -> tickSphere(crate, center, count, phase);
                case WAVE -> tickWave(crate, center, count, phase);
            }
        }
    }

    /* ==================== Animations-Implementierungen ==================== */

    private void tickStatic(Crate crate, Location center, int count, double spread) {
        // A single call spawns all count particles randomly offset by up to spread on each axis;
        // the last argument is the particle speed, set to 0.
        center.getWorld().spawnParticle(crate.getParticleEffect(), center, count, spread, spread, spread, 0.0);
    }

    private void tickRing(Crate crate, Location center, int count, int phase) {
        double radius = 0.8;
        // The ring turns 0.25 rad per run, about one full turn every 25 runs.
        double baseAngle = phase * 0.25;
        for (int i = 0; i < count; i++) {
            // Points are spaced evenly: with count 4 and phase 1 the angles are 0.25, 0.25+π/2,
            // 0.25+π and 0.25+3π/2.
            double angle = baseAngle + (2.0 * Math.PI * i) / count;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(center.getWorld(), x, center.getY(), z);
            center.getWorld().spawnParticle(crate.getParticleEffect(), point, 1, 0, 0, 0, 0);
        }
    }

    private void tickHelix(Crate crate, Location center, int count, int phase) {
        double radius = 0.7;
        double baseAngle = phase * 0.30;
        // Height swings between 0.6 and 1.8, so strand A rises from center+0 to center+1.2 while
        // strand B, using 1.8 − height, moves the mirror way; at height 1.8, A sits at +1.2 and B
        // at 0.
        double height = 1.2 + Math.sin(phase * 0.15) * 0.6;
        // Each loop draws two particles, so count 5 gives 2 pairs (4 particles) and count 1 still
        // gives 1 pair.
        int strandCount = Math.max(1, count / 2);
        for (int i = 0; i < strandCount; i++) {
            double angleOffset = (2.0 * Math.PI * i) / strandCount;
            // Together with baseAngle this rotates the strands by 0.5 rad per run.
            double t = phase * 0.2 + angleOffset;
            double x1 = center.getX() + radius * Math.cos(t + baseAngle);
            double z1 = center.getZ() + radius * Math.sin(t + baseAngle);
            Location strandA = new Location(center.getWorld(), x1, center.getY() - 0.6 + height, z1);
            center.getWorld().spawnParticle(crate.getParticleEffect(), strandA, 1, 0, 0, 0, 0);

            // Adding π places strand B opposite strand A on the circle.
            double x2 = center.getX() + radius * Math.cos(t + baseAngle + Math.PI);
            double z2 = center.getZ() + radius * Math.sin(t + baseAngle + Math.PI);
            Location strandB = new Location(center.getWorld(), x2, center.getY() - 0.6 + (1.8 - height), z2);
            center.getWorld().spawnParticle(crate.getParticleEffect(), strandB, 1, 0, 0, 0, 0);
        }
    }

    private void tickSphere(Crate crate, Location center, int count, int phase) {
        double radius = 0.9;
        double rotation = phase * 0.22;
        double wobble = phase * 0.11;
        for (int i = 0; i < count; i++) {
            double t = (double) i / count;
            // acos(1 − 2t) spreads the points from the top pole downward with even area per point;
            // the azimuth step of 0.618… times a full turn is the golden-ratio spiral that keeps
            // neighbours apart.
            double inclination = Math.acos(1.0 - 2.0 * t);
            double azimuth = 2.0 * Math.PI * i * 0.618033988749895 + rotation;
            // The wobble tilts every inclination by up to ±0.3 rad as the phase grows.
            double x = center.getX() + radius * Math.sin(inclination + Math.sin(wobble) * 0.3) * Math.cos(azimuth);
            // Vertical extent is scaled by 0.6 and lifted 0.9, giving a flattened ball above the
            // crate.
            double y = center.getY() + 0.9 + radius * Math.cos(inclination + Math.sin(wobble) * 0.3) * 0.6;
            double z = center.getZ() + radius * Math.sin(inclination + Math.sin(wobble) * 0.3) * Math.sin(azimuth);
            Location point = new Location(center.getWorld(), x, y, z);
            center.getWorld().spawnParticle(crate.getParticleEffect(), point, 1, 0, 0, 0, 0);
        }
    }

    private void tickWave(Crate crate, Location center, int count, int phase) {
        double radius = 1.1;
        double travel = phase * 0.2;
        for (int i = 0; i < count; i++) {
            double angle = (2.0 * Math.PI * i) / count;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            // Points stay fixed on the circle while their height follows three sine crests (angle
            // × 3) that travel 0.2 rad per run; y ranges from center−0.2 to center+0.8.
            double y = center.getY() + 0.3 + Math.sin((angle * 3.0) + travel) * 0.5;
            Location point = new Location(center.getWorld(), x, y, z);
            center.getWorld().spawnParticle(crate.getParticleEffect(), point, 1, 0, 0, 0, 0);
        }
    }
}
