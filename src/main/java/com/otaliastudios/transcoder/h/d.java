package com.otaliastudios.transcoder.h;

import androidx.annotation.ag;

import com.otaliastudios.transcoder.engine.TrackStatus;

public class d implements b {

    @Override
    public boolean a(@ag TrackStatus video, @ag TrackStatus audio) {
        switch (video) {
            case COMPRESSING: return true;
            case REMOVING: return true;
            case PASS_THROUGH: return false;
            case ABSENT: return false;
            default: return true;
        }
    }
}
