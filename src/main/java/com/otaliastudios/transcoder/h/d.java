/*
 * Judges the pair by the video status alone: compressing, removing or any unlisted value gives
 * true, pass-through or absent gives false, and the audio status is ignored.
 */
package com.otaliastudios.transcoder.h;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.common.TrackStatus;

public class d implements b {

    @Override
    public boolean a(@NonNull TrackStatus video, @NonNull TrackStatus audio) {
        switch (video) {
            case COMPRESSING: return true;
            case REMOVING: return true;
            case PASS_THROUGH: return false;
            case ABSENT: return false;
            default: return true;
        }
    }
}
