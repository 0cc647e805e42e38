/*
 * Accepts a status pair when either the video or the audio track is compressing or removing, and
 * rejects every other pair.
 */
package com.otaliastudios.transcoder.h;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.common.TrackStatus;

public class a implements b {

    @Override
    public boolean a(@NonNull TrackStatus video, @NonNull TrackStatus audio) {
        return video == TrackStatus.COMPRESSING || audio == TrackStatus.COMPRESSING
                || video == TrackStatus.REMOVING || audio == TrackStatus.REMOVING;
    }
}
