// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);

    /** @throws IllegalArgumentException when progress is outside 0..1 */
    void setProgress(double progress);

    void addPlayer(Player player);

    void setVisible(boolean visible);

    void removeAll();
}
