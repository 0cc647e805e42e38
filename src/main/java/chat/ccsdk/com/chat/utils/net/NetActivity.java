/*
 * Base screen that tracks connectivity and app foreground state, shows a loading dialog, and
 * closes itself through one guarded path. onCreate registers it with NetStateReceiver and
 * AppLifecycleListener. Receiver callbacks update a static connection state shared by every
 * instance, and call notifyNetworkChanged only on real transitions; that method informs
 * ChatkitCore and then the overridable hooks. finishSafely, reached from back presses and
 * completed swipes, releases the listeners and delays the finish until at least 500 ms after
 * onResume.
 */
package chat.ccsdk.com.chat.utils.net;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.SupportActivity;
import chat.ccsdk.com.chat.utils.AppLifecycleListener;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.ForegroundTracker;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.utils.permission.PermissionRequester;
import chat.ccsdk.com.chat.view.dialog.LoadingDialog;
import chat.ccsdk.com.chat.view.dialog.TwoButtonDialog;
import chat.ccsdk.com.chat.view.swipeback.SwipeBackHelper;
import chat.ccsdk.com.chat.view.swipeback.SwipeBackLayout;

import com.valririx.chatshell.core.ChatkitCore;

import java.util.Observable;
import java.util.Observer;

/**
 * 这是有网络，权限等有关的基类
 */
public abstract class NetActivity extends SupportActivity implements NetStateListener ,Observer {

	public TwoButtonDialog confirmDialog;
	private LoadingDialog loadingDialog;
	private long resumeTime;
	public SwipeBackLayout swipeBackLayout;
	public boolean swipeFinished;
	/**
	 * Connection states held in netState; STATE_INITIAL means no network event has arrived yet, so
	 * the first event is recorded without notifying.
	 */
	public static final int STATE_INITIAL = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_DISCONNECTED = 2;

