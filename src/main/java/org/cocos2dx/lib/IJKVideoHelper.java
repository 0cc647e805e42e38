/*
 * Embeds an ijkplayer video surface in a Cocos2dx FrameLayout and exposes it to native code
 * through static methods that share one set of static fields. SetVideoPath or SetCGVideoPath
 * records the source, either a URL in mPath or a local file with mPath null, and then
 * createVideoWidget queues a message for VideoHandler. The handler either builds the SurfaceView,
 * whose surfaceChanged callback then calls load, or calls load at once if the view already exists.
 * load replaces the player, sets the source and display, and prepares asynchronously. Frame, scale
 * and translation are cached so that views created later use them, and changes to an existing view
 * are posted to the main looper. The constructor must run before any queuing call, because it
 * creates mVideoHandler and sets selfObj.
 */
package org.cocos2dx.lib;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IJKVideoHelper {
	/**
	 * Passed as the "mediacodec" option in createPlayer, so a change applies only to players
	 * created after it.
	 */
	public static int mediacodec=0;
	public static void setMediacodec(int value)
	{
		mediacodec=value;
	}
	private IMediaPlayer.OnCompletionListener mOnCompletionListener;
	/**
	 * Reports end of playback to native code with the value 11.
	 */
	private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
		public void onCompletion(IMediaPlayer mp) {
			RendingStart(11);
		}
	};
	public static FileDescriptor fd;
	public static File file;
	public static int iCount = 0;
	public static int iTcpAeg = 0;
	public static int iTcpSum = 0;
	private static Cocos2dxActivity mActivity;
	/**
	 * After createPlayer this and mMediaPlayer refer to the same player; this one gives the
	 * ijk-specific speed, cache and TCP statistics, and it is null whenever there is no player.
	 */
	private static IjkMediaPlayer mIjkMediaPlayer;
	private static FrameLayout mLayout;
	private static IMediaPlayer mMediaPlayer;

	/**
	 * Holds an rtmp or http(s) URL, or null when the local file in file is the source; load uses
	 * this to choose between them.
	 */
	public static String mPath = "";
	public static String mUrl;
	public static float mScaleX = 1.0f;
	public static float mScaleY = 1.0f;
	public static int mTeft = 0;
	public static int mTop = 0;
	public static float mTranslationX = 0;
	public static float mTranslationY = 0;
	/**
	 * Default view size, used until JNI_SetFrame replaces it.
	 */
	public static int mWidth = 720;
	public static int mHeight = 500;
	private static final int PlayCG = 7;
	/**
	 * The only video view; whether it is null decides between building a view and reloading in
	 * _createVideoView.
	 */
	public static SurfaceView mtextureview;

	static VideoHandler mVideoHandler;

	public static IJKVideoHelper selfObj = null;
	public static ScheduledExecutorService service;
	private static final int VideoTaskCreate = 0;

	@SuppressWarnings("unused")
	private static final int VideoTaskRemove = 1;

	@SuppressWarnings("unused")
	private static final int VideoTaskSetSource = 2;

	@SuppressWarnings("unused")
	private static final int VideoTaskSetRect = 3;

	@SuppressWarnings("unused")
	private static final int VideoTaskStart = 4;

	@SuppressWarnings("unused")
	private static final int VideoTaskPause = 5;

	private static final int onlineReplay = 6;
	private static final int restart = 8;
	/**
	 * Incremented on each createVideoWidget call, which returns the value from before the
	 * increment.
	 */
	private static int videoTag;
	private IMediaPlayer.OnInfoListener mOnInfoListener;
	/**
	 * Forwards to the optional mOnInfoListener first, then logs the codes it knows; code 3 also
	 * notifies native code with RendingStart(1). It returns true for every code.
	 */
	private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			if (IJKVideoHelper.this.mOnInfoListener != null)
				IJKVideoHelper.this.mOnInfoListener.onInfo(mp, what, extra);
			switch (what) {
			case 700:
				Log.d("ContentValues", "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
				break;
			case 702:
				Log.d("ContentValues", "MEDIA_INFO_BUFFERING_END:");
				break;
			case 701:
				Log.d("ContentValues", "MEDIA_INFO_BUFFERING_START:");
				break;
			case 800:
				Log.d("ContentValues", "MEDIA_INFO_BAD_INTERLEAVING:");
				break;
			case 801:
				Log.d("ContentValues", "MEDIA_INFO_NOT_SEEKABLE:");
				break;
			case 802:
				Log.d("ContentValues", "MEDIA_INFO_METADATA_UPDATE:");
				break;
			case 901:
				Log.d("ContentValues", "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
				break;
			case 902:
				Log.d("ContentValues", "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
				break;
			case 10001:
				Log.d("ContentValues", "MEDIA_INFO_VIDEO_ROTATION_CHANGED: "
						+ extra);
				break;
			case 10002:
				Log.d("ContentValues", "MEDIA_INFO_AUDIO_RENDERING_START:");
				break;
			case 703:
				Log.d("ContentValues", "MEDIA_INFO_NETWORK_BANDWIDTH: "
						+ extra);
				break;
			case 3:
				System.out.println("====第一次视频渲染前的回调");
				Log.d("ContentValues", "MEDIA_INFO_VIDEO_RENDERING_START:");
				RendingStart(1);
			}
			return true;
		}
	};

	/**
	 * Creating the handler here binds it to this thread's looper, so every queued view and player
	 * task runs on the thread that built the helper.
	 */
	IJKVideoHelper(Cocos2dxActivity activity, FrameLayout frameLayout) {
		mActivity = activity;
		mLayout = frameLayout;
		mLayout.setFocusable(true);
		mVideoHandler = new VideoHandler(this);
		selfObj = this;
	}

	public static native void RendingStart(int paramInt);

	/**
	 * Queues a start of the current player without reloading its source.
	 */
	public static void ReStart()
	{
		Message msg = new Message();
		msg.what = restart;
		mVideoHandler.sendMessage(msg);
	}
	/**
	 * Queues a rebuild of the view from the stored mPath, followed by a start.
	 */
	public static void RePlayOnline() {
		Message msg = new Message();
		msg.what = onlineReplay;
		mVideoHandler.sendMessage(msg);
	}

	/**
	 * The weak reference keeps pending messages from holding the helper alive.
	 */
	static class VideoHandler extends Handler {
		WeakReference<IJKVideoHelper> mReference;

		VideoHandler(IJKVideoHelper helper) {
			this.mReference = new WeakReference<IJKVideoHelper>(
					helper);
		}

		public void handleMessage(Message msg) {
			System.out.println("=======msg.what===" + msg.what);
			switch (msg.what) {
			case VideoTaskCreate:
				this.mReference.get()
						._createVideoView(msg.arg1);
				break;
			case onlineReplay:
				// onlineReplay only queues a new create message, so the Start that follows acts on
				// whichever player exists before that message is handled.
				this.mReference.get().onlineReplay();
				this.mReference.get().Start();
				break;
			case restart:
				this.mReference.get().Start();
				break;
			}
			super.handleMessage(msg);
		}
	}

	private IMediaPlayer getmMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * Returns the tag sent with this request; views are built later, on the handler's thread.
	 */
	public static int createVideoWidget() {
		System.out.println("==========5555555");
		Message msg = new Message();
		msg.what = VideoTaskCreate;
		msg.arg1 = videoTag;
		mVideoHandler.sendMessage(msg);
		return videoTag++;
	}

	public static int GetTimeStamp() {
		return 0;
	}

	/**
	 * On the first call the view is built with the cached frame, scale and translation, and
	 * loading waits for its surfaceChanged callback. Later calls reload straight into the existing
	 * surface. setZOrderOnTop(false) keeps the surface below the window.
	 */
	private void _createVideoView(int tag) {
		System.out.println("==========666666");
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				mWidth, mHeight);
		layoutParams.setMargins(mTeft, mTop, 0, 0);

		if (mtextureview == null) {
			mtextureview = new SurfaceView(mActivity);
			mtextureview.getHolder().addCallback(new SurfaceCallback());
			mtextureview.setLayoutParams(layoutParams);
			mtextureview.setScaleX(mScaleX);
			mtextureview.setScaleY(mScaleY);
			mtextureview.setTranslationX(mTranslationX);
			mtextureview.setTranslationY(mTranslationY);
			mtextureview.setZOrderOnTop(false);

			mLayout.addView(mtextureview);
		} else {
			load();
		}
	}
	/**
	 * The path is copied before the view is cleared. Nulling mtextureview makes the next
	 * _createVideoView build a new view, and that view's surface callback then loads the source.
	 */
	private void onlineReplay()
	{
		String path=mPath;
		if(mtextureview!=null)
		{
			mLayout.removeView(mtextureview);
			mtextureview = null;
		}
		SetVideoPath(path);
	}
	private void Start() {

		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}

	}

	/**
	 * A null mPath means SetCGVideoPath picked a local file. A setDataSource failure is only
	 * printed, and nothing is prepared.
	 */
	private void load() {
		createPlayer();
		try {
			if (mPath != null)
				mMediaPlayer.setDataSource(mPath);
			else {
				mMediaPlayer.setDataSource(file.getAbsolutePath());
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The player renders to the current view's holder, so a view must exist before load runs.
		mMediaPlayer.setDisplay(mtextureview.getHolder());
		mMediaPlayer.prepareAsync();
		System.out.println("-------------------    333333333333333333 ---------------");
	}

	private void createPlayer() {
		// Clearing both references and releasing the old player first means that at most one
		// player is alive at a time.
		mIjkMediaPlayer = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		IjkMediaPlayer player = new IjkMediaPlayer();
		IjkMediaPlayer.native_setLogLevel(6);
		// Options must be set before setDataSource to take effect.
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 5000L);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 15360L);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L);
		// The int value widens to the long overload, like the other options.
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", mediacodec);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 0L);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 3L);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 5000L);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0L);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0L);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0L);
		mMediaPlayer = player;
		mIjkMediaPlayer = player;
		// Listeners are attached again here because each load replaces the player.
		mMediaPlayer.setOnInfoListener(mInfoListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
	}

	/**
	 * Teardown is posted to the main looper, so native code can call this from any thread. The
	 * view is removed before the player is released, and all three references end up null.
	 */
	public static void JNI_RemoveView() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mIjkMediaPlayer = null;
				System.out.println("====IJK REMOVE");
				if (mtextureview != null) {
					mtextureview.destroyDrawingCache();
					mLayout.removeView(mtextureview);
					mtextureview = null;
				}

				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		});
	}

	/**
	 * Floats are truncated toward zero, so left 120.9 becomes margin 120. The values are stored
	 * even when no view exists, so the next view created uses them. Only the left and top margins
	 * are set.
	 */
	public static void JNI_SetFrame(float left, float top,
			float width, float height) {
		mWidth = Float.valueOf(width).intValue();
		mHeight = Float.valueOf(height).intValue();
		mTeft = Float.valueOf(left).intValue();
		mTop = Float.valueOf(top).intValue();
		System.out.println("======iLeft="
				+ Float.valueOf(left).intValue() + "==iTop="
				+ Float.valueOf(top).intValue() + "==mWidth="
				+ mWidth + "==iHeight=" + height);

		final FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
				mWidth, mHeight);
		if (mtextureview != null) {
			lParams.setMargins(mTeft, mTop, 0, 0);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Checked again because the view may have been removed between posting and
					// running.
					if (mtextureview != null) {
						System.out.println("====IJK HANDLER");
						mtextureview.setLayoutParams(lParams);
					}
				}
			});
		}
	}

	/**
	 * The values are cached for future views and also applied to an existing view on the main
	 * looper.
	 */
	public static void JNI_SetScaleTranslation(float scaleX,
			float scaleY, float translationX, float translationY) {
		mScaleX = scaleX;
		mScaleY = scaleY;
		mTranslationX = translationX;
		mTranslationY = translationY;

		if (mtextureview != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (mtextureview != null) {
						mtextureview.setScaleX(mScaleX);
						mtextureview.setScaleY(mScaleY);
						mtextureview.setTranslationX(mTranslationX);
						mtextureview.setTranslationY(mTranslationY);
					}
				}
			});
	}

	/**
	 * The path must be non-null. Only an "rtmp" prefix is stored directly; every other path goes
	 * through SetCGVideoPath.
	 */
	public static void SetVideoPath(String path) {
		if (path.startsWith("rtmp")) {
			mPath = path;
			createVideoWidget();
		} else {
			SetCGVideoPath(path);
		}
	}

	public static void SetCGVideoPath(String path) {
		System.out.println("play url====" + path);
		// The "http" test also matches "https". Example of another path: "assets/video/cg.mp4"
		// sets mUrl to "cg.mp4" and file to external storage plus "/cg.mp4". If that file is
		// missing, asset "video/cg.mp4" is copied. An absolute path such as "/sdcard/x.mp4" is
		// used in place and never copied.
		if ((path.startsWith("https"))
				|| (path.startsWith("http"))) {
			mPath = path;
		} else {
			mPath = null;
			mUrl = path.substring(path.lastIndexOf("/") + 1);
			if (path.startsWith("/"))
				file = new File(path);
			else {
				file = new File(Environment.getExternalStorageDirectory() + "/"
						+ mUrl);
			}
			// Relative paths are bundled assets; copy them out to external storage on first use
			if ((!file.exists()) && (!path.startsWith("/")))
				copyFile(path.substring(path.indexOf("/") + 1));
		}
		createVideoWidget();
	}

	/**
	 * Writes the asset to external storage under mUrl, so mUrl must already be set, as
	 * SetCGVideoPath does. It copies in 1024-byte chunks, and any error is only printed, never
	 * rethrown.
	 */
	public static void copyFile(String assetPath) {
		AssetManager assetManager = mActivity.getAssets();
		try {
			InputStream in = assetManager.open(assetPath);
			String target = Environment.getExternalStorageDirectory() + "/"
					+ mUrl;
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[1024];
			int i;
			while ((i = in.read(buffer)) != -1)
				out.write(buffer, 0, i);
			out.flush();
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The player's duration comes back as a float, and 0 is returned when there is no helper or no
	 * player.
	 */
	public static float GetDuration() {
		if (selfObj == null) {
			return 0;
		}
		
		if (selfObj.getmMediaPlayer() == null) {
		    return 0;	
		}
		
		return selfObj.getmMediaPlayer().getDuration();
	}

	public static float GetCurrentPostion() {
		if (selfObj == null) {
			return 0;
		}

		if (selfObj.getmMediaPlayer() == null) {
		    return 0;	
		}		
		
		return selfObj.getmMediaPlayer().getCurrentPosition();
	}

	public static void PauseVideo() {
		if (selfObj == null) {
			return;
		}

		if (selfObj.getmMediaPlayer() == null) {
		    return;	
		}		
		
		selfObj.getmMediaPlayer().pause();
	}

	/**
	 * Example: permille 250 with duration 200000 seeks to 250 * 200000 / 1000 = 50000. Multiplying
	 * before dividing, in long, keeps the fraction from truncating to zero.
	 */
	public static void SeekVideo(int permille) {
		if (selfObj == null) {
			return;
		}

		if (selfObj.getmMediaPlayer() == null) {
		    return;	
		}		
		
		// permille is a position in thousandths of the total duration
		selfObj.getmMediaPlayer().seekTo(permille * ((long) GetDuration())
				/ 1000L);
	}

	/**
	 * Ignored when no player exists; the speed is not kept for later players.
	 */
	public static void ChangeSpeed(float speed)
	{
		if (mIjkMediaPlayer != null){
			mIjkMediaPlayer.setSpeed(speed);
		}
	}
	public static float GetSpeed()
	{
		if (mIjkMediaPlayer != null)
			return mIjkMediaPlayer.getSpeed();
		
		return 0;
	}
	/**
	 * This getter and the cache getters below cast the player's long statistics to int and return
	 * 0 when there is no player.
	 */
	public static int getTcpSpeed() {
		if (mIjkMediaPlayer != null) {
			return (int) mIjkMediaPlayer.getTcpSpeed();
		}
		return 0;
	}
	public static int getTcpSpeedAeg()
	{
		return iTcpAeg;
	}
	public static int getVideoCachDuration() {
		if (mIjkMediaPlayer != null) {
			return (int) mIjkMediaPlayer.getVideoCachedDuration();
		}
		return 0;
	}

	public static int getVideoCachSize() {
		if (mIjkMediaPlayer != null) {
			return (int) mIjkMediaPlayer.getVideoCachedBytes();
		}
		return 0;
	}

	public static int getVideoCachPackets() {
		if (mIjkMediaPlayer != null) {
			return (int) mIjkMediaPlayer.getVideoCachedPackets();
		}
		return 0;
	}

	/**
	 * The rate is cast to int before being returned as a float, so 29.7 becomes 29.0.
	 */
	public static float getVDecodeFPS(){
		if (mIjkMediaPlayer != null) {
			return (int) mIjkMediaPlayer.getVideoDecodeFramesPerSecond();
		}
		return 0;
	}

	public static float getDrawFPS() {
		if (mIjkMediaPlayer != null) {
			return (int) mIjkMediaPlayer.getVideoOutputFramesPerSecond();
		}
		return 0;
	}

	public static int getDQLen()
	{
		if (mIjkMediaPlayer != null) {
			return (int) mIjkMediaPlayer.getPicPackets();
		}
		return 0;
	}
	public static void StartDrop(int v) {
		if (mIjkMediaPlayer != null) 
		    mIjkMediaPlayer.StartDrop(v);
	}
	
	public static void SetPerDuration(int d) {
		if (mIjkMediaPlayer != null) {
			System.out.println("-------------------    SetPerDuration ---------------");
			mIjkMediaPlayer.SetPerDuration(d);
		}
	}
	
	public static void SetCDNSyn(int d) {
		if (mIjkMediaPlayer != null) {
			System.out.println("-------------------    SetCDNSyn ---------------");
			mIjkMediaPlayer.SetCDNSyn(d);
		}
	}
	public static int getFVFLatency() {
		return 0;
	}

	public static int getPrepareDuration()
	{
		return 0;
	}
	/**
	 * surfaceChanged fires after the surface is created and again on each size change. Each time,
	 * load builds a new player, so a resize through JNI_SetFrame reloads the source.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder,
				int format, int width, int height) {
			load();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}

	}

	private class VideoEventRunnable implements Runnable {
		private int mVideoEvent;
		private int mVideoTag;

		public VideoEventRunnable(int videoTag, int videoEvent) {
			this.mVideoTag = videoTag;
			this.mVideoEvent = videoEvent;
		}

		public void run() {

		}
	}
}
