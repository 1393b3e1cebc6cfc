/*
 * Collects a weekly land tax from claim owners on a Bukkit server, using GriefPrevention claims, a
 * Vault economy and PermissionsEx permissions. Three weekly deadlines are kept in static fields.
 * The first recomputes each owner's total claimed blocks into recalculation.yml. The second
 * charges each owner listed there the Taxes of the group their total falls in. The third
 * broadcasts a notice. load() parses the configured weekday and hour:minute for each deadline and
 * sets its first due time, and a repeating main-thread task checks all three about once a minute,
 * runs whatever is due and then sets its next occurrence.
 */
package com.vk.ilyshka_fox.TaxesGP;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.bukkit.PermissionsEx;

/**
 * All state is static so that cmd, which holds no reference to this object, can read the deadlines
 * and call load(), recalculation() and getTaxGroup().
 */
public class Main extends JavaPlugin implements Listener {

    /**
     * Copied from GriefPrevention.instance by load(), so it is refreshed on every reload.
     */
    static GriefPrevention griefPrevention;
    /**
     * recalculation.yml in the plugin data folder: recalculation() writes it and tax collection
     * reads it. Each key is an owner name and each value that owner's total claimed blocks.
     */
    static File recalculationFile;

    /**
     * Hour and minute of day for each schedule, parsed by load() from config strings such as
     * "18:30".
     */
    static int taxHour = 0;
    static int taxMinute = 0;
    static int recHour = 0;
    static int recMinute = 0;
    static int broadcastHour = 0;
    static int broadcastMinute = 0;

    static int den = 0;
    /**
     * Next due moments as epoch milliseconds, 0 until load() runs; the repeating task compares
     * them with the current time and cmd shows the minutes left until them.
     */
    static long taxTime = 0;
    static long recTime = 0;
    static long broadcastTime = 0;

    /**
     * Vault economy provider, left null by setupEconomy() when Vault or an economy registration is
     * missing.
     */
    static Economy econ = null;

    public static Plugin instance;

    /**
     * Target days as java.util.Calendar DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday,
     * kept in that range by load().
     */
    static int taxWeekday;
    static int recWeekday;
    static int broadcastWeekday;