	/**
	 * Codes kept in lastNetType, mapped from NetWorkUtils.NetType by netTypeToCode; anything other
	 * than WIFI or MOBILE becomes TYPE_OTHER.
	 */
	public static final int TYPE_OTHER = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	/**
	 * Static, so the state and last type are shared across every NetActivity instance rather than
	 * kept per screen.
	 */
	private static int netState = STATE_INITIAL;
	private static int lastNetType = 0;
	/**
	 * Changed only by notifyNetworkChanged; it starts true before any transition is seen.
	 */
	public boolean netConnected = true;
	/**
	 * Whether the app is in the foreground, as AppLifecycleListener reports it.
	 */
	public boolean isForeground = true;
	public boolean refreshPending = false;
	protected boolean refreshEnabled = true;
	/**
	 * Set once by finishSafely; it stops repeat calls and tells onDestroy that the receiver is
	 * already released.
	 */
	protected boolean finishing = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		NetStateReceiver.addListener(this);
		NetStateReceiver.registerReceiver((Context) this);
		AppLifecycleListener.getInstance().addObserver(this);
    }

	/**
	 * Reuses the cached dialog if there is one; hideLoading drops the reference, so the next call
	 * builds a fresh LoadingDialog.
	 */
	public void showLoading() {
		LoadingDialog dialog = loadingDialog;
		if (dialog == null) {
			dialog = new LoadingDialog(this);
			loadingDialog = dialog;
		}
		// A finishing activity does not show the dialog, but the dialog stays cached so
		// hideLoading can still dismiss it.
		if (!isFinishing())
			dialog.show();
	}

	public void hideLoading() {
		if (loadingDialog != null) {
			LoadingDialog dialog = loadingDialog;
			loadingDialog = null;
			dialog.dismiss();
		}
	}

	/**
	 * A layout that is still attached means swipe-back is already on, so a second call does
	 * nothing.
	 */
	public void enableSwipeBack() {
		if (swipeBackLayout != null && swipeBackLayout.getParent() != null)
			return;
		swipeBackLayout = new SwipeBackLayout(this);
		swipeBackLayout.setSwipeListener(new SwipeBackLayout.SwipeListener() {
			@Override
			public void onSwipeProgress(float px, float py) {
				// Progress of 1 on either axis means the page was swiped fully off screen.
				if (px >= 1.f || py >= 1.f) {
					swipeFinished = true;
					finishSafely();
				}
			}
		});

		SwipeBackHelper.convertToTranslucent(this);

		// A transparent window background lets whatever lies beneath show through as the page
		// slides away.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Moves the decor view's first child into the swipe layout and puts the layout in its
		// place, so all content moves with the swipe.
		ViewGroup mContentView = (ViewGroup) getWindow().getDecorView();
		ViewGroup child = ((ViewGroup) mContentView.getChildAt(0));
		mContentView.removeView(child);
		swipeBackLayout.addView(child);
		mContentView.addView(swipeBackLayout);
	}

	@Override
	public void onNetworkTypeChanged(NetWorkUtils.NetType type) {
		int typeCode = netTypeToCode(type);
		// Trace: a first event of WIFI only records CONNECTED and WIFI. After a disconnect, MOBILE
		// notifies true. While connected on MOBILE, a change to WIFI notifies true again. WIFI to
		// MOBILE only updates lastNetType.
		if (netState == STATE_INITIAL) {
			netState = STATE_CONNECTED;
			lastNetType = typeCode;
		} else if (netState == STATE_DISCONNECTED) {
			notifyNetworkChanged(true);
			netState = STATE_CONNECTED;
			lastNetType = typeCode;
		} else if (typeCode == TYPE_WIFI && lastNetType == TYPE_MOBILE) {
			notifyNetworkChanged(true);
			netState = STATE_CONNECTED;
			lastNetType = typeCode;
		} else {
			lastNetType = typeCode;
		}
	}

	private int netTypeToCode(NetWorkUtils.NetType type) {
		switch (type) {
		case WIFI:
			return TYPE_WIFI;
		case MOBILE:
			return TYPE_MOBILE;
		default:
			return TYPE_OTHER;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ForegroundTracker.onActivityResumed(this);
		// Start time for the 500 ms minimum that finishSafely enforces.
		resumeTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ForegroundTracker.onActivityPaused(this);
	}




	@Override
	protected void onDestroy() {
		// Dismisses any loading dialog still showing as the screen goes away.
		if (loadingDialog != null) {
			LoadingDialog dialog = loadingDialog;
			loadingDialog = null;
			dialog.dismiss();
		}
		super.onDestroy();
		AppLifecycleListener.getInstance().deleteObserver(this);
		// finishSafely has already let go of these when it closed the screen.
		if (!finishing) {
			NetStateReceiver.unregisterReceiver(this);
			NetStateReceiver.removeListener(this);
		}
	}

	@Override
	public void onNetworkDisconnected() {
		// Only the first report after a connection notifies; repeated disconnects while already
		// DISCONNECTED change nothing.
		if (netState == STATE_INITIAL) {
			netState = STATE_DISCONNECTED;
			lastNetType = TYPE_OTHER;
		} else if (netState == STATE_CONNECTED) {
			notifyNetworkChanged(false);
			netState = STATE_DISCONNECTED;
			lastNetType = TYPE_OTHER;
		}
	}

	/**
	 * Runs once, inside finishSafely, before the listeners are released and the screen closes.
	 */
	public abstract void onBeforeFinish();

	public void finishSafely() {
		if (finishing)
			return;
		finishing = true;
		onBeforeFinish();
		NetStateReceiver.unregisterReceiver(this);
		hideLoading();
		NetStateReceiver.removeListener(this);
		// finish no earlier than 500 ms after onResume
		if (System.currentTimeMillis() - resumeTime < 500) {
			// Example: if this is called 200 ms after onResume, finishing is posted 300 ms later.
			// Without a content view, the screen finishes at once.
			View decor = findViewById(android.R.id.content);
			if (decor != null) {
				decor.postDelayed(new Runnable() {
					@Override
					public void run() {
						finishActivity();
					}
				}, 500 - System.currentTimeMillis() + resumeTime);
				return;
			}
		}
		finishActivity();
	}

	/**
	 * Order: ChatkitCore hears first, then netConnected is updated, then the connected or
	 * disconnected hook runs, then onNetStateChanged.
	 */
	public void notifyNetworkChanged(boolean isConnected) {
		Logger.d("cc-chat", "notifyNetChanged "+isConnected);
		ChatkitCore.getInstance().appNetworkChanged(isConnected);
		netConnected = isConnected;
		if (netConnected) {
			onNetConnected();
		} else {
			onNetDisconnected();
		}
		onNetStateChanged();
	}

	public void finishActivity() {
		ChatUtils.finishActivity((FragmentActivity) this);
	}
	//申请权限
	public void showPermissionDialog(String msg) {
		// Any earlier permission dialog is closed so that only one is on screen.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		confirmDialog = new TwoButtonDialog(this, new TwoButtonDialog.OnConfirmListener() {
			@Override
			public void onConfirm() {
				// Grant and deny results are both ignored here.
				PermissionRequester.request(NetActivity.this, new PermissionRequester.PermissionCallback() {
					@Override
					public void onGranted() { }

					@Override
					public void onDenied() { }
				});
			}
		});
		confirmDialog.show();
		// Texts are set after show(); a null or empty msg falls back to the default permission
		// text.
		if (TextUtils.isEmpty(msg))
			confirmDialog.setStringResTexts(R.string.dialog_permissions_content, R.string.dialog_mnemonic_wallet_cancel,
					R.string.dialog_permissions_confirm);
		else
			confirmDialog.setTexts(msg, R.string.dialog_mnemonic_wallet_cancel, R.string.dialog_permissions_confirm);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the guarded finish path instead of closing at once.
		finishSafely();
	}

	public void setRefreshPending(boolean enabled) {
		refreshPending = enabled;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	@Override
	public void update(Observable o, Object arg) {
		// arg must be a Boolean (app in the foreground). A null would fail on unboxing.
		isForeground = (Boolean) arg;
		if (isForeground) {
			onMoveToForeground();
		} else {
			onMoveToBackground();
		}
	}

	public void onMoveToForeground() {
	}

	public void onMoveToBackground() {
	}

	public void onNetStateChanged() {
	}

	@CallSuper
	public void onNetDisconnected() {
	}

	public void onNetConnected() {
	}
}
