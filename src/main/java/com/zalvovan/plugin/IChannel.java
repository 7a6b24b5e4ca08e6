/*
 * The contract a sign-in channel implements: identity and configuration checks; sign-in, auto
 * sign-in, sign-out and setChannel, each reporting through a Session listener; and the activity's
 * lifecycle and results passed on to it. Unlike IRequest, none of its methods has a default, so an
 * implementation must supply every one, lifecycle methods included, even if only as empty bodies.
 */
package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import net.zalvovan.Session;

/**
 * A sign-in channel of the newer generation, under the name and code net.zalvovan.Channel gives
 * it, with the activity's lifecycle.
 */
public interface IChannel {
    boolean checkConfiguration();

    void print();

    String getCode();

    String getIdKey();

    String getName();

    boolean provideCancelOption();

    boolean provideOption();

    void initialize();

    void signIn(Session.ConnectToChannelListener listener);

    void autoSignIn(Session.ChannelSignInListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    void setChannel(String playerId, String targetPlayerId, String gameToken, Session.ConnectToChannelListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);
}
