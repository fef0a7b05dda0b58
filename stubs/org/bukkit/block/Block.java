// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
