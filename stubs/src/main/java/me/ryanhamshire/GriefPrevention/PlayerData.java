// Stand-in for GriefPrevention's PlayerData: the claims of one player.
package me.ryanhamshire.GriefPrevention;

import java.util.List;

public class PlayerData {

    private final List<Claim> claims;

    PlayerData(List<Claim> claims) {
        this.claims = claims;
    }

    public List<Claim> getClaims() {
        return claims;
    }
}
