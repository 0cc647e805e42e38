/*
 * Plays one video whose file path and cover image come from intent extras, showing the cover with
 * a play button before playback and again after it ends. Taps toggle the media controls and the
 * close button; every show after the first hides them again after five seconds. Holding a finger
 * still on the video for 500 ms opens a save dialog, which asks for storage permission, copies the
 * file on an IO thread and then notifies the media scanner. Dragging the container pauses
 * playback, and a dismissing drag stops it and leaves. On API 21 and later the controller is
 * attached and playback starts when the shared-element enter transition ends.
 */
package chat.ccsdk.com.chat.activity;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.transition.Transition;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.DragChangeListener;
import chat.ccsdk.com.chat.base.ResultCallback;
import chat.ccsdk.com.chat.base.WalletThread;
import chat.ccsdk.com.chat.utils.FileUtils;
import chat.ccsdk.com.chat.utils.ImageCache;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.utils.ToastUtils;
import chat.ccsdk.com.chat.utils.net.NetActivity;
import chat.ccsdk.com.chat.utils.permission.PermissionCallback;
import chat.ccsdk.com.chat.utils.permission.PermissionHelper;
import chat.ccsdk.com.chat.view.IMVideoView;
import chat.ccsdk.com.chat.view.MyMediaController;
import chat.ccsdk.com.chat.view.PhotoViewContainer;
import chat.ccsdk.com.chat.view.dialog.SaveMediaDialog;
import chat.ccsdk.com.chat.view.dialog.TwoButtonDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

public class VideoPlayActivity extends NetActivity{

    IMVideoView videoView;

    /**
     * Local path from the "key_video" extra; it is both played and used as the source file when
     * saving.
     */
    String videoPath;
    String coverPath;

    MyMediaController mediaController;
    MediaPlayer mediaPlayer;
    SaveMediaDialog actionDialog;
    private FrameLayout coverLayout;
    private ImageView  coverImage;
    private ImageView playButton;
    private ImageView closeButton;
    private ConstraintLayout rootLayout;
    private PermissionHelper permissionHelper;
    private TwoButtonDialog baseDialog;
    private PhotoViewContainer dragContainer;
    /**
     * Set true by every pause and false by completion; onStart reads it to tell a replay after
     * completion from a resume after a pause.
     */
    private boolean playbackCompleted;
    private FrameLayout rootFrame;
    private View playView;
    /**
     * Only the first playback error is passed on; later ones are reported as handled.
     */
    private boolean firstError=true;

    /**
     * Position of the last ACTION_DOWN on the video, reset to -1 on ACTION_UP; used to measure
     * finger movement before the long press fires.
     */
    int touchDownX = -1;
    int touchDownY = -1;

    /**
     * Runs the delayed long-press action on the main thread; the action is cancelled on ACTION_UP,
     * on large moves and in pausePlayback.
     */
    Handler handler = new Handler();

    // long press on the video offers to save it
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            showSaveDialog(videoPath);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        videoPath = getIntent().getStringExtra("key_video");
        coverPath = getIntent().getStringExtra("key_video_cover");

