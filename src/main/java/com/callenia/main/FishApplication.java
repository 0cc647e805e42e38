package com.callenia.main;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import java.io.File;

import chat.ccsdk.com.chat.config.SessionManager;
import com.qihoo360.replugin.RePlugin;
import com.sportlottery.sdk.replugin.SportInterfaceApplication;

public class FishApplication extends SportInterfaceApplication {
    private static FishApplication instance;
    public static FishApplication getInstance(){
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // RePlugin.App.attachBaseContext(this) runs right after the base context is attached, before onCreate.
        super.attachBaseContext(base);//RePlugin 初始化
        RePlugin.App.attachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        RePlugin.App.onCreate();//RePlugin 初始化
        // The game's picked pictures are copied here; the chat SDK's imInit points it at its own folder.
        SessionManager.getInstance().imageDir = new File(getFilesDir(), "image").getPath();
        // The static instance is set only at the end of onCreate, so getInstance returns null
        // before that.
        setInstance(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are passed on to RePlugin.App as well.
        RePlugin.App.onConfigurationChanged(newConfig);
    }
    public void setInstance(FishApplication application) {
        instance=application;
    }
}
