package com.cynovia.common;

import net.zalvovan.Facebook;

/**
 * The SDK's Facebook profile with the e-mail address the /me request also reads.
 */
public class FacebookProfileExtend extends Facebook.FacebookProfile {

    private String email;

    public FacebookProfileExtend(String playerID, String facebookID, String name, String email) {
        super(playerID, facebookID, name);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
