package com.otaliastudios.transcoder.h;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.common.TrackStatus;

/**
 * Decides whether a pair of track statuses is accepted.
 */
public interface b {

    boolean a(@NonNull TrackStatus video, @NonNull TrackStatus audio);
}
