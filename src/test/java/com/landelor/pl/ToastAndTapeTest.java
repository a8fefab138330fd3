/*
 * Robolectric tests of the plug-in's toast call and its request tape, a store of URL requests. The
 * tape is reached through GooglePlusActivity's static methods or directly through TapeDbAdapter.
 * The tape must be opened before requests go onto it. Ids come back in insertion order, and a
 * deleted id reads as null.
 */
package com.landelor.pl;

import static com.landelor.pl.UnityHostExample.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastAndTapeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Closing here means each test starts with a closed tape, whatever ran before.
        GooglePlusActivity.closeTape();
    }

    @Test
    public void toastShowsTheMessage() throws Exception {
        PluginTest.toast(activity, "Hello from Unity");
        // state is checked right after the call, before the looper runs. The toast text appears
        // only once the main looper is idled.
        assertEquals(3, PluginTest.state);
        idleUntil(() -> "Hello from Unity".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tapeKeepsRequestsUntilDeleted() {
        // CloseGuard errors count closeables that were never closed, so an unchanged count shows
        // closeTape released the database.
        int openBefore = ShadowCloseGuard.getErrors().size();
        GooglePlusActivity.openTape();
        int first = GooglePlusActivity.putRequestOnTape("https://example.com/a");
        int second = GooglePlusActivity.putRequestOnTape("https://example.com/b");
        assertArrayEquals(new int[] { first, second }, GooglePlusActivity.getRequestIDs());
        assertEquals("https://example.com/b", GooglePlusActivity.getRequest(second));

        GooglePlusActivity.deleteRequest(first);
        assertNull(GooglePlusActivity.getRequest(first));
        assertArrayEquals(new int[] { second }, GooglePlusActivity.getRequestIDs());
        GooglePlusActivity.closeTape();
        assertEquals(openBefore, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void tapeRefusesRequestsBeforeItIsOpened() {
        // Before openTape, a put answers -1 and the id list stays empty.
        assertEquals(-1, GooglePlusActivity.putRequestOnTape("https://example.com/a"));
        assertEquals(0, GooglePlusActivity.getRequestIDs().length);
    }

    @Test
    public void updateRequestChangesUrlAndState() {
        TapeDbAdapter tape = new TapeDbAdapter(activity).open();
        long id = tape.insertRequest("https://example.com/a");
        // updateRequest accepts a UrlRequest or an id, URL and state. It returns false when no row
        // has that id.
        assertTrue(tape.updateRequest(new TapeDbAdapter.UrlRequest(id, "https://example.com/b", TapeDbAdapter.COMPLETED_DONE)));
        TapeDbAdapter.UrlRequest request = tape.getRequest(id);
        assertEquals("https://example.com/b", request.url);
        assertEquals(TapeDbAdapter.COMPLETED_DONE, request.completed);
        assertFalse(tape.updateRequest(id + 1, "https://example.com/c", TapeDbAdapter.COMPLETED_NEW));
        tape.close();
    }
}
