// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit;

public enum Sound {
    ENTITY_ENDER_DRAGON_GROWL, BLOCK_NOTE_BLOCK_BASS
}
