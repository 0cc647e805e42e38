// Stand-in for ijkplayer's IjkMediaPlayer (a custom build with extra live-stream members), playing
// through android.media.MediaPlayer. Options are kept; "start-on-prepared" (player category, default
// 1) starts playback once prepared, as ijkplayer does. The native-only calls do nothing here.
// The live-stream members work on the buffered lead (what is loaded ahead of the play position):
// SetPerDuration sets the lead kept when catching up, StartDrop drops the lead beyond it by skipping
// ahead, SetCDNSyn skips ahead by the CDN's distance; getPicPackets is the picture queue
// ("video-pictq-size", 3 by default) while frames are ahead, the frame rates come from the platform
// player's metrics. As in ijkplayer, a path the platform player cannot open is taken without an
// exception and prepareAsync then does nothing; the game sets no error listener to hear of it.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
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
    private long sourceBytes;
    private int bufferedPercent;
    private int perDuration;
    private boolean sourceRefused;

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
        try {
            player.setDataSource(path);
            sourceRefused = false;
        } catch (IOException | RuntimeException e) {
            sourceRefused = true;
        }
        File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        sourceBytes = file.isFile() ? file.length() : 0;
        bufferedPercent = sourceBytes > 0 ? 100 : 0;
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferedPercent = percent;
            }
        });
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void prepareAsync() {
        if (sourceRefused) {
            return;
        }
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

    /** Bytes per second over TCP: the platform player reads the source itself and tells no rate. */
    public long getTcpSpeed() {
        return 0;
    }

    /** Milliseconds loaded ahead of the play position. */
    public long getVideoCachedDuration() {
        if (!prepared) {
            return 0;
        }
        long duration = player.getDuration();
        return Math.max(0, duration * bufferedPercent / 100 - player.getCurrentPosition());
    }

    /** Bytes loaded ahead of the play position (known for a file source). */
    public long getVideoCachedBytes() {
        long duration = prepared ? player.getDuration() : 0;
        return duration > 0 ? sourceBytes * getVideoCachedDuration() / duration : 0;
    }

    /** The platform player keeps no packet queue of its own. */
    public long getVideoCachedPackets() {
        return 0;
    }

    public float getVideoDecodeFramesPerSecond() {
        return framesPerSecond(0);
    }

    public float getVideoOutputFramesPerSecond() {
        return framesPerSecond(metric(MediaPlayer.MetricsConstants.FRAMES_DROPPED));
    }

    /** Frames the platform player handled since preparation, less those dropped, per second. */
    private float framesPerSecond(long dropped) {
        long elapsed = SystemClock.uptimeMillis() - preparedAt;
        long frames = metric(MediaPlayer.MetricsConstants.FRAMES) - dropped;
        return prepared && elapsed > 0 ? frames * 1000f / elapsed : 0;
    }

    private long metric(String key) {
        PersistableBundle metrics = prepared ? player.getMetrics() : null;
        return metrics == null ? 0 : metrics.getLong(key, metrics.getInt(key, 0));
    }

    /** Pictures decoded and waiting to be shown: a full queue while frames are loaded ahead. */
    public long getPicPackets() {
        Long size = options.get(OPT_CATEGORY_PLAYER + ":video-pictq-size");
        return getVideoCachedDuration() > 0 ? (size != null ? size : 3) : 0;
    }

    /** A non-zero value drops what is loaded beyond the kept lead, skipping ahead to it. */
    public void StartDrop(int drop) {
        long beyond = getVideoCachedDuration() - perDuration;
        if (drop != 0 && beyond > 0) {
            player.seekTo((int) (player.getCurrentPosition() + beyond));
        }
    }

    /** The lead (ms) kept when dropping. */
    public void SetPerDuration(int duration) {
        perDuration = duration;
    }

    /** Skips ahead by the given ms, the distance to the CDN's position. */
    public void SetCDNSyn(int behind) {
        if (prepared && behind > 0) {
            player.seekTo((int) Math.min(player.getCurrentPosition() + behind, player.getDuration()));
        }
    }
}
