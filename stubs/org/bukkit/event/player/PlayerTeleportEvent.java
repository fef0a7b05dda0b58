// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, TeleportCause cause) {
        super(player);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    public enum TeleportCause {
        ENDER_PEARL, CHORUS_FRUIT, NETHER_PORTAL, END_PORTAL, PLUGIN, COMMAND
    }
}
