/*
 * Handles the TaxesGP command and its subcommands help, reload, info, recalculation and tax,
 * taking every message text from the plugin config through Main.instance. Console senders are
 * treated as holding both the info and admin rights, while players are checked for TaxesGP.info
 * and TaxesGP.admin. The handler works on Main's static state: it calls load() on reload,
 * recalculation() on demand and getTaxGroup() for info, and reads taxTime and recTime to show the
 * time left. It returns true on every path, so Bukkit never prints the command's usage line.
 */
package com.vk.ilyshka_fox.TaxesGP;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.Date;

import me.ryanhamshire.GriefPrevention.DataStore;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class cmd implements CommandExecutor {

    public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) {

        // These defaults stay in place for non-player senders such as the console, which therefore
        // get full access.
        boolean adm = true;
        boolean info = true;

        if (sender instanceof Player) {
            final Player p = (Player)sender;
            info = p.hasPermission("TaxesGP.info");
            adm = p.hasPermission("TaxesGP.admin");
        }

        if (args.length > 0) {

            switch (args[0]) {

                case "help":
                    // Admins get the admin help list, players with only the info right get the
                    // regular one, and anyone else gets msg.NoPex.
                    if (adm) {
                        for (String k :Main.instance.getConfig().getStringList("msg.helpAmd")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', k));
                        }
                    } else if (info) {
                        for (String k :Main.instance.getConfig().getStringList("msg.help")) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', k));
                        }
                    }
                    else {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPex")));
                    }
                    return true;

                case "reload":
                    if (adm) {
                        // Re-reads config.yml from disk. If the file has been removed, defaults
                        // are merged in memory only and are not written back.
                        Main.instance.reloadConfig();

                        File con = new File(Main.instance.getDataFolder().getAbsolutePath() + File.separator + "config.yml");
                        if (!con.isFile()) {
                            Main.instance.getConfig().options().copyDefaults(true);
                        }

                        // Parses the reloaded times and moves all three deadlines to their next
                        // occurrence from now.
                        Main.load();

                        sender.sendMessage(ChatColor.RED + "[TaskGP] Reload completed!");
                    } else {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPex")));
                    }

                    return true;

                case "info":
                    // With no name, info shows the sender's own figures and needs a player sender;
                    // with one name it shows that owner's figures and needs the admin right.
                    if (args.length == 1) {
                        if (sender instanceof Player) {
                            if (info) {

                                final Player p = (Player)sender;
                                final DataStore dataStore = Main.griefPrevention.dataStore;

                                // Sums the areas of the player's current claims directly, so the
                                // figure can differ from the one stored at the last recalculation
                                // and does not leave out owners with TaxesGP.ignore.
                                final int Block_claims = dataStore.getPlayerData(p.getUniqueId()).getClaims().stream().mapToInt(x -> x.getArea()).sum();

                                final ConfigurationSection group = Main.getTaxGroup(Block_claims);

                                // With no matching group, the tag shows as empty and the tax as 0.
                                final String Gtags = group == null ? "" : ChatColor.translateAlternateColorCodes('&', group.getString("tag"));
                                final int Taxes = group == null ? 0 : group.getInt("Taxes");

                                final Date now = new Date();

                                // Whole minutes left until the next collection, truncated: 150000
                                // ms left gives 150 s and so 2.
                                final int time = (int) ((Main.taxTime - now.getTime()) / 1000L/60L);
                                Main.instance.getConfig().getStringList("msg.info").forEach(x -> {
                                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', x.replaceAll("%Block_claims%", String.valueOf(Block_claims)).replaceAll("%Gtags%", Gtags).replaceAll("%Taxes%", String.valueOf(Taxes)).replaceAll("%time%", String.valueOf(time))));
                                });
                            } else {
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPex")));
                            }
                        } else {
                            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
                        }

                        return true;

                    } else if (args.length == 2) {
                        if (adm) {

                            final OfflinePlayer p = Bukkit.getOfflinePlayer(args[1]);
                            if (p == null) {
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPlayer")));
                            } else {
                                final DataStore dataStore = Main.griefPrevention.dataStore;

                                final int Block_claims = dataStore.getPlayerData(p.getUniqueId()).getClaims().stream().mapToInt(x -> x.getArea()).sum();

                                final ConfigurationSection group = Main.getTaxGroup(Block_claims);

                                final String Gtags = group == null ? "" : ChatColor.translateAlternateColorCodes('&', group.getString("tag"));
                                final int Taxes = group == null ? 0 : group.getInt("Taxes");

                                final Date now = new Date();
                                final int time = (int) ((Main.taxTime - now.getTime()) / 1000/60);
                                // Minutes until the next scheduled recalculation, truncated the
                                // same way.
                                final int rtime = (int) ((Main.recTime - now.getTime()) / 1000/60);

                                // Each line of msg.infoAmd has its placeholders replaced in turn
                                // before the colour codes are translated.
                                Main.instance.getConfig().getStringList("msg.infoAmd").forEach(x -> {
                                    x = x.replaceAll("%Block_claims%", String.valueOf(Block_claims));
                                    x = x.replaceAll("%Gtags%", Gtags).replaceAll("%Taxes%", String.valueOf(Taxes));
                                    x = x.replaceAll("%time%", String.valueOf(time));
                                    x = x.replaceAll("%name%", p.getName());
                                    x = x.replaceAll("%recalculation%", String.valueOf(rtime));
                                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', x));
                                });
                            }
                        } else {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPex")));
                        }

                        return true;

                    } else {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("msg.tgp")));
                    }
                    return true;

                case "recalculation":
                    if (adm) {

                        // Counts every claim, including those of owners with TaxesGP.ignore, while
                        // the returned tax sum covers only the owners that recalculation() kept.
                        int n = Main.griefPrevention.dataStore.getClaims().size();

                        // Runs at once and overwrites recalculation.yml without moving recTime, so
                        // the weekly recalculation still runs at its own time.
                        int Taxesrec = Main.recalculation();

                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.recalculation").replace("%n%", String.valueOf(n))).replaceAll("%Taxes%", String.valueOf(Taxesrec)));

                        return true;

                    } else{
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPex")));
                    }

                    return true;

                case "tax":
                    if (adm) {
                        // "tax <group> <amount>" sets a group's rate, "tax" alone lists the group
                        // names, and any other argument count shows the usage text.
                        if (args.length == 3) {

                            // The group must already exist under Group; this command only changes
                            // the Taxes of an existing group.
                            if (Main.instance.getConfig().contains("Group." + args[1])) {
                                try {
                                    // An amount that is not an integer throws here and is answered
                                    // with msg.NoInt, with nothing saved.
                                    int i = Integer.valueOf(args[2]);

                                    // Saved to config.yml at once. getTaxGroup reads the config on
                                    // every call, so the new rate applies to the next collection
                                    // and info query without a reload.
                                    Main.instance.getConfig().set("Group." + args[1]+".Taxes", i);

                                    Main.instance.saveConfig();

                                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.Tax").replaceAll("%group%", Main.instance.getConfig().getString("Group." + args[1] + ".tag")) .replaceAll("%taxes%", String.valueOf(i))));

                                } catch (Exception e) {

                                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoInt")));
                                }
                            } else {
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoGroup")));
                            }
                        } else if (args.length == 1) {
                            // Lists the keys under Group in config order, separated by commas.
                            sender.sendMessage(ChatColor.AQUA + Joiner.on(", ").join(Main.instance.getConfig().getConfigurationSection("Group").getKeys(false)));
                        } else {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("msg.tgp")));
                        }
                    } else {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPex")));
                    }

                    return true;
            }

            // Reached only for an unknown subcommand, since every case returns.
            if (info) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("msg.tgp")));
            } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPex")));
            }

        } else {
            if (info) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("msg.tgp")));
            } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',  Main.instance.getConfig().getString("msg.NoPex")));
            }
        }

        return true;
    }
}
