// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.potion;

public enum PotionType {
    FIRE_RESISTANCE, STRENGTH, SWIFTNESS, INVISIBILITY, TURTLE_MASTER, HEALING
}
