/*
 * Passes the activity, as a Context, to the native nativeInit method; the Java side does nothing
 * else.
 */
package com.fennelio.haradon.iab;

import android.app.Activity;
import android.content.Context;

public class InAppBilling {

    public static void init(Activity activity)
    {
        nativeInit(activity);
    }

    private static native void nativeInit(Context context);
}