        // Hides the controls first if they are showing, then goes back; playback is not paused on
        // this path.
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mediaController && mediaController.isShowing()){
                    toggleControls();
                }
                onBackPressed();
            }
        });

        permissionHelper=new PermissionHelper(this);
        // Runs before the cover, close button and play view fields are assigned; its listeners
        // only read those fields later, when their callbacks fire.
        initVideoView();
        // Only a rotation extra of exactly 90 re-anchors the video to the parent's top and bottom
        // and centers it horizontally. Any other value, or a missing extra read as 0, keeps the
        // layout's own constraints.
        if (getIntent().getFloatExtra("key_video_rotation",0)==90) {
            ConstraintLayout clView=findViewById(R.id.cl_parent);
            ConstraintSet set=new ConstraintSet();
            set.centerHorizontally(R.id.videoView,0);
            set.connect(R.id.videoView,ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP);
            set.connect(R.id.videoView,ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM);
            set.applyTo(clView);

        }
        rootLayout= findViewById(R.id.cl_parent);
        coverLayout= findViewById(R.id.fl_cover);
        coverImage= findViewById(R.id.iv_cover);
        playButton= findViewById(R.id.iv_play);
         closeButton=findViewById(R.id.iv_close);

        dragContainer= findViewById(R.id.dragHelper);
        rootFrame= findViewById(R.id.fl_root);

        playView =  findViewById(R.id.view_play);

        // Restarts from the beginning only while the cover is visible; when the cover is hidden
        // the tap does nothing here.
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (coverLayout.getVisibility()==View.VISIBLE) {
                    coverLayout.setVisibility(View.GONE);
                    videoView.seekTo(0);
                    videoView.start();
                    videoView.requestFocus();
                    if (mediaController.isShowing()) {
                        mediaController.setCanHide(true);
                        mediaController.hide();
                    }
                }
            }
        });
        // Same restart as the play area, but without checking whether the cover is visible.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverLayout.setVisibility(View.GONE);
                videoView.seekTo(0);
                videoView.start();
                videoView.requestFocus();
                if (mediaController.isShowing()){
                    mediaController.setCanHide(true);
                    mediaController.hide();
                }
            }
        });
        ImageCache.loadImage(this,coverPath,coverImage);

        // Returns false so the touch keeps propagating. A touch consumed by the video view does
        // not reach this listener, so one tap does not toggle the controls twice.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    if (mediaController!=null){
                        toggleControls();
                    }
                }
                return false;
            }
        });
        // Any drag movement pauses playback; a drag that ends in dismissal stops playback and
        // closes the screen.
        dragContainer.setOnDragChangeListener(new DragChangeListener() {
            @Override
            public void onDragDismiss() {
                videoView.stopPlayback();
                mediaController.setVisibility(View.GONE);
                onBackPressed();
            }

            @Override
            public void  onDragChange(int dy, float scale, float fraction) {
                pausePlayback();
            }
        });
    }

    /**
     * Freezes the screen for a drag or exit. It cancels a pending long press, pauses, dismisses
     * the save dialog, hides the controls and close button, and removes the tap-to-play view so it
     * cannot restart playback.
     */
    public void pausePlayback() {
        handler.removeCallbacks(longPressRunnable);
        videoView.pause();
        if (actionDialog!=null) actionDialog.dismiss();
        if (null != mediaController && mediaController.isShowing()){
            toggleControls();
        }
        closeButton.setVisibility(View.GONE);
        playView.setVisibility(View.GONE);
    }

    public void  initVideoView() {
        videoView=findViewById(R.id.videoView);
        videoView.setVideoPath(videoPath);
        // The controller's click action pauses playback, hides the controller and leaves the
        // screen.
        mediaController=new MyMediaController(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
                mediaController.setVisibility(View.GONE);
                onBackPressed();
            }
        });
        mediaController.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        // Shows the cover again and clears playbackCompleted so the next start rewinds. If the
        // reported position falls short of the duration, it seeks to the end so the onStart check
        // can still detect a finished video.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                VideoPlayActivity.this.mediaPlayer=mediaPlayer;
                coverLayout.setVisibility(View.VISIBLE);
                playbackCompleted = false;
                if (mediaController.isShowing()){
                    toggleControls();
                }
                if (mediaPlayer.getCurrentPosition()!=mediaPlayer.getDuration()){
                    videoView.seekTo(mediaPlayer.getDuration());
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (firstError) {
                    firstError=false;
                    // Returning false leaves this error to the video view's default handling;
                    // returning true below swallows every later error.
                    return false;
                }
                return true;
            }
        });

        videoView.setOnVideoStateChangeListener(new IMVideoView.OnVideoStateChangeListener() {
            @Override
            public void onStart() {
                // After completion the flag is false and the position equals the duration, so
                // pressing play rewinds to 0. After a pause the flag is true, so playback resumes
                // where it stopped.
                if ((!playbackCompleted && videoView.getCurrentPosition()==videoView.getDuration())){
                    videoView.seekTo(0);
                }

                // Hides the cover however playback was started, including from the controller.
                if (coverLayout.getVisibility()==View.VISIBLE)
                    coverLayout.setVisibility(View.GONE);

            }

            @Override
            public void onPause() {
                playbackCompleted=true;
            }
        });
        // Returns true for every action, so the video view takes the whole gesture and no parent
        // listener sees it.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mediaController!=null){
                            toggleControls();
                        }
                        touchDownX = (int) event.getX();
                        touchDownY = (int) event.getY();
                        // The save dialog opens after 500 ms unless ACTION_UP or a large move
                        // cancels it first.
                        handler.postDelayed(longPressRunnable, 500);
                        Logger.debug("VideoView", "down " + touchDownX + " -" + touchDownY);
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPressRunnable);
                        touchDownX = -1;
                        touchDownY = -1;
                        Logger.debug("VideoView", "up");

                        break;
                    case MotionEvent.ACTION_MOVE:
                        final int moveX = (int) event.getX();
                        final int moveY = (int) event.getY();

                        // More than 15 px on either axis counts as a drag. For example, a move
                        // from (100,100) to (100,120) cancels the long press, while a move to
                        // (110,110) keeps it waiting.
                        if (Math.abs(moveX - touchDownX) > 15 || Math.abs(moveY - touchDownY) > 15) {
                            Logger.debug("VideoView", "move   cancle" + (moveX - touchDownX) + (moveY - touchDownY));

                            handler.removeCallbacks(longPressRunnable);
                        }

                        Logger.debug("VideoView", "move" + moveX + "-" + moveY);
                        break;

                }
                return true;
            }
        });
        // The tag marks the controller as already attached, so a repeated transition end does not
        // attach it or restart playback again.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    if (videoView.getTag() == null){
                        videoView.setMediaController(mediaController);
                        videoView.setTag(mediaController);
                        videoView.requestFocus();
                        videoView.start();
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        }

    }
    /**
     * Ignored once the activity is finishing; any open dialog is dismissed first so only one is
     * shown at a time.
     */
    public void showSaveDialog(final String path){
        if (isFinishing()){
            return;
        }
        if (actionDialog!=null)actionDialog.dismiss();
        actionDialog = new SaveMediaDialog(this, new SaveMediaDialog.OnSaveListener() {
            @Override
            public void onSave() {
                requestSaveVideo(path);
            }
        });
        actionDialog.show();
    }

    private void requestSaveVideo(final String path){
        // Copying starts only when both storage permissions are granted; any denial shows an
        // explanatory permission dialog instead.
        permissionHelper.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
            @Override
            public void onAllGranted() {
            // The destination is chosen on the main thread before the copy, so the result callback
            // can scan the same path.
            final String savePath= FileUtils.createMediaPath(true);
            WalletThread.execute(WalletThread.ID.IO, new Callable<File>() {
                @Override
                public File call(){

                    return copyVideoToFile(path,savePath);
                }
            }, new ResultCallback<File>() {
                @Override
                public void onResult(File result) {
                    // A null result means the copy failed. On success, the scanner broadcast
                    // registers the new file so it shows up in the media store.
                    if (result!=null) {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( new File(savePath))));

                        ToastUtils.show(VideoPlayActivity.this, R.string.save_video_success);
                    } else {
                        ToastUtils.show(VideoPlayActivity.this, R.string.save_video_fail);
                    }
                }
            });
            }

            @Override
            public void onGranted(List<String> grantPermission) {

            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                showPermissionDialog(getResources().getString(R.string.permission_title_save_video));

            }
        });
    }
    /**
     * Returns a File for savePath only when FileUtils.copyFile reports success; otherwise it
     * returns null.
     */
    private File copyVideoToFile(String path,String savePath){
        File file=null;
        if (FileUtils.copyFile(path,savePath))
            file=new File(savePath);
        return file;
    }

    private Handler hideHandler=new Handler();
    /**
     * Counts how many times the controls have been shown; only the zero check matters, to skip
     * auto-hide on the first show.
     */
    private int hideCounter=0;

    /**
     * setCanHide(false) before showing keeps the controller up until this class hides it, and
     * every hide re-enables hiding first. For example, the first show (counter 0) sets no timer,
     * while the second cancels any old timer and schedules a hide after 5000 ms.
     */
    private void toggleControls(){
        if (mediaController.isShowing()) {

            mediaController.setCanHide(true);
            mediaController.hide();
            closeButton.setVisibility(View.GONE);

        }else{

            mediaController.setCanHide(false);
            mediaController.show();
            closeButton.setVisibility(View.VISIBLE);
            hideHandler.removeCallbacks(hideRunnable);
            // the first time the controls are shown they stay until toggled
            if (hideCounter!=0){

                hideHandler.postDelayed(hideRunnable,5000);
            }

            hideCounter++;
        }

    }
     /**
      * Checks isShowing because the user may already have hidden the controls before the five
      * seconds passed.
      */
     private   Runnable hideRunnable=new Runnable() {
            @Override
            public void run() {
                if (mediaController.isShowing()){
                    mediaController.setCanHide(true);
                    mediaController.hide();
                    closeButton.setVisibility(View.GONE);
                }
            }
        };


    /**
     * Left empty, so no cleanup runs here; only the drag-dismiss path stops playback before going
     * back.
     */
    @Override
    public void onBeforeFinish() {

    }
}
