// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit;

public enum Material {
    FIREWORK_ROCKET, ENDER_CHEST, POTION, SPLASH_POTION, LINGERING_POTION,
    RESPAWN_ANCHOR, TNT, COBWEB, SHULKER_BOX, RED_BED, BEDROCK
}
