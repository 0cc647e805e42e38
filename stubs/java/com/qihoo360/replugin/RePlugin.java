// Stand-in for the RePlugin host library: the host application's hooks. The plug-in framework is
// ready once attachBaseContext and onCreate have both run.
package com.qihoo360.replugin;

import android.app.Application;
import android.content.res.Configuration;

public class RePlugin {
    private static Application host;
    private static boolean ready;
    private static Configuration configuration;

    public static boolean isReady() {
        return ready;
    }

    public static Application getHost() {
        return host;
    }

    public static class App {
        public static void attachBaseContext(Application application) {
            host = application;
        }

        public static void onCreate() {
            if (host == null) {
                throw new IllegalStateException("attachBaseContext must run first");
            }
            ready = true;
        }

        public static void onConfigurationChanged(Configuration newConfig) {
            configuration = new Configuration(newConfig);
        }
    }
}
