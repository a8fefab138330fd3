/*
 * Static bridge that Unity calls to sign in through a PlusClient, report results to a named Unity
 * object with UnitySendMessage, share text or a PNG, place a plus-one button, and keep a queue of
 * URLs in a SQLite tape. createGooglePlusActivity must run first. It stores the callback object
 * name and the current activity, builds the singleton and the client, then connects and starts
 * login on the UI thread. The singleton's connection callbacks then send user info and a paged
 * people list to Unity. Tape calls need openTape first; until then putRequestOnTape returns -1,
 * getRequestIDs an empty array, getRequest null, and deleteRequest does nothing.
 */
package com.landelor.pl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Not an Activity subclass: its one instance, made in createGooglePlusActivity, is the
 * PlusClient's connection and failure listener, and all UI work goes through parent_activity.
 */
public class GooglePlusActivity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    
    // Unity-Android Bridge
    static public Activity parent_activity;
    
    // tape db
    private static TapeDbAdapter tapeDbAdapter = null;
    /**
     * Holds the cursor from the last getRequestIDs() call. The next call and closeTape() close it.
     */
    private static Cursor tapeCursor = null;
    
    // google+
    public static final String INAPPBILLING_PUBLICKEY = "YOUR_BASE64_PUBLIC_KEY";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Set by createGooglePlusActivity and null until then, so getGooglePlusActivity returns null
     * before initialisation.
     */
    static public GooglePlusActivity GOOGLEPLUSACTIVITY = null;
    static String LOGTAG = "GOOGLE PLUS ACTIVITY";
    /**
     * Shared by all instance and static Google+ methods; the login, connection, profile and
     * shareOnGooglePlus paths dereference it, so createGooglePlusActivity must run before any of
     * them.
     */
    public static PlusClient mPlusClient;
    /**
     * Last failure from onConnectionFailed; loginToGooglePlus starts its resolution instead of
     * showing the dialog, and clears it only when sending that resolution throws.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Request codes passed with the resolution intent, the text share and the picture share; the
     * results arrive at parent_activity.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private static final int PLUS_ONE_REQUEST_CODE = 0;
    private static final int REQ_START_SHARE = 2;
    /**
     * Built on the UI thread in createGooglePlusActivity; whether it is showing tells
     * onConnectionFailed that a sign-in is under way and a resolution should be started.
     */
    ProgressDialog mConnectionProgressDialog;
    /**
     * Set to 1 in onConnected and 0 in onDisconnected; isGooglePlusConnected asks the client
     * instead of reading this.
     */
    private int connected_to_google_plus = 0;
    View google_plus_button = null;
    
    /**
     * Container for the plus-one button; every showGPlusOneButton call assigns a fresh
     * RelativeLayout, but only the first call attaches one to the activity.
     */
    public static ViewGroup vg;
    /**
     * Turns Security.verifyPurchase's boolean into 1 or 0, an int the Unity side can take.
     */
    public static int verifyPurchase(String publicKey, String signedData, String signature) {
        return Security.verifyPurchase(publicKey, signedData, signature) ? 1:0;
    }
    
    /**
     * Signs toSign: the hex of its encryption under MCrypt's key. Any exception is logged and gives
     * an empty string.
     */
    public static String getSignature(String toSign) {
        String signature = "";
        try {
            MCrypt mcrypt = new MCrypt();
            signature = MCrypt.bytesToHex(mcrypt.encrypt(toSign));
        } catch (Exception e) {
            Log.i(LOGTAG, "Exception in getSignature(): " + e.getMessage());
        }
        return signature;
    }
    
    /**
     * Zero until the first showGPlusOneButton call resolves the plusone_button layout; once it is
     * nonzero the button is already inflated and attached, so later calls only move, show or hide
     * it.
     */
    static int layoutID = 0;
    /**
     * show is a flag: 0 hides the button, any other value shows it with x as left margin and y as
     * top margin, in pixels.
     */
    public static void showGPlusOneButton (final int show, final int x, final int y) {
        // The helper thread only posts to the UI thread, where view creation and lookup have to
        // happen.
        Thread helper = new Thread() {
            public void run() {
                final Activity act = UnityPlayer.currentActivity;
                try {
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            // create relative layout as a container for plus-one button
                            ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            vg = new RelativeLayout(act);
                            // create plus-one button layout
                            if (layoutID == 0) {
                                layoutID = act.getResources().getIdentifier("plusone_button", "layout", act.getPackageName());
                                Log.i(LOGTAG, "Layout ID: " + layoutID);
                                // Inflated with attachToRoot false and then added by hand, so the
                                // inflated root view itself becomes the RelativeLayout's child.
                                View v = act.getLayoutInflater().inflate(layoutID, vg, false);
                                vg.addView(v);
                                act.addContentView(vg, vglp);
                            }
                            // The button is looked up by resource name across the whole activity,
                            // so it is found whether it was attached on this call or an earlier
                            // one.
                            int btnID = act.getResources().getIdentifier("plus_one_button", "id", act.getPackageName());
                            Log.i(LOGTAG, "BTN ID: " + btnID);
                            View btn = act.findViewById(btnID);
                            if (btn != null) {
                                Log.i(LOGTAG, "btn != NULL");
                                if (show != 0) {
                                    // apply specific params for positioning
                                    LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    btn_params.leftMargin = x;
                                    btn_params.topMargin = y;
                                    btn.setLayoutParams(btn_params);
                                }
                                // now, show or hide button
                                btn.setVisibility((show == 0) ? View.INVISIBLE : View.VISIBLE);
                            } else {
                                Log.i(LOGTAG, "btn == NULL");
                            }
                        }
                    });
                } catch(Exception ex) {
                    // Catches only failures while posting, such as a null current activity; the
                    // Runnable runs later on the UI thread, outside this try.
                    ex.printStackTrace();
                }
            }
        };
        helper.start();
    }
    
    /**
     * mkdirs also returns false when the album already exists, so the debug log does not alone
     * mean failure; the File is returned either way.
     */
    public static File getPictureStorageDir(String albumName) {        
        // Get the directory for the user's public pictures directory and try to create the album in it.
        File pictures_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(pictures_dir, albumName);
        if (!file.mkdirs()) {
            Log.d(LOGTAG, "getPictureStorageDir: Directory '" + pictures_dir.getAbsolutePath() + "/" + albumName + "' not created");
        }
        
        return file;
    }
    
     /**
     * Start the sharing flow for the given PNG picture and message.
     * 
     */    
    static public void sharePictureOnGooglePlus(byte[] PNG_data, String msg) {
        Log.d(LOGTAG, "sharePictureOnGooglePlus: START");
        // The bytes are decoded to a Bitmap and written again as PNG rather than copied straight
        // to the file.
        Bitmap bitmap = BitmapFactory.decodeByteArray(PNG_data, 0, PNG_data.length);
        File out;
        
        //Write file
        String filename = "for_share.png";
        try {
            // The file name never changes, so each share overwrites the previous picture in the
            // vr_screenshots album.
            out = new File(getPictureStorageDir("vr_screenshots"), filename);
            FileOutputStream fileOutputStream = new FileOutputStream(out);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

            try {
                // Quality 0 does not degrade the image: PNG is lossless and Bitmap.compress
                // ignores the quality hint for it.
                bitmap.compress(Bitmap.CompressFormat.PNG , 0, bos);
                bos.flush();
            } finally {
                // Closing the buffered stream also closes the file stream beneath it, even when
                // compress or flush throws. The later flush and close calls act on a closed stream.
                bos.close();
            }

            fileOutputStream.flush();
            fileOutputStream.close();
            
            Uri uri = Uri.parse("file://" + out.getAbsolutePath());
            PlusShare.Builder share = new PlusShare.Builder(parent_activity);
            share.setText(msg);
            share.addStream(uri);
            share.setType("image/png");
            // parent_activity must already be set by createGooglePlusActivity; the result returns
            // to that activity with REQ_START_SHARE.
            parent_activity.startActivityForResult(share.getIntent(), REQ_START_SHARE);

            // register for temporary deletion
            out.deleteOnExit();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(LOGTAG, "sharePictureOnGooglePlus: END");
    }
    
    
    /**
     * Name of the Unity object that receives every UnitySendMessage call here; while it is null
     * all those messages are skipped.
     */
    public static String callback_object_name = null;
    
    // init plugin
    static public void createGooglePlusActivity(String callback_obj_name) {
        // Must run before the other Google+ methods; a second call replaces the singleton and the
        // client without disconnecting the earlier client.
        callback_object_name = callback_obj_name;
        parent_activity = UnityPlayer.currentActivity;
        GOOGLEPLUSACTIVITY = new GooglePlusActivity();
                
        // The same object serves as connection and failure listener, so its onConnected and
        // onConnectionFailed receive this client's events.
        mPlusClient = new PlusClient.Builder(parent_activity, GOOGLEPLUSACTIVITY, GOOGLEPLUSACTIVITY)
        .setActions("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
        .setScopes("https://www.googleapis.com/auth/plus.login")  // Space separated list of scopes
        .build();
        
        Thread helper = new Thread() {
            public void run() {
                parent_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog is built on the UI thread before connect starts, because
                        // loginToGooglePlus and onConnectionFailed both read it.
                        GOOGLEPLUSACTIVITY.mConnectionProgressDialog = new ProgressDialog(parent_activity);
                        GOOGLEPLUSACTIVITY.mConnectionProgressDialog.setMessage("Signing in...");
                        mPlusClient.connect();
                        // Runs right after connect begins: the client is not yet connected and no
                        // failure is saved, so this only shows the "Signing in..." dialog, which
                        // onConnected later dismisses or onConnectionFailed uses to start a
                        // resolution.
                        GooglePlusActivity.getGooglePlusActivity().loginToGooglePlus();
                    }
                });
            }
        };
        helper.start();
    }
    
    public void disconnect()  {
        mPlusClient.disconnect();
    }
    
    static public GooglePlusActivity getGooglePlusActivity() {
        return GOOGLEPLUSACTIVITY;
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(LOGTAG, "Google+: connection failed");
        
        // With the dialog down the failure is only saved, and the next loginToGooglePlus call
        // starts its resolution.
        if (mConnectionProgressDialog.isShowing()) {
            // The user clicked the sign-in button already. Start to resolve
            // connection errors. Wait until onConnected() to dismiss the
            // connection dialog.
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(parent_activity, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, a new connect is tried and the
                    // dialog stays up for the next callback.
                    mPlusClient.connect();
                }
            } else {
                // No resolution will follow, so nothing else would dismiss the dialog.
                mConnectionProgressDialog.dismiss();
            }
        }
        
        // Save the intent so that we can start an activity when the user clicks
        // the sign-in button.
        mConnectionResult = result;
        
        // call unity callback
        if (callback_object_name != null)  {
            // Unity hears of the failure in every case, even while a resolution started above is
            // still running.
            UnityPlayer.UnitySendMessage(callback_object_name, "onConnectionCallback", "{\"error\":\"connection failed\"}");
        }
        
        // Gives input focus back to the activity's root view, as onConnected does too.
        parent_activity.getWindow().getDecorView().getRootView().requestFocus();        
    }
    
    @Override
    public void onConnected(Bundle connectionHint) {
        // dismiss is called whether or not the dialog is showing.
        mConnectionProgressDialog.dismiss();        
        Log.d(LOGTAG, "Google+: connected");
        
        if (callback_object_name != null) {
            UnityPlayer.UnitySendMessage(callback_object_name, "onConnectionCallback", "{\"result\":\"OK\"}");
        }        
        
        // User info first, then the paged people list; each sends its own Unity message.
        getGooglePlusUserInfo();
        getGooglePlusProfiles();
        
        connected_to_google_plus = 1;
        parent_activity.getWindow().getDecorView().getRootView().requestFocus();
    }
    
    @Override
    public void onDisconnected() {
        Log.d(LOGTAG, "Google+: disconnected");
        connected_to_google_plus = 0;
    }
    
    /**
     * Queries the client on each use rather than reading connected_to_google_plus, and returns 1
     * or 0 for Unity.
     */
    public int isGooglePlusConnected() {
        if (mPlusClient.isConnected()) {
            Log.i(LOGTAG, "isGooglePlusConnected(): CONNECTED");
        }
        else {
            Log.i(LOGTAG, "isGooglePlusConnected(): NOT CONNECTED");
        }
        return (mPlusClient.isConnected()) ? 1 : 0;
    }
    
    /**
     * Does nothing while connected or while the dialog is already up; otherwise shows the dialog
     * on a first attempt or starts the saved failure's resolution, and only logs exceptions.
     */
    public void loginToGooglePlus() {
        try{
            if (!mPlusClient.isConnected()) {
                if (mConnectionProgressDialog == null || !mConnectionProgressDialog.isShowing()) {
                    if (mConnectionResult == null) {
                        // Start the progress dialog and connect once we receive a callback
                        mConnectionProgressDialog.show();
                    } else {
                        // Resolve the saved connection error.
                        try {
                            mConnectionResult.startResolutionForResult(parent_activity, REQUEST_CODE_RESOLVE_ERR);
                        } catch (IntentSender.SendIntentException e) {
                            // Error occured, call connect again.
                            mConnectionResult = null;
                            // With the saved result cleared, the next call shows the dialog
                            // instead of retrying the same failed intent.
                            mPlusClient.connect();
                        }
                    }                
                }
            }
        }
        catch(Exception e){
            Log.e(LOGTAG, "TransparentActivity:loginToGooglePlus exception: " + e.getMessage());
        }
    }    
    
    /**
     * Builds one JSON people feed across all pages with a single listener that holds the builder,
     * the comma flag and the count; the listener hands itself to each next page load, so that
     * state carries over. Unity receives the feed once, after the last page, or an error from the
     * first page that fails.
     */
    static
    void getGooglePlusProfiles() {
        try {
            mPlusClient.loadVisiblePeople(new PlusClient.OnPeopleLoadedListener() {
                // True until the first person is written; every later item is preceded by a comma.
                Boolean gpp_first = true;
                // Counts only PERSON entries; pages are skipped and not counted, and the total is
                // sent as totalItems.
                Integer gpp_total_items = 0;
                // Opening of the feed; onPeopleLoaded closes the array and object once
                // nextPageToken is null.
                StringBuilder gpp_sb = new StringBuilder("{\"kind\": \"plus#peopleFeed\",\"items\": [");
                // Appends the PERSON entries of one page; the finally closes the buffer whether
                // the loop ends or throws.
                void fetchPeople(ConnectionResult status, PersonBuffer personBuffer) {
                    if (status.getErrorCode() == ConnectionResult.SUCCESS) {
                        try {
                            int count = personBuffer.getCount();
                            for (int i = 0; i < count; i++) {
                                Person p = personBuffer.get(i);
                                // filter out the pages
                                if (p.getObjectType() == Person.ObjectType.PERSON) {
                                    gpp_total_items++;
                                    if (gpp_first) {
                                        gpp_first = false;
                                    } else {
                                        gpp_sb.append(",");
                                    }
                                    
                                    Log.i(LOGTAG, "onPeopleLoaded(): ADDED PROFILE: " + p.getDisplayName() + " (" + p.getId() + ")");
                                    
                                    gpp_sb.append("{");
                                    gpp_sb.append("\"objectType\": \"person\",");
                                    gpp_sb.append("\"id\": \"" + p.getId() + "\",");
                                    // JSONObject.quote supplies the surrounding quotes and escapes
                                    // characters such as quotes in the name; id and image url are
                                    // concatenated directly.
                                    gpp_sb.append("\"displayName\": " + JSONObject.quote(p.getDisplayName()) + ",");
                                    
                                    Person.Image pi = p.getImage();
                                    gpp_sb.append("\"image\": {\"url\":\"" + pi.getUrl() + "\"}");
                                    gpp_sb.append("}");
                                } else {
                                    Log.i(LOGTAG, "onPeopleLoaded(): SKIPPED PAGE's PROFILE: " + p.getDisplayName());
                                }
                            }
                        } finally {
                            personBuffer.close();
                        }
                    } else {
                        Log.e(LOGTAG, "Google+: Error listing people: " + status.getErrorCode());
                        if (callback_object_name != null) {
                            UnityPlayer.UnitySendMessage(callback_object_name, "getGooglePlusProfilesCallback", "{\"error\":\"Google+: Error listing people: " + status.getErrorCode() + "\"}");
                        }
                    }
                }
    
                public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {
                    // A failed page reaches fetchPeople's error branch, which answers Unity, and
                    // ends paging.
                    fetchPeople(status, personBuffer);
                    if (status.getErrorCode() == ConnectionResult.SUCCESS) {
                        if (nextPageToken != null) {
                            // Passing this keeps gpp_sb, gpp_first and the count for the next
                            // page.
                            mPlusClient.loadVisiblePeople(this, nextPageToken);
                        } else {
                            // Example: pages holding 2 and then 1 persons give three
                            // comma-separated items and totalItems 3; with no persons at all the
                            // result is an empty items array and totalItems 0.
                            gpp_sb.append("],");
                            gpp_sb.append("\"totalItems\": " + gpp_total_items);
                            gpp_sb.append("}");
                            if (callback_object_name != null) {
                                UnityPlayer.UnitySendMessage(callback_object_name, "getGooglePlusProfilesCallback", gpp_sb.toString());
                            }
                        }
                    }
                }
            }, null);
        }
        catch(Exception e){
            // Catches only errors while starting the first load; later pages are requested from
            // inside the callback.
            e.printStackTrace();
        }

    }
     
    
    /**
     * Sends Person.toString() as the payload; any exception is logged and Unity then gets no
     * message.
     */
    static
    void getGooglePlusUserInfo() {
        try {
            Person pers = mPlusClient.getCurrentPerson();
            String json = pers.toString();
            if (callback_object_name != null) {
                UnityPlayer.UnitySendMessage(callback_object_name, "getGooglePlusUserInfo", json);
            }               
        }
        catch(Exception e){
            Log.e(LOGTAG, "TransparentActivity:getGooglePlusUserInfo exception: " + e.getMessage());
        }
    }
    
    /**
     * A null mime falls back to text/plain; a null or empty google_user_id shares with no preset
     * recipient.
     */
    void shareOnGooglePlus(String google_user_id, String google_user_display_name, String text, String url, String mime) {
        String mime_type = (mime == null) ? "text/plain" : mime;
        try {
            PlusShare.Builder builder = new PlusShare.Builder(parent_activity, mPlusClient)
            .setType(mime_type)
            .setText(text)
            .setContentUrl(Uri.parse(url));
            
            if (google_user_id != null && !"".equals(google_user_id)) {
                // Specify who we want to share this post with.
                // Note that this can be called multiple times to share
                // with multiple people or a circle of people.
                List<Person> recipients = new ArrayList<Person>();
                // args: person_id, display name can be anything
                Person person = PlusShare.createPerson(google_user_id, google_user_display_name);
                recipients.add(person);
                builder.setRecipients(recipients);            
            }

            // setPackage limits the intent to that one package; if nothing there handles it,
            // startActivityForResult throws and the catch only logs it.
            Intent shareIntent = builder.getIntent().setPackage("com.google.android.apps.plus");
            parent_activity.startActivityForResult(shareIntent, PLUS_ONE_REQUEST_CODE);            
        }
        catch(Exception e) {
            Log.e(LOGTAG, "shareOnGooglePlus exception: " + e.getMessage());
        }
    }
    
    //==== Tape DB Methods =============================================
    
    public static void openTape() {
        // Opens only once; repeated calls keep the existing adapter and database.
        if(tapeDbAdapter == null) {
            tapeDbAdapter = new TapeDbAdapter(UnityPlayer.currentActivity);
            tapeDbAdapter.open();
        }
    }
    
    /**
     * Releases the database and any cursor left by getRequestIDs; a later openTape builds a fresh
     * adapter.
     */
    public static void closeTape() {
        if(tapeDbAdapter != null) {
            tapeDbAdapter.close();
            tapeDbAdapter = null;
        }
        if(tapeCursor != null) {
            tapeCursor.close();
        }
        tapeCursor = null;
    }
    
    /**
     * Returns the new row id cast to int, or -1 when the tape is not open or the insert throws;
     * SQLiteDatabase.insert itself also returns -1 when it fails.
     */
    public static int putRequestOnTape(String url) {
        int id = -1;
        if(tapeDbAdapter != null) {
            try {
                id = (int)tapeDbAdapter.insertRequest(url);
            } catch (Exception e) {
                Log.e(LOGTAG, "Plugin::putRequestOnTape(), error:" + e.getMessage());
            }
        } else {
            Log.e(LOGTAG, "Plugin::putRequestOnTape(), error: tape not opened yet");
        }
        return id;
    }
    
    /**
     * Closes the previous cursor before querying again, so at most one stays open; the new one
     * remains open after return until the next call or closeTape.
     */
    public static int[] getRequestIDs() {
        int[] arr;
        if(tapeDbAdapter != null) {
            if(tapeCursor != null) {
                tapeCursor.close();
            }
            tapeCursor = tapeDbAdapter.getAllRequests();
        } else {
            arr = new int[0];
            return arr;
        }
        // check Cursor
        if(tapeCursor != null && tapeCursor.moveToFirst()) {
            arr = new int[tapeCursor.getCount()];
        } else {
            arr = new int[0];
            return arr;
        }
        int i = 0;
        do {
            // Column 0 is _id in getAllRequests' projection; ids beyond int range would wrap in
            // this cast.
            arr[i++] = (int)tapeCursor.getLong(TapeDbAdapter.ID_COLUMN);
        } while(tapeCursor.moveToNext());
        return arr;
    }
    
    /**
     * Returns the stored url, or null when the tape is closed or no row has that id.
     */
    public static String getRequest(int id) {
        if(tapeDbAdapter != null) {
            TapeDbAdapter.UrlRequest request = tapeDbAdapter.getRequest(id);
            if(request != null) {
                return request.url;
            }
        }
        return null;
    }
    
    /**
     * No effect when the tape is closed or no row matches; the adapter's boolean result is
     * dropped.
     */
    public static void deleteRequest(int id) {
        if(tapeDbAdapter != null) {
            tapeDbAdapter.deleteRequest(id);
        }
    }    
}
