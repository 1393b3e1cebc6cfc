// Stand-in for Bukkit's Player: one entry of the stand-in server's players.yml, with its balance and permissions.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {

    private final String name;
    private final boolean online;
    private final List<String> permissions;
    /** The stand-in economy's balance, written back to players.yml at stop. */
    public double balance;

    public Player(String name, boolean online, double balance, List<String> permissions) {
        this.name = name;
        this.online = online;
        this.balance = balance;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Made from the name, so it is the same at every start. */
    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean hasPermission(String permission) {
        return permissions.stream().anyMatch(permission::equalsIgnoreCase);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().out.println("[" + name + "] " + message);
    }
}
