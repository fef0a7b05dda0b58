// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.event;

public abstract class Event {
    /**
     * In Bukkit only Cancellable events have this, but here every event does.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
