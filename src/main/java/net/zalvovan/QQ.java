/*
 * Groups the QQ channel's two callback interfaces and the QQProfile value they deliver. A
 * QQProfile is filled in two separate steps: parse copies the open ID out of an MSDK PersonInfo,
 * and setPlayerID adds the server's match.
 */
package net.zalvovan;

import com.tencent.msdk.remote.api.PersonInfo;

import java.util.List;

/**
 * The QQ channel's listener and profile types, answered by MSDKImpl.
 */
public class QQ {

    /**
     * Log tag, the simple name "QQ", used by QQProfile.parse.
     */
    static final String TAG = QQ.class.getSimpleName();

    public interface RequestFriendsListener {

        /**
         * @param appFriend  the friends who have a player ID in this game
         * @param friendList the friends who have none
         */
        void onReceived(Result result, List<QQProfile> appFriend, List<QQProfile> friendList);
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, QQProfile profile);
    }

    /**
     * A QQ user: the open ID from MSDK, and the player ID the server matched to it, if any.
     */
    public static class QQProfile {

        private String playerID;
        private String qqID;

        public String getPlayerID() {
            return playerID;
        }

        public String getQQID() {
            return qqID;
        }

        /**
         * A null input leaves the profile unchanged. playerID is never set here.
         */
        public void parse(PersonInfo personInfo) {
            // The input is logged before the null check, so a null PersonInfo still leaves a
            // "personInfo = null" line.
            Log.v(TAG, "personInfo = " + personInfo);
            if (personInfo == null)
                return;

            qqID = personInfo.openId;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setQQID(String qqID) {
            this.qqID = qqID;
        }
    }
}
