// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public EntityDamageEvent(Entity damagee) {
        super(damagee);
    }
}
