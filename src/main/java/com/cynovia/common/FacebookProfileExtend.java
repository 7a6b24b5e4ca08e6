/*
 * Builds the SDK's profile from a /me reply. Only the player ID, the Facebook ID and the name
 * reach the parent constructor.
 */
package com.cynovia.common;

import net.zalvovan.Facebook;

/**
 * The SDK's Facebook profile, made from the /me reply. The e-mail address the reply also gives is
 * handed in but not kept: nothing reads it.
 */
public class FacebookProfileExtend extends Facebook.FacebookProfile {

    public FacebookProfileExtend(String playerID, String facebookID, String name, String email) {
        super(playerID, facebookID, name);
    }
}
