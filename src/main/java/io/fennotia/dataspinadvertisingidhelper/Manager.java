/*
 * Looks up the device advertising ID on a new background thread and passes it to the Unity object
 * DataspinManager through its OnGetAdvertisingId message, sending "-1" instead if the lookup
 * throws.
 */
package io.fennotia.dataspinadvertisingidhelper;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Manager {
    /**
     * Stays empty until a lookup succeeds, and is written from the worker thread.
     */
    public static String advertisingId = "";
    public static Context context;

    /**
     * Returns at once, so callers get the ID later through the Unity message rather than from this
     * method.
     */
    public static void GetId(Context context_) {
        context = context_;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingId = adInfo.getId();

                    Log.d("DataspinAdId", "Id retrieved: " + advertisingId);
                    UnityPlayer.UnitySendMessage("DataspinManager", "OnGetAdvertisingId", advertisingId);
                }
                catch (Exception e) {
                    Log.d("DataspinAdId", "Failed to get id!");
                    // "-1" marks failure, so the Unity side gets a message on either path.
                    UnityPlayer.UnitySendMessage("DataspinManager", "OnGetAdvertisingId", "-1");
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
