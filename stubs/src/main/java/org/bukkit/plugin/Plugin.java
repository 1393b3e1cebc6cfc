// Stand-in for Bukkit's Plugin: the members the plug-in calls on a plugin reference.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    FileConfiguration getConfig();

    void saveConfig();

    void reloadConfig();

    File getDataFolder();
}
