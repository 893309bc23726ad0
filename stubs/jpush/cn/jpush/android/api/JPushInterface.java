/*
 * Stand-in for the JPush Android SDK's JPushInterface, which no registry here serves.
 * It holds the three calls the app makes: debug mode, init, and a registration id that is made
 * once per install and kept in the app's preferences. It receives no pushes.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class JPushInterface {
    private static final String PREFS = "jpush_stub";
    private static boolean debugMode;
    private static Context appContext;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        getRegistrationID(appContext);
    }

    public static String getRegistrationID(Context context) {
        Context ctx = appContext != null ? appContext : context.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        return id;
    }
}
