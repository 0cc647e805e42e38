// Java side of the native game stand-in (stubs/native/game.c): reads and clears the record of the
// calls the Java code made into the game library, one "Class.method(args)" line per call.
package org.cocos2dx.lib;

public class GameNativeRecord {
    static {
        System.loadLibrary("game");
    }

    public static native String[] calls();

    public static native void clear();
}
