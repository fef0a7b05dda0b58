// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent {
    private final ItemStack item;
    private Event.Result useItemInHand = Event.Result.DEFAULT;

    /** As on a server, a click on the air arrives cancelled (no block is used); the item's use is not denied. */
    public PlayerInteractEvent(Player who, ItemStack item, boolean air) {
        super(who);
        this.item = item;
        super.setCancelled(air);
    }

    public ItemStack getItem() {
        return item;
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    @Override
    public void setCancelled(boolean cancel) {
        super.setCancelled(cancel);
        // Uncancelling sets ALLOW here, while Bukkit sets DEFAULT or keeps the result.
        useItemInHand = cancel ? Event.Result.DENY : Event.Result.ALLOW;
    }
}
