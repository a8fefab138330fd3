package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which these machines lack. It holds only what the
 * plug-in uses: the player activity and UnitySendMessage, which prints each message and keeps it
 * for the example and the tests to read.
 */
public class UnityPlayer {
    /**
     * Left null here; Unity assigns its player activity.
     */
    public static Activity currentActivity;
    /** Every message Unity received, in order, as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        messages.add(new String[] { gameObject, method, message });
    }
}
