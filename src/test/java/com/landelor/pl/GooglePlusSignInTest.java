/*
 * Robolectric tests of the plug-in's Google+ sign-in against the PlusClient stub. setDeviceAccount
 * fixes the account and the visible profiles, and createGooglePlusActivity connects. The stub
 * answers on the main looper, so each test runs that looper until the expected UnitySendMessage
 * call is recorded in UnityPlayer.messages. The tests cover the messages sent on success, the
 * account choice started when there is no account, silence when no object name is given, and the
 * error sent for a profile list after disconnect.
 */
package com.landelor.pl;

import static com.landelor.pl.UnityHostExample.idleUntil;
import static com.landelor.pl.UnityHostExample.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusSignInTest {
    static final Person ACCOUNT = new Person("100", "Ann", Person.ObjectType.PERSON, "https://example.com/100.png");
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
    }

    /** Signs in with ACCOUNT, which sees people and a page over two pages. */
    static void signIn() throws Exception {
        // Four visible profiles span two pages of PAGE_SIZE 2: Bob and the page first, then Cat.
        PlusClient.setDeviceAccount(ACCOUNT,
                new Person("101", "Bob \"B\"", Person.ObjectType.PERSON, "https://example.com/101.png"),
                new Person("200", "A Page", Person.ObjectType.PAGE, "https://example.com/200.png"),
                new Person("102", "Cat", Person.ObjectType.PERSON, "https://example.com/102.png"));
        GooglePlusActivity.createGooglePlusActivity("SomeObject");
        // The profiles callback is the last of the three messages, so its arrival means the whole
        // sign-in has finished.
        idleUntil(() -> received("getGooglePlusProfilesCallback") != null);
    }

    @Test
    public void signInSendsConnectionUserInfoAndProfiles() throws Exception {
        signIn();
        GooglePlusActivity plus = GooglePlusActivity.getGooglePlusActivity();
        // The connection progress dialog is the latest dialog created and is no longer showing
        // once connected.
        assertSame(plus.mConnectionProgressDialog, ShadowDialog.getLatestDialog());
        assertFalse(plus.mConnectionProgressDialog.isShowing());
        assertEquals(1, plus.isGooglePlusConnected());

        assertEquals(3, UnityPlayer.messages.size());
        // The order is the connection result, then the account as Person.toString, then the
        // profile list.
        assertArrayEquals(new String[] { "SomeObject", "onConnectionCallback", "{\"result\":\"OK\"}" }, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] { "SomeObject", "getGooglePlusUserInfo", ACCOUNT.toString() }, UnityPlayer.messages.get(1));
        assertEquals("getGooglePlusProfilesCallback", UnityPlayer.messages.get(2)[1]);

        JSONObject feed = new JSONObject(received("getGooglePlusProfilesCallback"));
        JSONArray items = feed.getJSONArray("items");
        // The PAGE entry is left out, so three entries over two pages give two items, Bob and Cat.
        // Bob's quotes survive the JSON round trip.
        assertEquals(2, feed.getInt("totalItems"));
        assertEquals(2, items.length());
        assertEquals("101", items.getJSONObject(0).getString("id"));
        assertEquals("Bob \"B\"", items.getJSONObject(0).getString("displayName"));
        assertEquals("https://example.com/101.png", items.getJSONObject(0).getJSONObject("image").getString("url"));
        assertEquals("102", items.getJSONObject(1).getString("id"));
    }

    @Test
    public void signInWithoutAccountStartsAccountChoice() throws Exception {
        PlusClient.setDeviceAccount(null);
        GooglePlusActivity.createGooglePlusActivity("SomeObject");
        idleUntil(() -> received("onConnectionCallback") != null);

        assertEquals("{\"error\":\"connection failed\"}", received("onConnectionCallback"));
        // 9000 is the request code handed to startResolutionForResult, which in the stub opens the
        // account chooser.
        assertEquals(9000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(0, GooglePlusActivity.getGooglePlusActivity().isGooglePlusConnected());
    }

    @Test
    public void noCallbackWithoutObjectName() throws Exception {
        PlusClient.setDeviceAccount(ACCOUNT);
        GooglePlusActivity.createGooglePlusActivity(null);
        // Waits for the connection itself, then runs the looper once more so that any callback
        // still queued would be recorded before the check.
        idleUntil(() -> GooglePlusActivity.getGooglePlusActivity().isGooglePlusConnected() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void profilesAfterDisconnectAnswerWithError() throws Exception {
        signIn();
        GooglePlusActivity.getGooglePlusActivity().disconnect();
        assertEquals(0, GooglePlusActivity.getGooglePlusActivity().isGooglePlusConnected());

        UnityPlayer.messages.clear();
        GooglePlusActivity.getGooglePlusProfiles();
        idleUntil(() -> received("getGooglePlusProfilesCallback") != null);
        // After disconnect the stub answers SIGN_IN_REQUIRED, whose code 4 ends the error text.
        assertEquals("Google+: Error listing people: 4",
                new JSONObject(received("getGooglePlusProfilesCallback")).getString("error"));
    }
}
