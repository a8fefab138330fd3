/*
 * Binds to Google Play services' advertising-id service and waits on a one-slot queue for the
 * binder that onServiceConnected delivers. It then sends one raw binder transaction and reads the
 * id string from the reply. The calling thread blocks on the queue while the main thread delivers
 * the connection. Calls run in order: bind, poll, transact, then release the parcels and unbind in
 * the finally block.
 */
package io.fennotia.dataspinadvertisingidhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service on the device.
 */
public class AdvertisingIdClient {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;

    public static final class AdInfo {
        private final String advertisingId;

        AdInfo(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    /**
     * Blocks until the service answers, so it must not run on the main thread, which delivers the
     * binder. Throws when the service cannot be bound or the call fails.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Looper.myLooper() is null on a thread without a looper, so such a thread passes this
        // check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAdvertisingIdInfo called on the main thread");
        }
        // Capacity one: only the first binder is kept, and offer drops a later one instead of
        // blocking the main thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Called on the main thread; it hands the binder to the caller thread blocked in
                // poll.
                binders.offer(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // setPackage limits the implicit intent to Google Play services, since bindService refuses
        // implicit intents that name no package on newer Android.
        Intent intent = new Intent(ACTION).setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("advertising-id service not available");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Waits at most 10 seconds; null means the service never connected and becomes an
            // IOException.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("advertising-id service did not connect");
            }
            // The token and transaction code 1 must match what the service expects, or it rejects
            // the call.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // Throws if the service wrote an exception into the reply; otherwise the next value is
            // the id string.
            reply.readException();
            return new AdInfo(reply.readString());
        } finally {
            // Runs on every exit from the try, timeout included, so the parcels are returned and
            // the binding is released.
            reply.recycle();
            data.recycle();
            context.unbindService(connection);
        }
    }
}