    @Override
    public void onEnable() {

        Bukkit.getPluginManager().registerEvents(this, this);
        getConfig().options().copyDefaults(true);
        getCommand("TaxesGP").setExecutor(new cmd());

        // Must be set before load() runs, because load(), getTaxGroup() and the command executor
        // all read the config through this static field.
        instance = this;

        // A missing economy is only logged; the plugin keeps running with econ left null.
        if (!setupEconomy()) {
            this.getLogger().warning("No Vault dependency found!");
        }

        recalculationFile = new File(getDataFolder().getAbsolutePath() + File.separator + "recalculation.yml");

        // The default config.yml is written only when no file exists yet, so an edited config is
        // not overwritten on startup.
        File con = new File(getDataFolder().getAbsolutePath() + File.separator + "config.yml");
        if (!con.isFile()) {
            getConfig().options().copyDefaults(true);
            saveConfig();
        }

        // Must run after instance is set and before the repeating task starts, since the task
        // compares against the deadlines load() sets.
        load();

        // Runs on the main thread, first after 1 tick and then every 1200 ticks, which is once a
        // minute at the normal 20 ticks per second, so each action fires within about a minute
        // after its deadline. If a block throws, its deadline is not advanced and the block is
        // tried again on the next run.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {

            @Override
            public void run() {
                // Recalculation is checked before collection so that, when both are due in the
                // same run, collection reads the freshly written totals.
                if (System.currentTimeMillis() > recTime) {
                    try {

                        recalculation();

                        Date oldDate = new Date();

                        Date newDate = new Date();

                        GregorianCalendar newrCal = new GregorianCalendar();
                        newrCal.setGregorianChange(newDate);

                        newrCal.setTime(newrCal.getTime());

                        // Finds the next occurrence of recWeekday at recHour:recMinute. On another
                        // weekday, days are added until the weekday matches; e.g. with Monday (2)
                        // as the target and today Friday (6), three days are added. On the target
                        // weekday, today's time is kept unless it has already been reached, in
                        // which case the search restarts from tomorrow and lands seven days later.
                        if (newrCal.get(java.util.Calendar.DAY_OF_WEEK) != recWeekday) {
                            while (newrCal.get(java.util.Calendar.DAY_OF_WEEK) != recWeekday) {
                                newrCal.add(java.util.Calendar.DATE, 1);
                            }
                        } else {
                            newrCal.set(java.util.Calendar.HOUR_OF_DAY, recHour);
                            newrCal.set(java.util.Calendar.MINUTE, recMinute);
                            newrCal.set(java.util.Calendar.SECOND, 0);

                            if (oldDate.getTime() >= newrCal.getTimeInMillis()) {
                                newrCal.add(java.util.Calendar.DATE, 1);
                                while (newrCal.get(java.util.Calendar.DAY_OF_WEEK) != recWeekday) {
                                    newrCal.add(java.util.Calendar.DATE, 1);
                                }
                            }
                        }

                        // The time of day is applied after the day is chosen, so both branches end
                        // at recHour:recMinute:00.
                        newrCal.set(java.util.Calendar.HOUR_OF_DAY, recHour);
                        newrCal.set(java.util.Calendar.MINUTE, recMinute);
                        newrCal.set(java.util.Calendar.SECOND, 0);

                        recTime = newrCal.getTimeInMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (System.currentTimeMillis() > taxTime) {
                    try {

                        // When true, an owner who cannot pay loses all their GriefPrevention
                        // claims before the no-pay commands run.
                        final boolean delete = getConfig().getBoolean("NoPay.rgDelete");

                        // Charges from the totals stored by the last recalculation, not from
                        // current claims, so claims changed since then count only after the next
                        // recalculation.
                        FileConfiguration stat = YamlConfiguration.loadConfiguration(recalculationFile);

                        stat.getKeys(false).forEach(x -> {

                            // The key is the owner name stored by recalculation(); getInt gives 0
                            // for a value that is not a number, and the owner is later looked up
                            // by that name.
                            int block = stat.getInt(x);

                            ConfigurationSection s = getTaxGroup(block);

                            int mon = s == null ? 0 : s.getInt("Taxes");

                            // An owner in no group, or in a group with Taxes of 0 or less, is
                            // charged nothing and never triggers the no-pay actions.
                            if (mon>0) {
                                final OfflinePlayer p = Bukkit.getOfflinePlayer(x);

                                // Payment is all or nothing: with a tax of 50 and a balance of 30,
                                // nothing is withdrawn, the balance stays 30 and the no-pay branch
                                // runs instead.
                                if (econ.has(p, mon)) {
                                    econ.withdrawPlayer(p, mon);

                                    if (p.isOnline()) {
                                        // The message is sent from a task on the next tick, with
                                        // %Taxes_all% in msg.MessageEnd replaced by the amount
                                        // charged.
                                        Bukkit.getScheduler().runTask(instance, () -> p.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("msg.MessageEnd").replaceAll("%Taxes_all%", String.valueOf(mon)))));
                                    }
                                } else {
                                    if (delete){
                                        griefPrevention.dataStore.deleteClaimsForPlayer(p.getUniqueId(), true);
                                    }

                                    // Each NoPay.Commands entry runs as the console with %name%
                                    // replaced by the owner's name, whether or not claims were
                                    // deleted.
                                    getConfig().getStringList("NoPay.Commands").forEach(xx -> {
                                        Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), xx.replaceAll("%name%", p.getName()));
                                    });
                                }

                            }

                        });


                        Date oldDate = new Date();

                        Date newDate = new Date();

                        GregorianCalendar newCal = new GregorianCalendar();
                        newCal.setGregorianChange(newDate);

                        newCal.setTime(newCal.getTime());

                        // Same next-occurrence search as for recalculation, using taxWeekday,
                        // taxHour and taxMinute.
                        if (newCal.get(java.util.Calendar.DAY_OF_WEEK) != taxWeekday) {
                            while (newCal.get(java.util.Calendar.DAY_OF_WEEK) != taxWeekday) {
                                newCal.add(java.util.Calendar.DATE, 1);
                            }
                        } else {
                            newCal.set(java.util.Calendar.HOUR_OF_DAY, taxHour);
                            newCal.set(java.util.Calendar.MINUTE, taxMinute);
                            newCal.set(java.util.Calendar.SECOND, 0);

                            if (oldDate.getTime() >= newCal.getTimeInMillis()) {
                                newCal.add(java.util.Calendar.DATE, 1);
                                while (newCal.get(java.util.Calendar.DAY_OF_WEEK) != taxWeekday) {
                                    newCal.add(java.util.Calendar.DATE, 1);
                                }
                            }
                        }

                        newCal.set(java.util.Calendar.HOUR_OF_DAY, taxHour);
                        newCal.set(java.util.Calendar.MINUTE, taxMinute);
                        newCal.set(java.util.Calendar.SECOND, 0);

                        taxTime = newCal.getTimeInMillis();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (System.currentTimeMillis() > broadcastTime) {
                    try {
                        // msg.Message goes to every online player, then the next broadcast
                        // deadline is found the same way as the two above.
                        Bukkit.getScheduler().runTask(instance, () -> getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("msg.Message"))));

                        Date oldDate = new Date();

                        Date newDate = new Date();

                        GregorianCalendar newbCal = new GregorianCalendar();
                        newbCal.setGregorianChange(newDate);

                        newbCal.setTime(newbCal.getTime());

                        if (newbCal.get(java.util.Calendar.DAY_OF_WEEK) != broadcastWeekday) {
                            while (newbCal.get(java.util.Calendar.DAY_OF_WEEK) != broadcastWeekday) {
                                newbCal.add(java.util.Calendar.DATE, 1);
                            }
                        } else {
                            newbCal.set(java.util.Calendar.HOUR_OF_DAY, broadcastHour);
                            newbCal.set(java.util.Calendar.MINUTE, broadcastMinute);
                            newbCal.set(java.util.Calendar.SECOND, 0);

                            if (oldDate.getTime() >= newbCal.getTimeInMillis()) {
                                newbCal.add(java.util.Calendar.DATE, 1);
                                while (newbCal.get(java.util.Calendar.DAY_OF_WEEK) != broadcastWeekday) {
                                    newbCal.add(java.util.Calendar.DATE, 1);
                                }
                            }
                        }

                        newbCal.set(java.util.Calendar.HOUR_OF_DAY, broadcastHour);
                        newbCal.set(java.util.Calendar.MINUTE, broadcastMinute);
                        newbCal.set(java.util.Calendar.SECOND, 0);

                        broadcastTime = newbCal.getTimeInMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }, 1L, 1200L);
    }

    /**
     * Returns the first section under Group, in config key order, whose MinBlock..MaxBlock range
     * contains block, with both ends inclusive; a MaxBlock of -1 means no upper bound. For
     * example, with groups A 0..100 and B 101..-1, block 250 skips A and matches B. When ranges
     * overlap, the earlier group wins, and callers treat a null result as no tax.
     */
    static ConfigurationSection getTaxGroup(int block) {

        final ConfigurationSection groupSection = instance.getConfig().getConfigurationSection("Group");

        for (String groupName : groupSection.getKeys(false)) {
            final int min = groupSection.getInt(groupName + ".MinBlock");

            int max = groupSection.getInt(groupName + ".MaxBlock");

            if (max == -1) max = Integer.MAX_VALUE;

            if ((min <= block) && (block <= max)) {
                return groupSection.getConfigurationSection(groupName);
            }

        }

        // Ни одна группа не подходит
        return null;
    }

    // Перерасчет
    static int recalculation() {
        // Totals are keyed by owner name, so claims of 100 and 250 blocks under one owner name add
        // up to a single entry of 350.
        final HashMap<String, Integer> claimsByOwner = new HashMap<>();

        final Collection<Claim> claims = griefPrevention.dataStore.getClaims();

        // The ignore permission is checked for each claim's owner UUID before its area is counted.
        PermissionManager permissions = PermissionsEx.getPermissionManager();
        //1. Запоним ник-сумму всех блоков
        for (final Claim claim : claims) {

            // Пропустить приват если выставлен пермишен TaxesGP.ignore
            if (permissions.has(claim.ownerID, "TaxesGP.ignore", null)) {
                continue;
            }

            if (claimsByOwner.containsKey(claim.getOwnerName())) {
                claimsByOwner.put(claim.getOwnerName(), (claimsByOwner.get(claim.getOwnerName()) + claim.getArea()));
            } else {
                claimsByOwner.put(claim.getOwnerName(), claim.getArea());
            }
        }

        //2. Сохранить сумму блоков каждого владельца
        if (recalculationFile.isFile()) {
            recalculationFile.delete();
        }

        FileConfiguration stat = YamlConfiguration.loadConfiguration(recalculationFile);

        claimsByOwner.forEach((key, v) -> stat.set(key, v));

        // A failed save is only printed; the method still returns its sum, and collection later
        // reads whatever file is on disk.
        try {
            stat.save(recalculationFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Сумма всех налогов
        return claimsByOwner.keySet().stream().map(x -> getTaxGroup(claimsByOwner.get(x))).filter(s -> s != null).mapToInt(s -> s.getInt("Taxes")).sum();
    }

    /**
     * Each time string must be hour:minute, e.g. "18:30" gives hour 18 and minute 30; a value
     * without a colon or with a part that is not a number throws here. Called at enable and by the
     * reload command, so a reload also recomputes every deadline from the current time.
     */
    static void load() {

        griefPrevention = GriefPrevention.instance;

        String recalculationTime = instance.getConfig().getString("Time.recalculation.time");
        String taskTime = instance.getConfig().getString("Time.Task.time");
        String broadcastTimeString = instance.getConfig().getString("Time.Broadcast.time");


        taxHour = Integer.valueOf(taskTime.split(":")[0]);
        taxMinute = Integer.valueOf(taskTime.split(":")[1]);

        recHour = Integer.valueOf(recalculationTime.split(":")[0]);
        recMinute = Integer.valueOf(recalculationTime.split(":")[1]);

        broadcastHour = Integer.valueOf(broadcastTimeString.split(":")[0]);
        broadcastMinute = Integer.valueOf(broadcastTimeString.split(":")[1]);

        taxWeekday = instance.getConfig().getInt("Time.Task.weekday");
        recWeekday = instance.getConfig().getInt("Time.recalculation.weekday");
        broadcastWeekday = instance.getConfig().getInt("Time.Broadcast.weekday");

        // Weekdays outside 1..7 are clamped, so 0 (also the result for a missing key) becomes
        // Sunday (1) and 9 becomes Saturday (7).
        if (taxWeekday < java.util.Calendar.SUNDAY) {
            taxWeekday = java.util.Calendar.SUNDAY;
        }

        if (taxWeekday > java.util.Calendar.SATURDAY) {
            taxWeekday = java.util.Calendar.SATURDAY;
        }

        if (recWeekday < java.util.Calendar.SUNDAY) {
            recWeekday = java.util.Calendar.SUNDAY;
        }

        if (recWeekday > java.util.Calendar.SATURDAY) {
            recWeekday = java.util.Calendar.SATURDAY;
        }

        if (broadcastWeekday < java.util.Calendar.SUNDAY) {
            broadcastWeekday = java.util.Calendar.SUNDAY;
        }

        if (broadcastWeekday > java.util.Calendar.SATURDAY) {
            broadcastWeekday = java.util.Calendar.SATURDAY;
        }

        // Выба дня для поиска и тп
        Date oldDate = new Date();

        Date newDate = new Date();

        GregorianCalendar newCal = new GregorianCalendar();
        newCal.setGregorianChange(newDate);

        newCal.setTime(newCal.getTime());

        // Same next-occurrence search as in the repeating task. Here the tax time moves to next
        // week only when it is strictly before now, so a time equal to the current instant stays
        // today.
        if (newCal.get(java.util.Calendar.DAY_OF_WEEK) != taxWeekday) {
            while (newCal.get(java.util.Calendar.DAY_OF_WEEK) != taxWeekday) {
                newCal.add(java.util.Calendar.DATE, 1);
            }
        } else {
            newCal.set(java.util.Calendar.HOUR_OF_DAY, taxHour);
            newCal.set(java.util.Calendar.MINUTE, taxMinute);
            newCal.set(java.util.Calendar.SECOND, 0);

            if (oldDate.getTime() > newCal.getTimeInMillis()) {
                newCal.add(java.util.Calendar.DATE, 1);
                while (newCal.get(java.util.Calendar.DAY_OF_WEEK) != taxWeekday) {
                    newCal.add(java.util.Calendar.DATE, 1);
                }
            }
        }

        newCal.set(java.util.Calendar.HOUR_OF_DAY, taxHour);
        newCal.set(java.util.Calendar.MINUTE, taxMinute);
        newCal.set(java.util.Calendar.SECOND, 0);

        taxTime = newCal.getTimeInMillis();

        // The recalculation and broadcast deadlines are found the same way, starting from the same
        // instant.
        GregorianCalendar newrCal = new GregorianCalendar();
        newrCal.setGregorianChange(newDate);

        newrCal.setTime(newrCal.getTime());

        if (newrCal.get(java.util.Calendar.DAY_OF_WEEK) != recWeekday) {
            while (newrCal.get(java.util.Calendar.DAY_OF_WEEK) != recWeekday) {
                newrCal.add(java.util.Calendar.DATE, 1);
            }
        } else {
            newrCal.set(java.util.Calendar.HOUR_OF_DAY, recHour);
            newrCal.set(java.util.Calendar.MINUTE, recMinute);
            newrCal.set(java.util.Calendar.SECOND, 0);

            if (oldDate.getTime() >= newrCal.getTimeInMillis()) {
                newrCal.add(java.util.Calendar.DATE, 1);
                while (newrCal.get(java.util.Calendar.DAY_OF_WEEK) != recWeekday) {
                    newrCal.add(java.util.Calendar.DATE, 1);
                }
            }
        }

        newrCal.set(java.util.Calendar.HOUR_OF_DAY, recHour);
        newrCal.set(java.util.Calendar.MINUTE, recMinute);
        newrCal.set(java.util.Calendar.SECOND, 0);

        recTime = newrCal.getTimeInMillis();


        GregorianCalendar newbCal = new GregorianCalendar();
        newbCal.setGregorianChange(newDate);

        newbCal.setTime(newbCal.getTime());

        if (newbCal.get(java.util.Calendar.DAY_OF_WEEK) != broadcastWeekday) {
            while (newbCal.get(java.util.Calendar.DAY_OF_WEEK) != broadcastWeekday) {
                newbCal.add(java.util.Calendar.DATE, 1);
            }
        } else {
            newbCal.set(java.util.Calendar.HOUR_OF_DAY, broadcastHour);
            newbCal.set(java.util.Calendar.MINUTE, broadcastMinute);
            newbCal.set(java.util.Calendar.SECOND, 0);

            if (oldDate.getTime() >= newbCal.getTimeInMillis()) {
                newbCal.add(java.util.Calendar.DATE, 1);
                while (newbCal.get(java.util.Calendar.DAY_OF_WEEK) != broadcastWeekday) {
                    newbCal.add(java.util.Calendar.DATE, 1);
                }
            }
        }

        newbCal.set(java.util.Calendar.HOUR_OF_DAY, broadcastHour);
        newbCal.set(java.util.Calendar.MINUTE, broadcastMinute);
        newbCal.set(java.util.Calendar.SECOND, 0);

        broadcastTime = newbCal.getTimeInMillis();
    }

    /**
     * Returns true only when the Vault plugin is loaded and an Economy provider is registered,
     * storing that provider in econ.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        if (econ != null) {
            return true;
        }
        return false;
    }
}
