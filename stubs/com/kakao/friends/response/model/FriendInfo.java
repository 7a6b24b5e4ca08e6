// Stand-in for Kakao's SDK friend entry (com.kakao.friends.response.model.FriendInfo). A test makes the signed-in
// user's friends with this constructor and hands them to GameAPI.setFriends; the hashed key is made from the ids.
package com.kakao.friends.response.model;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendInfo {
    private final long id;
    private final long serviceUserId;
    private final String profileNickname;
    private final String profileThumbnailImage;
    private final boolean allowedMsg;
    private final boolean appRegistered;

    public FriendInfo(long id, long serviceUserId, String profileNickname, String profileThumbnailImage, boolean allowedMsg, boolean appRegistered) {
        this.id = id;
        this.serviceUserId = serviceUserId;
        this.profileNickname = profileNickname;
        this.profileThumbnailImage = profileThumbnailImage;
        this.allowedMsg = allowedMsg;
        this.appRegistered = appRegistered;
    }

    public long getId() {
        return id;
    }

    public long getServiceUserId() {
        return serviceUserId;
    }

    public String getProfileNickname() {
        return profileNickname;
    }

    public String getProfileThumbnailImage() {
        return profileThumbnailImage;
    }

    /**
     * Kakao's server would supply this key; here it is a name-based UUID of both ids, so equal ids
     * always give the same key.
     */
    public String getUUID() {
        return UUID.nameUUIDFromBytes(("uuid|" + id + "|" + serviceUserId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public boolean isAllowedMsg() {
        return allowedMsg;
    }

    public boolean isAppRegistered() {
        return appRegistered;
    }
}
