/*
 * Debug logging switch: Log.d runs only when debug is true; it returns 0.
 */
package com.zenrilin.activity;

import android.util.Log;

public class LogUtil {

    private static boolean debug = false;

    public static int d(String tag, String msg){
        if(debug)
            Log.d(tag,msg);
        return 0;
    }

}
