/*
 * Shared helpers for the other tests, plus one walk-through of the whole plug-in. idleUntil drives
 * Robolectric's main looper, where the plug-in and the stubs post their work. received reads the
 * messages recorded by the UnityPlayer class, and png builds a small image. runAsUnity calls
 * toast, the tape, Google+ sign-in, sharing, the +1 button, purchase checks and the advertising id
 * in turn, printing each result. Its only checks are the waits.
 */
package com.landelor.pl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.PlusClient;
import com.unity3d.player.UnityPlayer;

import io.fennotia.dataspinadvertisingidhelper.Manager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Unity's part: an Activity stands for Unity's player activity, and the plug-in's static
 * calls are made as a Unity script makes them. Run it with
 * mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** Runs the main looper, as Unity's player does, until done holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The ten-second deadline runs from the first check. Each pass runs every due main-looper
        // task, then sleeps 10 ms so work on other threads can progress before the next check.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the plug-in");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The last message Unity received for this method, or null. */
    static String received(String method) {
        // Iterates under the list's own lock; m[1] is the method name and m[2] the payload. The
        // last match wins, so a repeated callback gives its newest payload.
        synchronized (UnityPlayer.messages) {
            String message = null;
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals(method)) {
                    message = m[2];
                }
            }
            return message;
        }
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Makes a blank 4×4 ARGB image. The quality of 100 has no effect for PNG, which is
        // lossless.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void runAsUnity() throws Exception {
        final Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // Must be set before any plug-in call, because the plug-in reaches the host activity
        // through this static field.
        UnityPlayer.currentActivity = player;

        PluginTest.toast(player, "Hello from Unity");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", state " + PluginTest.state);

        // Two requests go on the tape, one is read back and deleted, then the tape is closed so
        // the database is released.
        GooglePlusActivity.openTape();
        int id = GooglePlusActivity.putRequestOnTape("https://example.com/score?value=42");
        GooglePlusActivity.putRequestOnTape("https://example.com/score?value=43");
        System.out.println("tape: ids " + Arrays.toString(GooglePlusActivity.getRequestIDs()) + ", request " + id + " = " + GooglePlusActivity.getRequest(id));
        GooglePlusActivity.deleteRequest(id);
        System.out.println("tape: after delete " + Arrays.toString(GooglePlusActivity.getRequestIDs()));
        GooglePlusActivity.closeTape();

        // The wait on the profiles callback ensures the connection result, user info and profiles
        // have all arrived before sharing starts.
        PlusClient.setDeviceAccount(new Person("100", "Ann Player", Person.ObjectType.PERSON, "https://example.com/ann.png"),
                new Person("101", "Bob", Person.ObjectType.PERSON, "https://example.com/bob.png"),
                new Person("200", "A Page", Person.ObjectType.PAGE, "https://example.com/page.png"),
                new Person("102", "Cat", Person.ObjectType.PERSON, "https://example.com/cat.png"));
        GooglePlusActivity.createGooglePlusActivity("SomeObject");
        idleUntil(() -> received("getGooglePlusProfilesCallback") != null);
        GooglePlusActivity plus = GooglePlusActivity.getGooglePlusActivity();
        System.out.println("isGooglePlusConnected: " + plus.isGooglePlusConnected());

        plus.shareOnGooglePlus("101", "Bob", "I scored 42", "https://example.com/game", null);
        // The shadow activity only records started intents without running them, and each getNext
        // call takes the next one in start order.
        System.out.println("share started: " + shadowOf(player).getNextStartedActivityForResult().intent.getExtras());
        GooglePlusActivity.sharePictureOnGooglePlus(png(), "My screenshot");
        System.out.println("picture share started: " + shadowOf(player).getNextStartedActivityForResult().intent.getExtras());

        GooglePlusActivity.showGPlusOneButton(1, 40, 60);
        final int buttonId = player.getResources().getIdentifier("plus_one_button", "id", player.getPackageName());
        idleUntil(() -> player.findViewById(buttonId) != null && player.findViewById(buttonId).getVisibility() == View.VISIBLE);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) player.findViewById(buttonId).getLayoutParams();
        System.out.println("+1 button shown at " + margins.leftMargin + ", " + margins.topMargin);

        // With the placeholder key, PurchaseAndSignatureTest shows this answer is 0.
        System.out.println("verifyPurchase: " + GooglePlusActivity.verifyPurchase(GooglePlusActivity.INAPPBILLING_PUBLICKEY, "{\"orderId\":\"1\"}", "c2lnbmF0dXJl"));
        System.out.println("getSignature: " + GooglePlusActivity.getSignature("player=100&score=42"));

        // Registers the stub binder that bindService hands back, so the lookup behind
        // Manager.GetId receives this id.
        shadowOf(player.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdService("38400000-8cf0-11bd-b23e-10b96e40000d"));
        Manager.GetId(player);
        // Manager answers Unity through OnGetAdvertisingId, so the walk-through ends once that
        // message arrives.
        idleUntil(() -> received("OnGetAdvertisingId") != null);
    }
}
