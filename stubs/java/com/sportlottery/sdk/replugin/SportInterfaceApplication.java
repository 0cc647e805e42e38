// Stand-in for the plug-in game SDK's Application base class.
package com.sportlottery.sdk.replugin;

import android.app.Application;

public class SportInterfaceApplication extends Application {
}
