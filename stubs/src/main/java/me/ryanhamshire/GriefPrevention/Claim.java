// Stand-in for GriefPrevention's Claim: a rectangle of land by its corners, owned by one player.
package me.ryanhamshire.GriefPrevention;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class Claim {

    public UUID ownerID;
    private final String ownerName;
    public final int x1;
    public final int z1;
    public final int x2;
    public final int z2;

    public Claim(OfflinePlayer owner, int x1, int z1, int x2, int z2) {
        this.ownerID = owner.getUniqueId();
        this.ownerName = owner.getName();
        this.x1 = x1;
        this.z1 = z1;
        this.x2 = x2;
        this.z2 = z2;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /** Blocks covered, both corners included. */
    public int getArea() {
        return (Math.abs(x2 - x1) + 1) * (Math.abs(z2 - z1) + 1);
    }
}
