/*
 * Hosts the Cocos2d-x game as a single live activity and connects it to Java features. onCreate
 * loads the ijk media libraries, sets the static instance, initializes JniUtil and AppUtil, runs
 * the subclass's initGame and adds a full-screen root layout that the lazily built static
 * GameController draws into. Commands bound for native code go through GameHandler on the main
 * thread, which turns them into JniUtil calls run on the GL thread. Some commands are delayed, and
 * three are held while paused and replayed from onResume. The paused flag, set in onPause and
 * cleared in onResume, is the state those two paths share.
 */
package com.callenia.main;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenbefen.localnotificationfunction.LocalNotificationHelper;
import com.bravinia.CodeScanDialog;
import com.callenia.a.ChannelInfo;
import com.callenia.a.GameCallback;
import com.callenia.a.GameListener;
import com.callenia.b.MessageParser;
import com.callenia.controller.ApkDownloader;
import com.callenia.controller.GameController;
import com.callenia.jni.JniUtil;
import com.callenia.util.AppUtil;
import com.callenia.util.LogUtil;
import com.telmezo.dialog.PermissionUtils;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public abstract class BaseGameActivity extends Cocos2dxActivity implements GameCallback, GameListener {
	/**
	 * Static so static methods such as changedActivityOrientation can reach the live activity. A
	 * non-null value makes a later onCreate skip all setup, and onDestroy clears it only for the
	 * activity that set it.
	 */
	static BaseGameActivity instance;
	/**
	 * Shared across activity instances. getController builds it on first use over the current
	 * rootLayout, and onCreate and onDestroy reset it to null.
	 */
	protected static GameController controller;

	private CodeScanDialog scanDialog;
	private RelativeLayout rootLayout;
	// 1: 横屏, 2: 竖屏
	private int orientation = 1;
	/**
	 * Read by GameHandler to decide whether commands 30129, 30132 and 30135 are sent now or held
	 * in pendingCmd.
	 */
	public boolean paused;
	/**
	 * Set while a REQUEST_DOWNLOAD waits out its 50 ms delay, so further download requests in that
	 * window are dropped.
	 */
	public boolean permissionPending = false;
	/**
	 * Holds at most one deferred command. Zero means none, and a later deferred command overwrites
	 * an earlier one.
	 */
	public int pendingCmd = 0;
	/**
	 * Created during field initialization, so it is bound to the looper of the thread that
	 * constructs the activity, which for activities the system starts is the main thread.
	 */
	public Handler handler = new GameHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A second activity created while one is live returns here after super.onCreate, with no
		// orientation lock, no native init and no root layout.
		if (instance != null) {
			return;
		}
		// orientation starts at 1 in every new instance, so each fresh activity locks to sensor
		// landscape until changedActivityOrientation picks portrait.
		if (orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// If loading the player libraries throws, finish is requested, but the rest of onCreate
		// still runs.
		try {
			IjkMediaPlayer.loadLibrariesOnce(null);
			IjkMediaPlayer.native_profileBegin("libijkplayer.so");
		} catch (Exception e) {
			finish();
		}

		// instance is set before JniUtil.init, AppUtil.init and initGame run. rootLayout is only
		// created after initGame, so getRootLayout returns null inside initGame, and a controller
		// taken there is dropped for one over the new root layout.
		instance = this;
		JniUtil.init(this);
		AppUtil.init(this);
		initGame();
		if (rootLayout == null) {
			controller = null;
			rootLayout = new RelativeLayout(this);
			rootLayout.setVisibility(View.VISIBLE);
			addContentView(rootLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void onGameStarted() {

	}

	public void onGameIdle() {

	}

	public abstract void initGame();
	
	public void showUpdateDialog() {
		// Posted to the handler so the dialog is built and shown on the main thread whatever
		// thread calls this. The dialog is created on the first call and reused on later ones.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (scanDialog == null) {
					scanDialog = new CodeScanDialog(instance,
							new CodeScanDialog.ScanCallback() {

								@Override
								public void onCodeScanned(Dialog dialog, final String code) {
									// The scanned text is handed to native code on the GL thread
									// with command 90147. Album results take the same route.
									runOnGLThread(new Runnable() {
										@Override
										public void run() {
											JniUtil.sendCCMD(90147, code);
										}
									});
								}

								@Override
								public void onAlbumResult(Dialog dialog, final String code) {
									runOnGLThread(new Runnable() {
										@Override
										public void run() {
											JniUtil.sendCCMD(90147, code);
										}
									});
								}

								@Override
								public void onDismissed(Dialog dialog, String param) {

								}
							});
				}
				scanDialog.show();
				handler.removeCallbacks(this);
			}
		});
	}

	public void restartApp() {
		// Starts the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, which clears
		// activities above an existing instance of it in the task. This activity is not finished
		// here.
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public void onCreateLayout(Cocos2dxGLSurfaceView glSurfaceView,
			Cocos2dxEditText editText, FrameLayout frameLayout) {
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-requests sensor landscape after each configuration change while orientation is 1.
		// After a switch to 2, nothing is forced here.
		if (orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		JniUtil.resume();
		if (scanDialog != null) {
			scanDialog.resumeScanning();
		}
		LocalNotificationHelper.resetBadge(this);
		// A command deferred by GameHandler during the pause is replayed once as SEND_MSG with an
		// empty parameter, then cleared so it is not sent twice.
		if (pendingCmd != 0) {
			LogUtil.log("sendMsgOnResume:" + pendingCmd);
			handler.obtainMessage(GameHandler.SEND_MSG,
					new Object[] { pendingCmd, "" }).sendToTarget();
			pendingCmd = 0;
		}
		paused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		JniUtil.pause();
		if (scanDialog != null) {
			scanDialog.stopScanning();
		}
		// From here until onResume, GameHandler defers the three pausable commands instead of
		// sending them.
		paused = true;
		LogUtil.log("isPaused " + paused);
	}

	@Override
	protected void onDestroy() {
		// The native side is torn down before super.onDestroy. instance is cleared afterwards so
		// the next activity runs the full onCreate setup and gets a controller over its own root
		// layout. A duplicate that finished in onCreate leaves the live game alone.
		boolean live = instance == this;
		if (live) {
			JniUtil.destroy();
		}
		super.onDestroy();
		if (live) {
			instance = null;
			controller = null;
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests an RGBA 8888 surface with a 16-bit depth buffer and no stencil. The alpha
		// channel, the translucent format and the media-overlay z-order let the GL surface carry
		// transparency.
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		glSurfaceView.setZOrderMediaOverlay(true);
		glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		return glSurfaceView;
	}
	
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so later getIntent calls see it instead of the one that first created
    // the activity.
    setIntent(intent);
  }

    private static final int DIALOG_LOADING = 100;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_LOADING yields a dialog; any other id returns null.
		switch (id) {
			case DIALOG_LOADING:
				return createProgressDialog("提交订单中...");
			default:
				return null;
		}
	}

	private ProgressDialog createProgressDialog(String text) {
		ProgressDialog dialog = new ProgressDialog(getContext());
		dialog.setTitle("");
		dialog.setMessage(text);
		dialog.setIndeterminate(true);
		// Indeterminate and not cancelable, so it stays up until the code that showed it dismisses
		// it.
		dialog.setCancelable(false);
		return dialog;
	}

  @Override
  public void onRequestPermissionsResult(int code, @NonNull String[] permission, @NonNull int[] result) {
    super.onRequestPermissionsResult(code, permission, result);
    if (scanDialog != null) {
		scanDialog.onRequestPermissionsResult(code, permission, result);
	}
  }

	public void setSdkInfo(String id, String key, String name) {
		// Writes static fields, so the values are shared process-wide and replace any earlier
		// ones.
		ChannelInfo.sdkId =id;
		ChannelInfo.sdkKey = key;
		ChannelInfo.sdkName =name;
	}

	public GameController getController() {
		// Later calls return the same controller until onCreate or onDestroy clears the static
		// field.
		if(controller == null){
			controller = new GameController(rootLayout);
		}
		return controller;
	}

	public RelativeLayout getRootLayout() {
		return rootLayout;
	}

	public static void changedActivityOrientation(int orientation) {
		// Requires a live instance. The value is stored even when it is neither 1 nor 2, in which
		// case no orientation is requested. It also decides what onConfigurationChanged enforces.
		instance.orientation = orientation;
		switch (orientation) {
		case 1:
			instance.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}

			});
			break;
		case 2:
			instance.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}

			});
			break;
		}
	}

	public void exitApp() {
		finish();
		// System.exit(0) ends the whole process right after finish, so lifecycle callbacks such as
		// onDestroy may not run.
		System.exit(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (scanDialog != null) {
			scanDialog.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs on the handler's thread. SEND_MSG is the only case that reaches JniUtil.callCCMD;
	 * MSG_JAVA goes through JniUtil.dispatch, and the other cases feed SEND_MSG.
	 */
	class GameHandler extends Handler {

		public static final int SEND_MSG = 141;
		public static final int ERROR_MSG = 151;
		public static final int STOP_TIMER = 121;
		public static final int MSG_JAVA = 101;
		public static final int REQUEST_DOWNLOAD = 131;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_JAVA:
				final String data = (String)msg.obj;
				// The message object must be a String. The code parsed from it and the raw string
				// are both passed to JniUtil.dispatch.
				String code = new MessageParser(data).getCode();
				JniUtil.dispatch(code, data);
				break;
			case 30129:
			case 30132:
			case 30135:
				int what = msg.what;

				LogUtil.log("handleMessage:" + what + "isPaused:" + paused);
				// Example: 30132 arriving while paused is kept in pendingCmd and sent by onResume.
				// Arriving while resumed, it becomes SEND_MSG with payload {30132, ""}.
				if (paused) {
					pendingCmd = what;
				} else {
					LogUtil.log("sendMsg:" + what);
					handler.obtainMessage(SEND_MSG, new Object[] { what, "" })
							.sendToTarget();
				}
				break;
			case ERROR_MSG:
				final String errorMsg=(String)msg.obj;
				// new Handler() binds to the looper running handleMessage, so after 500 ms the
				// error text is sent as command 30126 on the same thread.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						handler.obtainMessage(SEND_MSG, new Object[] { 30126, errorMsg })
						.sendToTarget();
					}
				},500);
				break;
			case STOP_TIMER:
				final String stopTimerMsg=(String)msg.obj;
				// Same pattern as ERROR_MSG, with a 200 ms delay and command 30123.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						handler.obtainMessage(SEND_MSG, new Object[] { 30123, stopTimerMsg })
						.sendToTarget();
					}
				},200);

				break;
			case SEND_MSG:
				final Object[] payload = (Object[]) msg.obj;
				// The id is mapped by (id - 123) / 3 with integer division. For example, 30123
				// gives 10000, 30126 gives 10001 and 30135 gives 10004. payload[0] must be a boxed
				// Integer and payload[1] a String.
				final int cmd = (((int) payload[0]) - 123) / 3;
				LogUtil.log("java callback cmd " + payload[0] + " param " + payload[1]);
				BaseGameActivity.this.runOnGLThread(new Runnable() {

					@Override
					public void run() {
						JniUtil.callCCMD(cmd, (String) payload[1]);
					}
				});
				break;
			case REQUEST_DOWNLOAD:
				if (permissionPending) {
					break;
				}
				permissionPending = true;
				final String apkUrl = (String) msg.obj;
				// The delay runs on this handler. permissionPending is cleared when it fires, so a
				// new request is accepted again from then on.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						permissionPending = false;
						String[] permission = new String[] {
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						};
						// When the storage permissions can still be requested, TedPermission asks
						// for them and a grant starts ApkDownloader with the URL. A denial, or a
						// permission that can no longer be requested, both show the settings
						// dialog and send command 30135.
						boolean check = TedPermission.canRequestPermission(BaseGameActivity.this, permission);
						if (check) {
							TedPermission.with(BaseGameActivity.this)
									.setPermissionListener(new PermissionListener() {
										@Override
										public void onPermissionGranted() {
											LogUtil.log("onPermissionGranted");
											new ApkDownloader(BaseGameActivity.this, apkUrl);
										}

										@Override
										public void onPermissionDenied(List<String> deniedPermissions) {
											LogUtil.log("onPermissionDenied");
											showStoragePermissionDenied();
											handler.obtainMessage(SEND_MSG, new Object[] { 30135, "" })
													.sendToTarget();
										}
									})
									.setPermissions(permission)
									.check();
							handler.removeCallbacks(this);
						} else {
							LogUtil.log("PermissionAlreadyDenied");
							showStoragePermissionDenied();
							handler.obtainMessage(SEND_MSG, new Object[] { 30135, "" })
									.sendToTarget();
						}
					}
				}, 50);

				break;
			}
		}

        /**
         * The first listener opens the app's settings screen; the second has an empty body.
         */
        public void showStoragePermissionDenied() {
            PermissionUtils.createPermissionDialog(BaseGameActivity.this, "提示", "没有开启外部存储权限，无法进行更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionUtils.openAppSettings(BaseGameActivity.this);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
        }
    }
}
