package com.otaliastudios.transcoder.h;

import androidx.annotation.ag;

import com.otaliastudios.transcoder.engine.TrackStatus;

public class a implements b {

    @Override
    public boolean a(@ag TrackStatus video, @ag TrackStatus audio) {
        return video == TrackStatus.COMPRESSING || audio == TrackStatus.COMPRESSING
                || video == TrackStatus.REMOVING || audio == TrackStatus.REMOVING;
    }
}
