// Stand-in for the Cocos2d-x engine's GL view: a GLSurfaceView whose GL-thread work runs, in order,
// on one thread of its own (no renderer draws anything).
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final HandlerThread glThread = new HandlerThread("GLThread");
    private final Handler glHandler;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }

    @Override
    public void queueEvent(Runnable r) {
        glHandler.post(r);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    void quit() {
        glThread.quitSafely();
    }
}
