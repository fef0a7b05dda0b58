// Stand-in for a player on the Paper server, which no registry here serves: it prints, a line
// each, what the player sees or undergoes.
package standin;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
    private final UUID id = UUID.randomUUID();
    private final String name;
    private final World world;
    private final Consumer<String> out;
    boolean op;
    boolean online = true;

    StandInPlayer(String name, String worldName, Consumer<String> out) {
        this.name = name;
        this.world = () -> worldName;
        this.out = out;
    }

    public UUID getUniqueId() { return id; }

    public String getName() { return name; }

    public World getWorld() { return world; }

    /**
     * A new empty Location on each call in this stub, where Paper gives the player's current
     * position.
     */
    public Location getLocation() { return new Location(); }

    public boolean isOnline() { return online; }

    public boolean isOp() { return op; }

    public void sendMessage(String message) { out.accept(name + " chat: " + message); }

    public void sendActionBar(String message) { out.accept(name + " action bar: " + message); }

    public void playSound(Location location, Sound sound, float volume, float pitch) { out.accept(name + " sound: " + sound); }

    /**
     * Only prints here; on Paper this changes the player's health.
     */
    public void setHealth(double health) { out.accept(name + " health: " + health); }
}
