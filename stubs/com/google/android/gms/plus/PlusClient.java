package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' Google+ client, a sign-in service these machines lack. The
 * host side gives it the device's signed-in account and the profiles visible to it through
 * setDeviceAccount; it answers on the main looper, as the real service does.
 */
public class PlusClient {
    /** Profiles per page of loadVisiblePeople. */
    public static final int PAGE_SIZE = 2;
    /** The OAuth scope that listing people needs. */
    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    private static Person account;
    private static List<Person> visiblePeople = Collections.emptyList();

    /** The device's signed-in Google account (null: none) and the profiles it sees. */
    public static void setDeviceAccount(Person signedIn, Person... visible) {
        account = signedIn;
        visiblePeople = Arrays.asList(visible);
    }

    public interface OnPeopleLoadedListener {
        void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
    }

    public static class Builder {
        private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
        private List<String> scopes = Collections.emptyList();

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * Ignores the actions, unlike Play services, where they set the app activity types the
         * client may write.
         */
        public Builder setActions(String... actions) {
            return this;
        }

        public Builder setScopes(String... scopes) {
            this.scopes = Arrays.asList(scopes);
            return this;
        }

        public PlusClient build() {
            return new PlusClient(callbacks, failedListener, scopes);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private final List<String> scopes;
    private boolean connected;

    private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener, List<String> scopes) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
        this.scopes = scopes;
    }

    public void connect() {
        mainHandler.post(new Runnable() {
            public void run() {
                if (account != null) {
                    connected = true;
                    callbacks.onConnected(null);
                } else {
                    // With no account it always reports SIGN_IN_REQUIRED, while Play services can
                    // report other failures.
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public Person getCurrentPerson() {
        return connected ? account : null;
    }

    /** pageToken is the index of the page's first profile; null asks for the first page. */
    public void loadVisiblePeople(final OnPeopleLoadedListener listener, final String pageToken) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!connected || !scopes.contains(PLUS_LOGIN)) {
                    listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null, null);
                    return;
                }
                // Page tokens here are decimal profile indexes, whereas Play services hands out
                // opaque tokens, so a token is valid only if the client gave it.
                int from = (pageToken == null) ? 0 : Integer.parseInt(pageToken);
                int to = Math.min(from + PAGE_SIZE, visiblePeople.size());
                String next = (to < visiblePeople.size()) ? String.valueOf(to) : null;
                listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS),
                        new PersonBuffer(visiblePeople.subList(from, to)), next);
            }
        });
    }
}
