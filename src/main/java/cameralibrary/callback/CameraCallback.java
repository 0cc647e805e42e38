package cameralibrary.callback;

import android.graphics.Bitmap;

/**
 * 相机界面回调
 */
public interface CameraCallback {
    void confirmState(int type);//确认状态回调

    void resetState(int type);//重置状态回调

    void stopVideo();//录像停止录制回调

    void setTip(String tip);//提示文字回调

    void startPreviewCallback();//开始预览回调

    /**
     * Coordinates arrive as floats; the boolean result goes back to whoever dispatched the focus
     * touch.
     */
    boolean handlerFoucs(float x, float y);//聚焦回调

    void playVideo(Bitmap firstFrame, String url);//视频地址，用于视频播放回调

    void showPicture(Bitmap bitmap, boolean isVertical);//拍照后展示图片
}
