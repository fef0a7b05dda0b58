// Stand-in for the Paper server that loads the plugin, which no registry here serves. It loads
// the plugin from plugin.yml, runs the scheduler at 20 ticks a second on the thread that reads
// the console, and turns each console line into what happens on a server (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final File folder;
    private final Consumer<String> out;
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { out.accept("CONSOLE chat: " + message); }
        public boolean isOp() { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private Map<?, ?> commands = Map.of();
    private JavaPlugin plugin;
    private long tick;
    private long nextTick = System.nanoTime();

    /** A server whose plugins/ folder lies in folder, printing each line it shows to out. */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), stdout::println);
        server.enable();
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the plugin that plugin.yml names, as a server does, and enables it. */
    public JavaPlugin enable() throws Exception {
        Map<?, ?> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map) commands = (Map<?, ?>) description.get("commands");
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { out.accept("[" + name + "] " + record.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Bukkit.setServer(this);
        plugin.init(this, new File(folder, "plugins/" + name), logger);
        // onLoad is never called in this stub, whereas Bukkit calls it on a plugin before enabling
        // it.
        plugin.onEnable();
        return plugin;
    }

    /** The server's main thread: console lines and 20 ticks a second, until stop or the end of input. */
    public void run(BufferedReader in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                out.accept("Console closed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        nextTick = System.nanoTime();
        for (boolean running = true; running; ) {
            String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            try {
                catchUp();
                if (line != null) running = console(line);
            } catch (RuntimeException e) {
                out.accept("Error: " + e);
            }
        }
    }

    private void catchUp() {
        for (; System.nanoTime() >= nextTick; nextTick += TICK_NANOS) ticks(1);
    }

    /** Carries out one console line (see README.md); false once the server has stopped. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> players.put(words[1], new StandInPlayer(words[1], words.length > 2 ? words[2] : "world", out));
                case "op" -> player(words[1]).op = true;
                case "hit" -> {
                    Entity damager = players.containsKey(words[2]) ? players.get(words[2]) : new Entity() { };
                    fire(new EntityDamageByEntityEvent(damager, player(words[1])));
                }
                case "shoot" -> {
                    Player shooter = players.get(words[2]);
                    fire(new EntityDamageByEntityEvent((Projectile) () -> shooter, player(words[1])));
                }
                case "use", "use-on-block" -> {
                    ItemStack item = new ItemStack(Material.valueOf(words[2]));
                    if (words.length > 3) {
                        PotionType type = PotionType.valueOf(words[3]);
                        item.setItemMeta((PotionMeta) () -> type);
                    }
                    Player player = player(words[1]);
                    PlayerInteractEvent event = new PlayerInteractEvent(player, item, words[0].equals("use"));
                    fire(event);
                    // A rocket used on a block is launched unless its use was denied; one used on the air is not.
                    if (event.isCancelled() || item.getType() != Material.FIREWORK_ROCKET) return true;
                    fire(new EntitySpawnEvent((Firework) () -> player));
                }
                case "place" -> {
                    Material type = Material.valueOf(words[2]);
                    fire(new BlockPlaceEvent(() -> type, player(words[1])));
                }
                case "teleport" -> fire(new PlayerTeleportEvent(player(words[1]), PlayerTeleportEvent.TeleportCause.valueOf(words[2])));
                case "firework" -> {
                    Player shooter = player(words[1]);
                    fire(new EntitySpawnEvent((Firework) () -> shooter));
                }
                case "die" -> fire(new PlayerDeathEvent(player(words[1])));
                case "quit" -> {
                    StandInPlayer player = player(words[1]);
                    fire(new PlayerQuitEvent(player));
                    players.remove(words[1]);
                    player.online = false;
                }
                case "wait" -> {
                    long end = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                    while (System.nanoTime() < end) {
                        LockSupport.parkNanos(TICK_NANOS);
                        catchUp();
                    }
                }
                case "stop" -> {
                    // Only onDisable runs here; when Bukkit disables a plugin it also cancels that
                    // plugin's scheduled tasks and unregisters its listeners.
                    plugin.onDisable();
                    return false;
                }
                default -> {
                    if (words[0].startsWith("/")) command(console, words);
                    else if (words.length > 1 && words[1].startsWith("/")) command(player(words[0]), Arrays.copyOfRange(words, 1, words.length));
                    else out.accept("Unknown console command: " + words[0]);
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            out.accept("Cannot do '" + line + "': " + e.getMessage());
        }
        return true;
    }

    private void command(CommandSender sender, String[] words) {
        String label = words[0].substring(1);
        if (!commands.containsKey(label)) {
            out.accept("Unknown command: " + words[0]);
            return;
        }
        // The boolean from onCommand is dropped here, whereas Bukkit shows the command's usage
        // from plugin.yml when it returns false; aliases listed in plugin.yml are not matched
        // either, since only the command's own key is looked up.
        plugin.onCommand(sender, new Command(label) { }, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** The online player of that name. */
    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    /** Hands the event to each handler that takes its type, then prints whether it (for a right-click, the item's use) was cancelled. */
    public void fire(Event event) {
        // Handlers run in the order they were registered here, not sorted by EventPriority as
        // Bukkit's callEvent does. An exception from a handler comes back wrapped and stops the
        // remaining handlers, where Bukkit logs it and goes on to the next.
        for (Registered handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.ignoreCancelled && event.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + handler.method, e);
            }
        }
        boolean cancelled = event instanceof PlayerInteractEvent interact
                ? interact.useItemInHand() == Event.Result.DENY : event.isCancelled();
        out.accept(event.getClass().getSimpleName() + (cancelled ? " cancelled" : " not cancelled"));
    }

    /** Runs the server on for count ticks at once. */
    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.due > tick) continue;
                task.due += task.period;
                task.runnable.run();
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are seen in this stub, while Bukkit also registers @EventHandler
        // methods that the listener class declares non-public.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) handlers.add(new Registered(listener, method, annotation.ignoreCancelled()));
        }
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, period);
        task.due = tick + delay;
        tasks.add(task);
        return task;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are ignored here, whereas Bukkit's new bar starts with them set.
        return new StandInBossBar(title, color, style, out);
    }

    private record Registered(Listener listener, Method method, boolean ignoreCancelled) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;

        Task(Runnable runnable, long period) {
            this.runnable = runnable;
            this.period = period;
        }
    }
}
