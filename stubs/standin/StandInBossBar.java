// Stand-in for a boss bar of the Paper server, which no registry here serves: it prints, for
// each of its players, when it is shown, changed or removed.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final List<Player> players = new ArrayList<>();
    private final BarColor color;
    private final BarStyle style;
    private final Consumer<String> out;
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    StandInBossBar(String title, BarColor color, BarStyle style, Consumer<String> out) {
        this.title = title;
        this.color = color;
        this.style = style;
        this.out = out;
    }

    private void show(Player player, String what) {
        if (visible) out.accept(player.getName() + " boss bar " + what);
    }

    private String shown() {
        return String.format(Locale.ROOT, "shown: %s [%s %s %.2f]", title, color, style, progress);
    }

    public void setTitle(String title) {
        this.title = title;
        for (Player player : players) show(player, "title: " + title);
    }

    public void setProgress(double progress) {
        if (!(progress >= 0.0 && progress <= 1.0)) throw new IllegalArgumentException("progress must be between 0 and 1, not " + progress);
        this.progress = progress;
        for (Player player : players) show(player, String.format(Locale.ROOT, "progress: %.2f", progress));
    }

    public void addPlayer(Player player) {
        // A player added twice is kept twice here and printed for twice, while the server's boss
        // bar keeps its players in a set and ignores the repeat.
        players.add(player);
        show(player, shown());
    }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        for (Player player : players) out.accept(player.getName() + " boss bar " + (visible ? shown() : "hidden"));
    }

    public void removeAll() {
        for (Player player : players) show(player, "removed");
        players.clear();
    }
}
