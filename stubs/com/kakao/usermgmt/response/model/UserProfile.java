// Stand-in for Kakao's SDK profile of the signed-in user (com.kakao.usermgmt.response.model.UserProfile). The hashed
// key is made from the ids, as FriendInfo's is.
package com.kakao.usermgmt.response.model;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Returns the values passed to its constructor; getProperty looks the key up in the given map, so
 * a key that is not there gives null.
 */
public class UserProfile {
    private final long id;
    private final long serviceUserId;
    private final String nickname;
    private final String thumbnailImagePath;
    private final Map<String, String> properties;

    public UserProfile(long id, long serviceUserId, String nickname, String thumbnailImagePath, Map<String, String> properties) {
        this.id = id;
        this.serviceUserId = serviceUserId;
        this.nickname = nickname;
        this.thumbnailImagePath = thumbnailImagePath;
        this.properties = properties;
    }

    public long getId() {
        return id;
    }

    public long getServiceUserId() {
        return serviceUserId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getThumbnailImagePath() {
        return thumbnailImagePath;
    }

    public String getUUID() {
        return UUID.nameUUIDFromBytes(("uuid|" + id + "|" + serviceUserId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
