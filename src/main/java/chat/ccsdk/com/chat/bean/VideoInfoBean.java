/*
 * Serializable holder for a video's duration and rotation, fixed at construction, plus a playback
 * URL and a cover image URL that are filled in later through setters and stay null until then.
 */
package chat.ccsdk.com.chat.bean;

import java.io.Serializable;

public class VideoInfoBean implements Serializable {
    public int duration;
    public float rotation ;
    private String videoUrl;
    private String videoCoverUrl;
    public VideoInfoBean(int duration, float rotation){
        this.duration = duration;
        this.rotation = rotation;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoCoverUrl(String videoCoverUrl) {
        this.videoCoverUrl = videoCoverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoCoverUrl() {
        return videoCoverUrl;
    }
}
