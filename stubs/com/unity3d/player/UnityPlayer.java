// Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), which this plug-in code runs inside.
// Unity is not rebuilt here: this holds the current activity and records each UnitySendMessage,
// printing it, so that a run or a test can read what the Java side sends back to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    private static final List<String[]> messages = new ArrayList<>();

    /**
     * Unity calls that GameObject's method in the running scene with the message; here no game
     * object receives it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
        }
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    /** The messages sent so far, each as {gameObject, method, message}, oldest first. */
    public static List<String[]> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
