// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
