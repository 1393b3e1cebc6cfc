// Stand-in for the GriefPrevention plug-in: its instance holds the claims of the stand-in server's players.yml.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

public class GriefPrevention extends JavaPlugin {

    public static GriefPrevention instance;

    public DataStore dataStore = new DataStore();
}
