package com.otaliastudios.transcoder.h;

import androidx.annotation.ag;

import com.otaliastudios.transcoder.engine.TrackStatus;

/**
 * Decides whether a pair of track statuses is accepted.
 */
public interface b {

    boolean a(@ag TrackStatus video, @ag TrackStatus audio);
}
