package org.braretec.tunnelyrefab.ui.models;

import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Rows shown on the friends and servers screen.
 */
public class FriendsDataModels {

    /**
     * An accepted friend: the friendship row id, the friend's user id, name and online status.
     */
    public static class FriendEntry {
        /**
         * The friendship row's id, not the friend's user id; friendId holds that.
         */
        public final String id;
        public final String friendId;
        public final String username;
        public final PresenceManager.OnlineStatus onlineStatus;

        public FriendEntry(String id, String friendId, String username, PresenceManager.OnlineStatus onlineStatus) {
            this.id = id;
            this.friendId = friendId;
            this.username = username;
            this.onlineStatus = onlineStatus;
        }
    }

    /**
     * A pending friend request: the request row id, the other user's id and name, and its direction.
     */
    public static class PendingRequestEntry {
        public final String id;
        /**
         * The other user's id, whichever direction the request runs.
         */
        public final String userId;
        public final String username;
        /**
         * True when the other user sent the request to this player, false when this player sent
         * it.
         */
        public final boolean incoming;

        public PendingRequestEntry(String id, String userId, String username, boolean incoming) {
            this.id = id;
            this.userId = userId;
            this.username = username;
            this.incoming = incoming;
        }
    }

    /**
     * A friend's active server with its relay endpoint and whether this client can join it.
     */
    public static class ServerEntry {
        public final String id;
        /**
         * The relay endpoint a joiner connects to.
         */
        public final String endpoint;
        public final String hostName;
        public final String serverName;
        public final String gameMode;
        public final CompatibilityDetector.CompatibilityInfo compatibility;
        /**
         * Kept beside the compatibility details, so list code can filter without looking inside
         * them.
         */
        public final boolean isCompatible;

        public ServerEntry(String id, String endpoint, String hostName, String serverName, String gameMode,
                           CompatibilityDetector.CompatibilityInfo compatibility, boolean isCompatible) {
            this.id = id;
            this.endpoint = endpoint;
            this.hostName = hostName;
            this.serverName = serverName;
            this.gameMode = gameMode;
            this.compatibility = compatibility;
            this.isCompatible = isCompatible;
        }
    }
}
