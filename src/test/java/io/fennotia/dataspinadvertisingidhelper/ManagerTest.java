/*
 * Robolectric tests of Manager.GetId, which sends the device's advertising id to the Unity object
 * DataspinManager through OnGetAdvertisingId. One test supplies the AdvertisingIdService stub as
 * the bound service. The other makes the advertising-id action unbindable and expects "-1".
 */
package io.fennotia.dataspinadvertisingidhelper;

import static com.landelor.pl.UnityHostExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private Application device;

    @Before
    public void setUp() {
        device = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
    }

    private String idSentToUnity() throws InterruptedException {
        Manager.GetId(device);
        // The answer arrives only as the main looper runs, and setUp cleared the list, so the
        // first message is the answer.
        idleUntil(() -> !UnityPlayer.messages.isEmpty());
        String[] message = UnityPlayer.messages.get(0);
        assertEquals("DataspinManager", message[0]);
        assertEquals("OnGetAdvertisingId", message[1]);
        return message[2];
    }

    @Test
    public void unityReceivesTheDevicesAdvertisingId() throws Exception {
        shadowOf(device).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdService("5a1f0c3e-1111-4c2b-9d4e-0123456789ab"));
        assertEquals("5a1f0c3e-1111-4c2b-9d4e-0123456789ab", idSentToUnity());
        // The id is also kept in Manager's static advertisingId field.
        assertEquals("5a1f0c3e-1111-4c2b-9d4e-0123456789ab", Manager.advertisingId);
    }

    @Test
    public void unityReceivesMinusOneWithoutTheService() throws Exception {
        // bindService then returns false, and Unity receives "-1" in place of an id.
        shadowOf(device).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        assertEquals("-1", idSentToUnity());
    }
}
