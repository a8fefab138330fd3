/*
 * Robolectric tests of the plug-in's Google+ sharing and +1 button, run after a stubbed sign-in so
 * GooglePlusActivity has a connected client. Each test calls the plug-in as Unity would, then
 * reads what it started from the shadow activity. For sharing, that is the intent with its request
 * code, type and extras. For the +1 button, it is the view's visibility and margins once the main
 * looper has run.
 */
package com.landelor.pl;

import static com.landelor.pl.UnityHostExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.plus.PlusShare;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusShareTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in reaches the host through this static field, so it must point at this test's
        // activity before sign-in. Clearing the static message list keeps an earlier test's
        // profiles callback from ending signIn's wait at once.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        GooglePlusSignInTest.signIn();
    }

    @Test
    public void shareStartsGooglePlusWithTextUrlAndRecipient() {
        GooglePlusActivity plus = GooglePlusActivity.getGooglePlusActivity();
        // Takes the recipient id and name, text, URL and a null type. The assertions show that a
        // null type falls back to text/plain and that the intent goes to the Google+ package with
        // request code 0.
        plus.shareOnGooglePlus("101", "Bob", "I scored 42", "https://example.com/game", null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        assertEquals("com.google.android.apps.plus", started.intent.getPackage());
        assertEquals("text/plain", started.intent.getType());
        assertEquals("I scored 42", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://example.com/game", started.intent.getStringExtra(PlusShare.EXTRA_CONTENT_URL));
        assertEquals(Collections.singletonList("101"), started.intent.getStringArrayListExtra(PlusShare.EXTRA_RECIPIENT_IDS));

        // An empty recipient id leaves the recipient extra out, and an explicit type replaces
        // text/plain.
        plus.shareOnGooglePlus("", "", "Hi", "https://example.com/game", "text/html");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("text/html", started.intent.getType());
        assertFalse(started.intent.hasExtra(PlusShare.EXTRA_RECIPIENT_IDS));
    }

    @Test
    public void pictureShareWritesThePngAndStartsShare() {
        GooglePlusActivity.sharePictureOnGooglePlus(UnityHostExample.png(), "My screenshot");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "vr_screenshots/for_share.png");
        assertEquals(4, BitmapFactory.decodeFile(file.getAbsolutePath()).getWidth());

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals("image/png", started.intent.getType());
        assertEquals("My screenshot", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + file.getAbsolutePath()), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void plusOneButtonShowsHidesAndMoves() throws Exception {
        // Looked up by name at run time, so the test needs no generated R field for the button.
        final int id = activity.getResources().getIdentifier("plus_one_button", "id", activity.getPackageName());
        // Flag 1 shows and 0 hides. The view is changed on the UI thread, so the test runs the
        // main looper until the change appears.
        GooglePlusActivity.showGPlusOneButton(1, 10, 20);
        idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE);
        final View button = activity.findViewById(id);
        assertEquals(10, ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin);
        assertEquals(20, ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).topMargin);

        GooglePlusActivity.showGPlusOneButton(0, 0, 0);
        idleUntil(() -> button.getVisibility() == View.INVISIBLE);
        GooglePlusActivity.showGPlusOneButton(1, 30, 40);
        idleUntil(() -> button.getVisibility() == View.VISIBLE);
        // Showing again reuses the same view and only moves its margins, so the content view still
        // holds a single child.
        assertSame(button, activity.findViewById(id));
        assertEquals(30, ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin);
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
