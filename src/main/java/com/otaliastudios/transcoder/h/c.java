/*
 * Answers the pair check with a constant, so neither the video nor the audio status is ever read.
 */
package com.otaliastudios.transcoder.h;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.common.TrackStatus;

/**
 * Accepts every combination of track statuses.
 */
public class c implements b {

    @Override
    public boolean a(@NonNull TrackStatus video, @NonNull TrackStatus audio) {
        return true;
    }
}
