// A stand-in for the DJI SDK's class unpacker, written from the app's callers: there is nothing
// to unpack here, so install returns.
package com.secneo.sdk;

import android.app.Application;

public class Helper {
    public static void install(Application application) {
    }
}
