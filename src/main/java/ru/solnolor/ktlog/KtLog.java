/*
 * Enforces combat tagging for a Bukkit server: a player who deals or takes damage from another
 * player, directly or by a projectile they shot, is tagged for a configured number of seconds.
 * While tagged, quitting can kill the player, portal travel can be blocked, and chosen items and
 * blocks get per-player cooldowns. Settings are read into fields by loadConfig, which runs at
 * enable and on /ktlog reload. Event handlers feed enterCombat, which fills the shared
 * combatPlayers map. A once-a-second CombatTicker counts each entry down, refreshes its boss bar
 * and action bar, and drops it when it expires or the player goes offline.
 */
package ru.solnolor.ktlog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;

public class KtLog extends JavaPlugin implements Listener {

    /**
     * Set in onEnable and never cleared, so getInstance returns null only before the plugin has
     * been enabled.
     */
    private static KtLog instance;
    private FileConfiguration config;

    /**
     * One entry per tagged player, keyed by UUID. Entries are added only by enterCombat and
     * removed by removeCombat or by the ticker's iterator, so an entry whose time has reached zero
     * can stay here until the next tick.
     */
    private final Map<UUID, CombatData> combatPlayers = new HashMap<>();
    /**
     * Holds world names lower-cased by loadConfig, so isDisabledWorld matches them regardless of
     * case.
     */
    private final Set<String> disabledWorlds = new HashSet<>();

    // ===== КОНФИГ =====
    private int combatDuration;
    private boolean debug;
    private String msgEnter, msgActionBar, msgNoLogout;
    private String msgCdFirework, msgCdChorus, msgCdEnderpearl;
    private String msgCdEnderCrystal, msgCdRespawnAnchor, msgCdBed;
    private String msgCdTnt, msgCdTntMinecart, msgCdMinecart, msgCdCobweb;
    private String msgCdShulkerBox, msgCdEnderChest;
    private String msgCdPotionFireResist, msgCdPotionStrength, msgCdPotionSpeed, msgCdPotionInvisibility, msgCdPotionTurtleMaster;
    private String msgReload, msgNoPermission, msgNoConsole;

    private boolean restrictLogoutKill;
    private boolean restrictLogoutDrop;
    private boolean restrictPortal;

    /**
     * Cooldowns in seconds. A value of 0, which is the default, switches that cooldown off,
     * because every caller tests for a value above zero before calling checkCooldown.
     */
    private int cdFirework, cdChorus, cdEnderpearl;
    private int cdEnderCrystal, cdRespawnAnchor, cdBed;
    private int cdTnt, cdTntMinecart, cdMinecart, cdCobweb;
    private int cdShulkerBox, cdEnderChest;
    private int cdPotionFireResist, cdPotionStrength, cdPotionSpeed, cdPotionInvisibility, cdPotionTurtleMaster;

    // Splash и Lingering зелья
    private int cdSplashFireResist, cdSplashStrength, cdSplashSpeed, cdSplashInvisibility, cdSplashTurtleMaster;
    private int cdLingeringFireResist, cdLingeringStrength, cdLingeringSpeed, cdLingeringInvisibility, cdLingeringTurtleMaster;

    private boolean bossBarEnabled;
    private BarColor bossBarColor;
    private BarStyle bossBarStyle;
    private String bossBarTitle;
    private boolean actionBarEnabled;
    /**
     * Read from the config but not used by the ticker, which always runs once per second.
     */
    private int actionBarInterval;

    private String soundEnter, soundCooldown;

    public static KtLog getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // The instance is stored and the config loaded before listeners and the ticker are
        // registered, so no handler can run while the settings fields are still unset.
        instance = this;
        saveDefaultConfig();
        loadConfig();

        getServer().getPluginManager().registerEvents(this, this);
        // Both the delay and the period are 20 ticks, one second at normal server speed, so each
        // tick of CombatData takes one second off the tag.
        new CombatTicker().runTaskTimer(this, 20L, 20L);

