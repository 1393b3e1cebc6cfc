// Stand-in for Vault's Economy interface; the stand-in server implements it over the balances of players.yml.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean has(OfflinePlayer player, double amount);

    void withdrawPlayer(OfflinePlayer player, double amount);
}
