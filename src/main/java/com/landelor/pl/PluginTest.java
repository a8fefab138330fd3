/*
 * Shows a short toast from any thread by posting it to ctx's UI thread, and sets state to 3 as
 * soon as the helper thread has started, before the toast appears.
 */
package com.landelor.pl;

import android.app.Activity;
import android.widget.Toast;

public class PluginTest {
    static int state;
       
    public static void toast(final Activity ctx, final String message) {
        Thread helper = new Thread() {
            public void run() {
                ctx.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        helper.start();
        state = 3;        
    }
}
