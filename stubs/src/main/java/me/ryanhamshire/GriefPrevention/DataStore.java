// Stand-in for GriefPrevention's DataStore: every claim, looked up and deleted by owner.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class DataStore {

    private final List<Claim> claims = new ArrayList<>();

    public Collection<Claim> getClaims() {
        return claims;
    }

    public PlayerData getPlayerData(UUID playerID) {
        return new PlayerData(claims.stream().filter(x -> x.ownerID.equals(playerID)).collect(Collectors.toList()));
    }

    /** Removes all the owner's claims; the stand-in ignores the flag. */
    public void deleteClaimsForPlayer(UUID playerID, boolean flag) {
        claims.removeIf(x -> x.ownerID.equals(playerID));
    }
}
