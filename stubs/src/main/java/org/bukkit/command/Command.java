// Stand-in for Bukkit's Command: the command handed to an executor.
package org.bukkit.command;

public abstract class Command {
}
