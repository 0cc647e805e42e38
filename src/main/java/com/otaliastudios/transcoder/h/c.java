package com.otaliastudios.transcoder.h;

import androidx.annotation.ag;

import com.otaliastudios.transcoder.engine.TrackStatus;

/**
 * Accepts every combination of track statuses.
 */
public class c implements b {

    @Override
    public boolean a(@ag TrackStatus video, @ag TrackStatus audio) {
        return true;
    }
}
