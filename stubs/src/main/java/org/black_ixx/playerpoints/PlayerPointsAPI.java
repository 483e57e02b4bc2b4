// Stand-in for the PlayerPoints API (org.black_ixx.playerpoints.PlayerPointsAPI): points kept in memory.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {
    /**
     * Points are kept only in memory here, while PlayerPoints stores them persistently.
     */
    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    public boolean give(UUID playerId, int amount) {
        if (amount <= 0) {
            return false;
        }
        points.merge(playerId, amount, Integer::sum);
        return true;
    }

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }
}
