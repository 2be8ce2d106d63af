// Stand-in for the online-services SDK's Java entry point, which is not ours: it lets the online
// build start and says that it was initialised, and does nothing more.
package com.epicgames.mobile.eossdk;

import android.app.Activity;
import android.util.Log;

public class EOSSDK {

    public static void init(Activity activity) {
        Log.i("EOSSDK", "init for " + activity.getClass().getName());
    }
}
