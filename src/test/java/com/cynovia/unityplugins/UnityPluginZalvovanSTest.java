package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.cynovia.Game;
import com.facebook.FacebookSdk;
import com.facebook.GraphStandIn;
import com.unity3d.player.UnityPlayer;

import net.zalvovan.Configuration;
import net.zalvovan.Session;
import net.zalvovan.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanSTest {

    @Test
    public void languageAndZoneConfigureTheSdkAndTheZoneCreatesTheSession() throws Exception {
        Game.start();
        call("UnityPluginZalvovanS.setLanguage", "ko");
        call("UnityPluginZalvovanS.setZone", "dev");

        assertEquals(Configuration.Language.KOREAN, Configuration.getLanguage());
        assertEquals("dev", Configuration.getZone());
        assertTrue(Configuration.getUseLog());
        assertTrue(FacebookSdk.isDebugEnabled());
        assertEquals(UnityPlayer.currentActivity, net.zalvovan.impl.SessionImpl.getInstance().getActivity());

        // the configured zone and the device's language again, for the tests after this one
        Game.readConfiguration();
        call("UnityPluginZalvovanS.setLanguage", "");
    }

    @Test
    public void signInSendsThePlayerId() throws Exception {
        Game.start();
        call("UnityPluginZalvovanS.setZone", "real");
        call("UnityPluginZalvovanS.signIn");

        String playerId = message("OnSignIn");
        assertEquals(32, playerId.length());
        assertEquals(playerId, Session.getInstance().getPlayerID());
    }

    @Test
    public void sessionGettersAnswerFromTheSignedInSession() throws Exception {
        Game.signIn();
        Session session = Session.getInstance();

        assertEquals(session.getPlayerID(), call("UnityPluginZalvovanS.getPlayerId"));
        assertEquals(session.getGameToken(), call("UnityPluginZalvovanS.getGameToken"));
        assertEquals(session.getCountryCode(), call("UnityPluginZalvovanS.getCountryCode"));
        assertEquals(session.getJoinedCountryCode(), call("UnityPluginZalvovanS.getJoinedCountryCode"));
        assertEquals(net.zalvovan.Util.getTimeZone(), call("UnityPluginZalvovanS.getTimeZone"));
        assertEquals(false, call("UnityPluginZalvovanS.isMuted"));
        call("UnityPluginZalvovanS.setCharacterID", "hero-1");
        assertEquals("hero-1", com.zalvovan.cache.LogExtensionCache.getInstance().get("I_NMCharacterID"));
    }

    /**
     * Facebook linked to the player; another player of the device meets it and is offered the owner, whom it loads;
     * then the channel is unlinked.
     */
    @Test
    public void channelConnectOptionsAndDisconnect() throws Exception {
        Game.signIn();
        String owner = (String) call("UnityPluginZalvovanS.getPlayerId");
        call("UnityPluginZalvovanS.connectToChannel", 1);
        assertEquals("", message("OnConnectToChannel"));
        String facebookId = (String) call("UnityPluginZalvovanS.getChannelId", 1);
        assertNotEquals("", facebookId);

        UnityPlayer.clearMessages();
        call("UnityPluginZalvovanS.resetSession2");
        call("UnityPluginZalvovanS.signIn");
        assertNotEquals(owner, message("OnSignIn"));
        call("UnityPluginZalvovanS.connectToChannel", 1);
        JSONObject failed = new JSONObject(message("OnConnectToChannelFailed"));
        assertEquals(327682, failed.getInt("result"));
        assertEquals(1, failed.getInt("channel"));
        assertEquals(owner, failed.getString("playerId"));
        call("UnityPluginZalvovanS.selectChannelConnectOption", 2);
        assertEquals(owner, message("OnSelectChannelConnectOption"));
        assertEquals(owner, call("UnityPluginZalvovanS.getPlayerId"));

        call("UnityPluginZalvovanS.disconnectFromChannel", 1);
        assertEquals("", message("OnDisconnectFromChannel"));
        assertEquals("", call("UnityPluginZalvovanS.getChannelId", 1));
    }

    @Test
    public void facebookAndGooglePlayProfilesAndFriends() throws Exception {
        Game.signIn();
        String playerId = (String) call("UnityPluginZalvovanS.getPlayerId");
        call("UnityPluginZalvovanS.connectToChannel", 1);
        message("OnConnectToChannel");
        String facebookId = (String) call("UnityPluginZalvovanS.getChannelId", 1);
        GraphStandIn.setFriends(new JSONArray().put(new JSONObject().put("id", "2001").put("name", "Ann")));

        call("UnityPluginZalvovanS.requestMyFacebookProfile");
        JSONObject me = new JSONObject(message("OnRequestFacebookProfile"));
        assertEquals(playerId, me.getString("playerID"));
        assertEquals(facebookId, me.getString("channelID"));
        assertTrue(me.getString("imageURL").contains(facebookId));
        call("UnityPluginZalvovanS.requestFacebookFriends");
        JSONObject ann = new JSONArray(message("OnRequestFacebookFriends")).getJSONObject(0);
        assertEquals("2001", ann.getString("channelID"));
        assertEquals("Ann", ann.getString("name"));
        call("UnityPluginZalvovanS.requestFacebookPlayerId", facebookId + ",2001");
        JSONArray players = new JSONArray(message("OnRequestFacebookPlayerId"));
        assertEquals(1, players.length());
        assertEquals(playerId, players.getJSONObject(0).getString("playerID"));
        assertEquals(facebookId, players.getJSONObject(0).getString("channelID"));
        String token = (String) call("UnityPluginZalvovanS.getFacebookAccessToken");
        assertNotEquals("", token);
        call("UnityPluginZalvovanS.reauthorizeFacebookDataAccess");
        assertEquals(token, call("UnityPluginZalvovanS.getFacebookAccessToken"));

        call("UnityPluginZalvovanS.requestChannelProfile", 2);
        JSONObject google = new JSONObject(message("OnRequestGameCenterProfile"));
        assertEquals("2", google.getString("channelID"));
        assertEquals(com.google.android.gms.games.GamesStandIn.playerId(UnityPlayer.currentActivity),
                google.getString("playerID"));
    }

    @Test
    public void gameLogAndCommonLogElements() throws Exception {
        Game.signIn();
        call("UnityPluginZalvovanS.sendLog", 7, 3, "boss cleared", "{\"stage\":12,\"party\":{\"size\":4}}");
        JSONObject entry = com.zalvovan.SignedInSession.awaitLog(7, 3);
        assertEquals("boss cleared", entry.getJSONObject("I_LogDes").getString("Description"));
        assertEquals(4, entry.getJSONObject("I_LogDes").getJSONObject("party").getInt("size"));

        call("UnityPluginZalvovanS.setCommonLogEventListener");
        call("UnityPluginZalvovanS.signIn");
        JSONObject elements = new JSONObject(message("OnGetCommonLogElements"));
        assertEquals(Session.getInstance().getPlayerID(), elements.getString("I_PID"));
        assertEquals("mherosgb", entry.getString("I_GameCode"));
    }

    @Test
    public void deviceCookieAndCookies() throws Exception {
        Game.signIn();
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        call("UnityPluginZalvovanS.registerDeviceCookie");
        call("com.cynovia.common.Common.setCookie", "lang", "ko");

        String cookies = android.webkit.CookieManager.getInstance().getCookie("https://zalvovan.net");
        assertTrue(cookies, cookies.contains("NMDeviceKey=a1b2c3"));
        assertTrue(cookies, cookies.contains("lang=ko"));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://zalvovan.com").contains("lang=ko"));
    }
}