        getLogger().info("ktlog включен! Версия 1.0.0");
    }

    @Override
    public void onDisable() {
        // Boss bars are server-side objects that are shown to players. They are detached here so
        // no bar stays on screen after the plugin is disabled or reloaded.
        for (CombatData data : combatPlayers.values()) {
            if (data.bossBar != null) data.bossBar.removeAll();
        }
        combatPlayers.clear();
        getLogger().info("ktlog выключен!");
    }

    public void loadConfig() {
        // reloadConfig reads the file from disk again, so edits made since startup are picked up;
        // without it, getConfig would return the copy already cached in memory.
        reloadConfig();
        config = getConfig();

        combatDuration = config.getInt("combat-duration", 30);
        debug = config.getBoolean("debug", false);

        msgEnter = color(config.getString("messages.enter-combat", "&cБОЙ! &7%time% сек."));
        msgActionBar = color(config.getString("messages.combat-action-bar", "&cБой: %time% сек."));
        msgNoLogout = color(config.getString("messages.no-logout", "&cНельзя выйти в бою!"));

        msgCdFirework = color(config.getString("messages.cooldown-firework", "&cКД на фейерверк: %time% сек."));
        msgCdChorus = color(config.getString("messages.cooldown-chorus", "&cКД на хорус: %time% сек."));
        msgCdEnderpearl = color(config.getString("messages.cooldown-enderpearl", "&cКД на эндер-жемчуг: %time% сек."));
        msgCdEnderCrystal = color(config.getString("messages.cooldown-ender-crystal", "&cКД на кристалл энда: %time% сек."));
        msgCdRespawnAnchor = color(config.getString("messages.cooldown-respawn-anchor", "&cКД на якорь возрождения: %time% сек."));
        msgCdBed = color(config.getString("messages.cooldown-bed", "&cКД на кровать: %time% сек."));
        msgCdTnt = color(config.getString("messages.cooldown-tnt", "&cКД на динамит: %time% сек."));
        msgCdTntMinecart = color(config.getString("messages.cooldown-tnt-minecart", "&cКД на вагонетку с динамитом: %time% сек."));
        msgCdMinecart = color(config.getString("messages.cooldown-minecart", "&cКД на вагонетку: %time% сек."));
        msgCdCobweb = color(config.getString("messages.cooldown-cobweb", "&cКД на паутину: %time% сек."));
        msgCdShulkerBox = color(config.getString("messages.cooldown-shulker-box", "&cКД на шалкер: %time% сек."));
        msgCdEnderChest = color(config.getString("messages.cooldown-ender-chest", "&cКД на эндер-сундук: %time% сек."));

        msgCdPotionFireResist = color(config.getString("messages.cooldown-potion-fire-resistance", "&cКД на зелье огнестойкости: %time% сек."));
        msgCdPotionStrength = color(config.getString("messages.cooldown-potion-strength", "&cКД на зелье силы: %time% сек."));
        msgCdPotionSpeed = color(config.getString("messages.cooldown-potion-speed", "&cКД на зелье скорости: %time% сек."));
        msgCdPotionInvisibility = color(config.getString("messages.cooldown-potion-invisibility", "&cКД на зелье невидимости: %time% сек."));
        msgCdPotionTurtleMaster = color(config.getString("messages.cooldown-potion-turtle-master", "&cКД на зелье черепашьей мощи: %time% сек."));

        msgReload = color(config.getString("messages.reload", "&aКонфиг перезагружен!"));
        msgNoPermission = color(config.getString("messages.no-permission", "&cНужен OP для использования этой команды."));
        msgNoConsole = color(config.getString("messages.no-console", "&cКоманда только для игроков."));

        restrictLogoutKill = config.getBoolean("restrictions.logout-kill", true);
        restrictLogoutDrop = config.getBoolean("restrictions.logout-drop-inventory", true);
        restrictPortal = config.getBoolean("restrictions.block-portal", true);

        cdFirework = config.getInt("cooldowns.firework", 0);
        cdChorus = config.getInt("cooldowns.chorus-fruit", 0);
        cdEnderpearl = config.getInt("cooldowns.ender-pearl", 0);
        cdEnderCrystal = config.getInt("cooldowns.ender-crystal", 0);
        cdRespawnAnchor = config.getInt("cooldowns.respawn-anchor", 0);
        cdBed = config.getInt("cooldowns.bed", 0);
        cdTnt = config.getInt("cooldowns.tnt", 0);
        cdTntMinecart = config.getInt("cooldowns.tnt-minecart", 0);
        cdMinecart = config.getInt("cooldowns.minecart", 0);
        cdCobweb = config.getInt("cooldowns.cobweb", 0);
        cdShulkerBox = config.getInt("cooldowns.shulker-box", 0);
        cdEnderChest = config.getInt("cooldowns.ender-chest", 0);

        cdPotionFireResist = config.getInt("cooldowns.potion-fire-resistance", 0);
        cdPotionStrength = config.getInt("cooldowns.potion-strength", 0);
        cdPotionSpeed = config.getInt("cooldowns.potion-speed", 0);
        cdPotionInvisibility = config.getInt("cooldowns.potion-invisibility", 0);
        cdPotionTurtleMaster = config.getInt("cooldowns.potion-turtle-master", 0);

        cdSplashFireResist = config.getInt("cooldowns.splash-fire-resistance", 0);
        cdSplashStrength = config.getInt("cooldowns.splash-strength", 0);
        cdSplashSpeed = config.getInt("cooldowns.splash-speed", 0);
        cdSplashInvisibility = config.getInt("cooldowns.splash-invisibility", 0);
        cdSplashTurtleMaster = config.getInt("cooldowns.splash-turtle-master", 0);

        cdLingeringFireResist = config.getInt("cooldowns.lingering-fire-resistance", 0);
        cdLingeringStrength = config.getInt("cooldowns.lingering-strength", 0);
        cdLingeringSpeed = config.getInt("cooldowns.lingering-speed", 0);
        cdLingeringInvisibility = config.getInt("cooldowns.lingering-invisibility", 0);
        cdLingeringTurtleMaster = config.getInt("cooldowns.lingering-turtle-master", 0);

        bossBarEnabled = config.getBoolean("boss-bar.enabled", true);
        // valueOf throws on a name that is not a constant of the enum, for example a misspelled
        // colour, and the catch then falls back to RED. The style on the next lines falls back to
        // SOLID the same way.
        try { bossBarColor = BarColor.valueOf(config.getString("boss-bar.color", "RED")); }
        catch (Exception e) { bossBarColor = BarColor.RED; }
        try { bossBarStyle = BarStyle.valueOf(config.getString("boss-bar.style", "SOLID")); }
        catch (Exception e) { bossBarStyle = BarStyle.SOLID; }
        bossBarTitle = color(config.getString("boss-bar.title", "&cРЕЖИМ БОЯ &7| &f%time% сек."));

        actionBarEnabled = config.getBoolean("action-bar.enabled", true);
        actionBarInterval = config.getInt("action-bar.update-interval", 1);

        // Sound names are kept as strings and only resolved in playSound, so an invalid name just
        // silences that sound instead of breaking the load.
        soundEnter = config.getString("sounds.enter-combat", "ENTITY_ENDER_DRAGON_GROWL");
        soundCooldown = config.getString("sounds.cooldown-deny", "BLOCK_NOTE_BLOCK_BASS");

        // The set is cleared first so that a world removed from the list is enabled again after a
        // reload. For example, "World_Nether" is stored as "world_nether".
        disabledWorlds.clear();
        List<String> worlds = config.getStringList("disabled-worlds");
        for (String w : worlds) disabledWorlds.add(w.toLowerCase());

        debug("Конфиг загружен. Длительность боя: " + combatDuration + " сек.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only op senders get past the next check; a non-op gets the configured no-permission
        // message and true, so the server shows no usage text.
        if (!command.getName().equalsIgnoreCase("ktlog")) return false;

        if (!sender.isOp()) {
            sender.sendMessage(msgNoPermission);
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(color("&cИспользование: /ktlog [reload|status]"));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            loadConfig();
            sender.sendMessage(msgReload);
            return true;
        }

        // Status is only offered to players, because the combat map is keyed by player UUID. It
        // reports the tag as active only while the remaining time is above zero.
        if (args[0].equalsIgnoreCase("status")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(msgNoConsole);
                return true;
            }
            Player p = (Player) sender;
            CombatData data = combatPlayers.get(p.getUniqueId());
            if (data != null && data.isActive()) {
                p.sendMessage(color("&cВы в режиме боя! Осталось: &l" + data.getRemainingTime() + " &cсек."));
            } else {
                p.sendMessage(color("&aВы не в режиме боя."));
            }
            return true;
        }

        sender.sendMessage(color("&cНеизвестная команда."));
        return true;
    }

    /**
     * Every hit restarts the countdown at the full configured length, so a tag lasts
     * combatDuration seconds after the last hit. Worlds on the disabled list never create an
     * entry.
     */
    public void enterCombat(Player player) {
        if (isDisabledWorld(player.getWorld())) return;

        CombatData data = combatPlayers.computeIfAbsent(player.getUniqueId(), k -> new CombatData(player));
        // The timer is reset before the boss bar is created, so a new bar's title and progress
        // start at the full time.
        data.resetTimer(combatDuration);

        // wasInCombat lives on the entry, and expired entries are dropped from the map, so a
        // player tagged again later gets a fresh entry and sees the entry message, sound and boss
        // bar again. Hits during an ongoing tag only refresh the timer.
        if (!data.wasInCombat) {
            data.wasInCombat = true;
            player.sendMessage(msgEnter.replace("%time%", String.valueOf(combatDuration)));
            playSound(player, soundEnter);
            if (bossBarEnabled) data.createBossBar();
        }

        debug(player.getName() + " вошел в бой. Осталось: " + data.getRemainingTime());
    }

    /**
     * Removing the entry and calling cleanup hides the boss bar and clears all cooldowns. After
     * this, checkCooldown allows everything until the player is tagged again.
     */
    public void removeCombat(Player player) {
        CombatData data = combatPlayers.remove(player.getUniqueId());
        if (data != null) data.cleanup();
    }

    /**
     * An entry with zero remaining time counts as out of combat even before the ticker has removed
     * it.
     */
    public boolean isInCombat(Player player) {
        CombatData data = combatPlayers.get(player.getUniqueId());
        return data != null && data.isActive();
    }

    public boolean isDisabledWorld(World world) {
        return disabledWorlds.contains(world.getName().toLowerCase());
    }

    // ==================== СОБЫТИЯ ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Only player victims tag anyone. The world check uses the victim's world, and enterCombat
        // repeats the check for each player's own world.
        if (!(event.getEntity() instanceof Player)) return;

        Player victim = (Player) event.getEntity();
        if (isDisabledWorld(victim.getWorld())) return;

        // Damage from a non-entity source, such as fall or fire, is not an
        // EntityDamageByEntityEvent and never tags anyone.
        if (!(event instanceof EntityDamageByEntityEvent)) return;

        EntityDamageByEntityEvent edbe = (EntityDamageByEntityEvent) event;
        Entity damager = edbe.getDamager();

        Player attacker = null;
        if (damager instanceof Player) {
            attacker = (Player) damager;
        } else if (damager instanceof Projectile) {
            // A projectile counts only when its shooter is a player, so arrows from dispensers or
            // mobs do not tag the victim.
            ProjectileSource shooter = ((Projectile) damager).getShooter();
            if (shooter instanceof Player) attacker = (Player) shooter;
        }

        if (attacker == null) return;

        // Both players are tagged. When a player hurts themselves with their own projectile, the
        // same entry is simply reset twice.
        enterCombat(victim);
        enterCombat(attacker);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (!isInCombat(player)) return;

        // With logout-kill on, the player's health is set to zero before they leave, so the death
        // runs while they are still online. The entry is then removed here so it does not linger
        // for the ticker.
        if (restrictLogoutKill) {
            player.setHealth(0);
        }
        removeCombat(player);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (!isInCombat(player)) return;

        PlayerTeleportEvent.TeleportCause cause = event.getCause();

        // Teleports caused by plugins are always allowed, so teleports issued by other plugins are
        // not blocked here.
        if (cause == PlayerTeleportEvent.TeleportCause.PLUGIN) return;

        boolean blocked = false;

        String causeName = cause.name();
        // The cause is compared by name, not by enum constant, so either spelling of the chorus
        // cause is matched and no constant named that way has to exist.
        if (causeName.equals("CHORUS_FRUIT") || causeName.equals("CHORUS")) {
            if (cdChorus > 0 && !checkCooldown(player, "chorus", cdChorus, msgCdChorus)) {
                event.setCancelled(true);
            }
            return;
        }

        if (cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            if (cdEnderpearl > 0 && !checkCooldown(player, "enderpearl", cdEnderpearl, msgCdEnderpearl)) {
                event.setCancelled(true);
            }
            return;
        }

        // Portal travel is the only cause that sets blocked. Every other cause, such as commands
        // or spectating, passes through unchanged.
        if (cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL ||
                cause == PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            if (restrictPortal) blocked = true;
        }

        if (blocked) {
            event.setCancelled(true);
            player.sendMessage(msgNoLogout);
        }
    }

    // A right-click on the air arrives cancelled, so cancelled events are taken and only a denied
    // use of the item is skipped.
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.useItemInHand() == Event.Result.DENY) return;
        Player player = event.getPlayer();
        if (!isInCombat(player)) return;

        ItemStack item = event.getItem();
        if (item == null) return;

        // The material name is matched by substring, so the order of the checks below decides
        // which rule a material falls under.
        String type = item.getType().toString();

        // Matching is done by substring of the material name, so every material whose name
        // contains the word is covered. An interaction with a firework item is only checked here:
        // the rocket it launches starts the "firework" cooldown in onEntitySpawn.
        if (type.contains("FIREWORK")) {
            if (cdFirework > 0 && !checkCooldown(player, "firework", cdFirework, msgCdFirework)) {
                event.setCancelled(true);
            } else {
                // isInCombat just found an entry for this player, so get cannot return null here.
                combatPlayers.get(player.getUniqueId()).cooldowns.remove("firework");
            }
            return;
        }

        // === ЭНДЕР СУНДУКИ ===
        if (type.contains("ENDER_CHEST")) {
            if (cdEnderChest > 0 && !checkCooldown(player, "ender-chest", cdEnderChest, msgCdEnderChest)) {
                event.setCancelled(true);
            }
            return;
        }

        // === ПРОВЕРКА ЗЕЛИЙ ===
        if (type.contains("POTION") || type.contains("SPLASH_POTION") || type.contains("LINGERING_POTION")) {
            checkPotionCooldown(player, item, event);
        }
    }

    /**
     * Picks a cooldown key, length and message from the item kind (splash, lingering or drinkable)
     * and the potion's base type, then defers to checkCooldown. Each kind has its own keys, so
     * drinking a strength potion does not start the splash strength cooldown. Splash and lingering
     * variants reuse the drinkable potion's message text.
     */
    private void checkPotionCooldown(Player player, ItemStack item, PlayerInteractEvent event) {
        if (!item.hasItemMeta()) return;

        // The cast relies on every item that reaches this method being a potion item. Items whose
        // name contains POTION but that carry no meta are dropped by the check above.
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        if (meta == null) return;

        PotionType potionType = meta.getBasePotionType();
        if (potionType == null) return;

        // Matching by substring groups variants whose type names contain the same word, such as
        // long or strong versions, under one key. Base types not listed, such as healing, return
        // without any check.
        String typeName = potionType.toString();
        String cdKey;
        int cd;
        String message;

        Material material = item.getType();

        if (material == Material.SPLASH_POTION) {
            if (typeName.contains("FIRE_RESISTANCE")) {
                cdKey = "splash-fire-resistance"; cd = cdSplashFireResist; message = msgCdPotionFireResist;
            } else if (typeName.contains("STRENGTH")) {
                cdKey = "splash-strength"; cd = cdSplashStrength; message = msgCdPotionStrength;
            } else if (typeName.contains("SPEED") || typeName.contains("SWIFTNESS")) {
                cdKey = "splash-speed"; cd = cdSplashSpeed; message = msgCdPotionSpeed;
            } else if (typeName.contains("INVISIBILITY")) {
                cdKey = "splash-invisibility"; cd = cdSplashInvisibility; message = msgCdPotionInvisibility;
            } else if (typeName.contains("TURTLE_MASTER")) {
                cdKey = "splash-turtle-master"; cd = cdSplashTurtleMaster; message = msgCdPotionTurtleMaster;
            } else return;
        } else if (material == Material.LINGERING_POTION) {
            if (typeName.contains("FIRE_RESISTANCE")) {
                cdKey = "lingering-fire-resistance"; cd = cdLingeringFireResist; message = msgCdPotionFireResist;
            } else if (typeName.contains("STRENGTH")) {
                cdKey = "lingering-strength"; cd = cdLingeringStrength; message = msgCdPotionStrength;
            } else if (typeName.contains("SPEED") || typeName.contains("SWIFTNESS")) {
                cdKey = "lingering-speed"; cd = cdLingeringSpeed; message = msgCdPotionSpeed;
            } else if (typeName.contains("INVISIBILITY")) {
                cdKey = "lingering-invisibility"; cd = cdLingeringInvisibility; message = msgCdPotionInvisibility;
            } else if (typeName.contains("TURTLE_MASTER")) {
                cdKey = "lingering-turtle-master"; cd = cdLingeringTurtleMaster; message = msgCdPotionTurtleMaster;
            } else return;
        } else {
            if (typeName.contains("FIRE_RESISTANCE")) {
                cdKey = "potion-fire-resistance"; cd = cdPotionFireResist; message = msgCdPotionFireResist;
            } else if (typeName.contains("STRENGTH")) {
                cdKey = "potion-strength"; cd = cdPotionStrength; message = msgCdPotionStrength;
            } else if (typeName.contains("SPEED") || typeName.contains("SWIFTNESS")) {
                cdKey = "potion-speed"; cd = cdPotionSpeed; message = msgCdPotionSpeed;
            } else if (typeName.contains("INVISIBILITY")) {
                cdKey = "potion-invisibility"; cd = cdPotionInvisibility; message = msgCdPotionInvisibility;
            } else if (typeName.contains("TURTLE_MASTER")) {
                cdKey = "potion-turtle-master"; cd = cdPotionTurtleMaster; message = msgCdPotionTurtleMaster;
            } else return;
        }

        // Cooldowns of 0 are skipped without recording a timestamp.
        if (cd > 0 && !checkCooldown(player, cdKey, cd, message)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (!isInCombat(player)) return;

        // Only the placed block's type is checked, and the first matching rule wins. A name is
        // therefore checked against RESPAWN_ANCHOR, TNT, WEB, SHULKER_BOX and BED in that order.
        String type = event.getBlock().getType().toString();

        if (type.contains("RESPAWN_ANCHOR")) {
            if (cdRespawnAnchor > 0 && !checkCooldown(player, "respawn-anchor", cdRespawnAnchor, msgCdRespawnAnchor)) {
                event.setCancelled(true);
            }
            return;
        }

        if (type.contains("TNT")) {
            if (cdTnt > 0 && !checkCooldown(player, "tnt", cdTnt, msgCdTnt)) {
                event.setCancelled(true);
            }
            return;
        }

        // Any name containing COBWEB also contains WEB, so the second test alone decides this
        // branch.
        if (type.contains("COBWEB") || type.contains("WEB")) {
            if (cdCobweb > 0 && !checkCooldown(player, "cobweb", cdCobweb, msgCdCobweb)) {
                event.setCancelled(true);
            }
            return;
        }

        if (type.contains("SHULKER_BOX")) {
            if (cdShulkerBox > 0 && !checkCooldown(player, "shulker-box", cdShulkerBox, msgCdShulkerBox)) {
                event.setCancelled(true);
            }
            return;
        }

        // The ROCK exclusion keeps BEDROCK, whose name contains BED, from starting the bed
        // cooldown.
        if (type.contains("BED") && !type.contains("ROCK")) {
            if (cdBed > 0 && !checkCooldown(player, "bed", cdBed, msgCdBed)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        // Only fireworks whose shooter is a tagged player are checked. A denied spawn is
        // cancelled, so no rocket appears, and an allowed spawn records the time the firework
        // cooldown counts from.
        if (!(event.getEntity() instanceof Firework)) return;

        Firework fw = (Firework) event.getEntity();
        if (!(fw.getShooter() instanceof Player)) return;

        Player player = (Player) fw.getShooter();
        if (!isInCombat(player)) return;

        if (cdFirework > 0 && !checkCooldown(player, "firework", cdFirework, msgCdFirework)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Dropping the entry on death ends the tag and clears its cooldowns at once, instead of
        // waiting for the timer to run out.
        if (isInCombat(player)) {
            removeCombat(player);
        }
    }

    // ==================== КУЛДАУНЫ ====================

    private boolean checkCooldown(Player player, String type, int cooldownSeconds, String message) {
        CombatData data = combatPlayers.get(player.getUniqueId());
        if (data == null) return true;

        long now = System.currentTimeMillis();
        Long lastUse = data.cooldowns.get(type);

        if (lastUse != null) {
            // Whole seconds are floored by integer division. With a 10-second cooldown and a last
            // use 3.7 s ago, elapsed is 3 and the message shows 7.
            long elapsed = (now - lastUse) / 1000;
            if (elapsed < cooldownSeconds) {
                long remaining = cooldownSeconds - elapsed;
                player.sendMessage(message.replace("%time%", String.valueOf(remaining)));
                playSound(player, soundCooldown);
                return false;
            }
        }

        // The timestamp is written only on an allowed use, so denied attempts do not extend the
        // cooldown.
        data.cooldowns.put(type, now);
        return true;
    }

    private String color(String message) {
        // Turns &-prefixed codes into section-sign colour codes, for example "&c" into red.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    private void playSound(Player player, String soundName) {
        // Sound.valueOf throws for a name that is not a known constant, and the catch turns that
        // into a debug line instead of an error in the event handler.
        try {
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (Exception e) {
            debug("Неизвестный звук: " + soundName);
        }
    }

    private void debug(String msg) {
        if (debug) getLogger().info("[DEBUG] " + msg);
    }

    // ==================== ВНУТРЕННИЕ КЛАССЫ ====================

    private class CombatData {
        /**
         * Holds the Player object itself, so isOnline in the ticker is asked of that object, not
         * of the UUID.
         */
        private final Player player;
        private int remainingTime;
        private boolean wasInCombat = false;
        private BossBar bossBar;
        /**
         * Maps a cooldown key such as "tnt" to the millisecond time of its last allowed use. It is
         * emptied by cleanup, so cooldowns never carry over from one combat tag to the next.
         */
        private final Map<String, Long> cooldowns = new HashMap<>();

        CombatData(Player player) {
            this.player = player;
        }

        /**
         * Calling updateDisplay right away means the boss bar and action bar show the refreshed
         * time at once, without waiting for the next tick.
         */
        void resetTimer(int seconds) {
            this.remainingTime = seconds;
            updateDisplay();
        }

        boolean isActive() { return remainingTime > 0; }
        int getRemainingTime() { return remainingTime; }

        // Removal from the map is left to the ticker's iterator
        void tick() {
            // Entries that are already at zero are not counted down again, so remainingTime never
            // goes below zero.
            if (remainingTime <= 0) return;
            remainingTime--;
            updateDisplay();
            // When the count reaches zero the bar is removed at once. The entry stays in the map
            // until the ticker's iterator drops it right after this call.
            if (remainingTime <= 0) cleanup();
        }

        void createBossBar() {
            // The check keeps a second bar from being created for a player who already has one.
            if (bossBar != null) return;
            bossBar = Bukkit.createBossBar(
                    bossBarTitle.replace("%time%", String.valueOf(remainingTime)),
                    bossBarColor, bossBarStyle
            );
            bossBar.addPlayer(player);
            bossBar.setVisible(true);
        }

        void updateDisplay() {
            if (bossBar != null) {
                bossBar.setTitle(bossBarTitle.replace("%time%", String.valueOf(remainingTime)));
                // Progress is the fraction of time left, for example 15 of 30 seconds gives 0.5.
                // The clamp keeps it in the 0 to 1 range that setProgress accepts, even if
                // combatDuration was lowered by a reload while a player was tagged.
                double progress = (double) remainingTime / combatDuration;
                bossBar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
            }
            if (actionBarEnabled) {
                player.sendActionBar(msgActionBar.replace("%time%", String.valueOf(remainingTime)));
            }
        }

        /**
         * Cleanup leaves the entry in the map; taking it out is up to the caller, either
         * removeCombat or the ticker.
         */
        void cleanup() {
            if (bossBar != null) {
                bossBar.removeAll();
                bossBar = null;
            }
            cooldowns.clear();
        }
    }

    private class CombatTicker extends BukkitRunnable {
        @Override
        public void run() {
            // Removal goes through the iterator, not the map, so the map can be changed while it
            // is being walked without a ConcurrentModificationException.
            Iterator<Map.Entry<UUID, CombatData>> it = combatPlayers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, CombatData> entry = it.next();
                CombatData data = entry.getValue();

                // Players who went offline while tagged are dropped without any penalty. Quits
                // that happen while the tag is active are handled earlier by onPlayerQuit.
                if (!data.player.isOnline()) {
                    it.remove();
                    data.cleanup();
                    continue;
                }

                data.tick();
                // An entry whose tick just reached zero is dropped in the same pass, so at most
                // one second passes between a tag ending and its entry being removed.
                if (!data.isActive()) it.remove();
            }
        }
    }
}
