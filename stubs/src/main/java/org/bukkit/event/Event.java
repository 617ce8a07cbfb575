// Stand-in for the Bukkit/Paper API (not the real product): something that happened, handed to listeners.
package org.bukkit.event;

/**
 * Every event is cancellable here; in Bukkit only Cancellable events are.
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
