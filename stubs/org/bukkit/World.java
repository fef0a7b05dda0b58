// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit;

public interface World {
    String getName();
}
