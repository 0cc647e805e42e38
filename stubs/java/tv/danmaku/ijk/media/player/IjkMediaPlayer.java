// Stand-in for ijkplayer's IjkMediaPlayer (a custom build with extra live-stream members), playing
// through android.media.MediaPlayer. Options are kept; "start-on-prepared" (player category, default
// 1) starts playback once prepared, as ijkplayer does. The native-only calls do nothing here.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer player = new MediaPlayer();
    private final Map<String, Long> options = new HashMap<>();
    private float speed = 1.0f;
    private boolean prepared;
    private long preparedAt;
    private int dropThreshold;
    private int perDuration;
    private int cdnSync;
    private long framesShown;

    public static void loadLibrariesOnce(IjkLibLoader loader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void prepareAsync() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                preparedAt = SystemClock.uptimeMillis();
                Long startOnPrepared = options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared");
                if (startOnPrepared == null || startOnPrepared != 0) {
                    start();
                }
            }
        });
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
        applySpeed();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void release() {
        prepared = false;
        player.release();
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    @Override
    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    framesShown++;
                }
                return listener != null && listener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (player.isPlaying()) {
            applySpeed();
        }
    }

    private void applySpeed() {
        try {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (RuntimeException ignored) {
            // not every source supports a changed speed
        }
    }

    public float getSpeed() {
        return speed;
    }

    /** Bytes per second: a local or platform-read source has no TCP stream of its own. */
    public long getTcpSpeed() {
        return 0;
    }

    /** Milliseconds buffered ahead of the play position. */
    public long getVideoCachedDuration() {
        return prepared ? Math.max(0, player.getDuration() - player.getCurrentPosition()) : 0;
    }

    public long getVideoCachedBytes() {
        return 0;
    }

    public long getVideoCachedPackets() {
        return 0;
    }

    public float getVideoDecodeFramesPerSecond() {
        return getVideoOutputFramesPerSecond();
    }

    /** Frames shown per second since preparation, from the rendering-start events seen. */
    public float getVideoOutputFramesPerSecond() {
        long elapsed = SystemClock.uptimeMillis() - preparedAt;
        return prepared && elapsed > 0 ? framesShown * 1000f / elapsed : 0;
    }

    public long getPicPackets() {
        return framesShown;
    }

    public void StartDrop(int threshold) {
        dropThreshold = threshold;
    }

    public void SetPerDuration(int duration) {
        perDuration = duration;
    }

    public void SetCDNSyn(int sync) {
        cdnSync = sync;
    }
}
