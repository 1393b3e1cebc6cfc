// Stand-in for PermissionsEx's PermissionManager: reads a player's permissions in players.yml.
package ru.tehkode.permissions;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PermissionManager {

    /** The stand-in has one world, so world is not read. */
    public boolean has(UUID playerID, String permission, String world) {
        Player player = Bukkit.getServer().getOfflinePlayer(playerID);
        return player != null && player.hasPermission(permission);
    }
}
