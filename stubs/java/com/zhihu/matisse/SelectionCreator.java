// Stand-in for Matisse's SelectionCreator: collects the picker settings, then starts the picker.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SelectionCreator {
    /** Settings of the picker being shown (Matisse keeps one selection spec at a time). */
    public static class Spec {
        public Set<MimeType> mimeTypes;
        public boolean countable;
        public final List<Filter> filters = new ArrayList<>();
        public int gridExpectedSize;
        public int orientation = -1;
        public int maxSelectable = 1;
        public boolean showSingleMediaType;
        public boolean originalEnable;
        public int maxOriginalSize = Integer.MAX_VALUE;
        public float thumbnailScale = 0.5f;
        public boolean autoHideToolbar;
        public ImageEngine imageEngine;
        public boolean capture;
        public CaptureStrategy captureStrategy;
    }

    public static Spec current = new Spec();

    private final Activity activity;
    private final Spec spec = new Spec();

    /**
     * mediaTypeExclusive is ignored here, while Matisse stores it in its selection spec.
     */
    SelectionCreator(Activity activity, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        this.activity = activity;
        spec.mimeTypes = mimeTypes;
    }

    public SelectionCreator countable(boolean countable) {
        spec.countable = countable;
        return this;
    }

    public SelectionCreator addFilter(Filter filter) {
        spec.filters.add(filter);
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        spec.gridExpectedSize = size;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        spec.orientation = orientation;
        return this;
    }

    /**
     * There is no range check here; Matisse throws IllegalArgumentException for a value below one.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        spec.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        spec.showSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator originalEnable(boolean enable) {
        spec.originalEnable = enable;
        return this;
    }

    public SelectionCreator maxOriginalSize(int sizeMb) {
        spec.maxOriginalSize = sizeMb;
        return this;
    }

    /**
     * Matisse rejects scales outside (0, 1] with IllegalArgumentException; this stub stores any
     * value.
     */
    public SelectionCreator thumbnailScale(float scale) {
        spec.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator autoHideToolbarOnSingleTap(boolean enable) {
        spec.autoHideToolbar = enable;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine engine) {
        spec.imageEngine = engine;
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        spec.capture = enable;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy strategy) {
        spec.captureStrategy = strategy;
        return this;
    }

    /**
     * Matisse does nothing when its activity is null; this stub has no such check.
     */
    public void forResult(int requestCode) {
        current = spec;
        activity.startActivityForResult(new Intent(activity, MatisseActivity.class), requestCode);
    }
}
