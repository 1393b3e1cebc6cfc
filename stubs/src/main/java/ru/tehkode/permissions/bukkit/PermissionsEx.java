// Stand-in for the PermissionsEx plug-in: hands out its permission manager.
package ru.tehkode.permissions.bukkit;

import ru.tehkode.permissions.PermissionManager;

public class PermissionsEx {

    private static final PermissionManager MANAGER = new PermissionManager();

    private PermissionsEx() {
    }

    public static PermissionManager getPermissionManager() {
        return MANAGER;
    }
}
