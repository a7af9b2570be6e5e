// Stand-in for Minecraft's PlayerManager (class_3324): the server's players and its max players.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private int maxPlayers;

    public class_3324(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getMaxPlayerCount */
    public int method_14592() {
        return maxPlayers;
    }
}
