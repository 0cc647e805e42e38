package com.callenia.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

public class GlideImageLoader implements ImageEngine {

    @Override
    public void a(Context context, int resize, Drawable placeholder,
                  ImageView imageView, Uri uri) {
        Glide.c(context)
                .j()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resize, resize)
                        .c(placeholder)
                        .k())
                .into(imageView);
    }

    @Override
    public void b(Context context, int resize, Drawable placeholder,
                  ImageView imageView, Uri uri) {
        Glide.c(context).j()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resize, resize)
                        .c(placeholder)
                        .k())
                .into(imageView);
    }

    @Override
    public void a(Context context, int resizeX, int resizeY, ImageView imageView,
                  Uri uri) {
        Glide.c(context)
                .load(uri)
                .apply(new RequestOptions()
                        .override(resizeX, resizeY)
                        .priority(Priority.HIGH)
                        .m())
                .into(imageView);
    }

    @Override
    public void b(Context context, int resizeX, int resizeY, ImageView imageView,
                  Uri uri) {
        Glide.c(context).k()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resizeX, resizeY)
                        .priority(Priority.HIGH)
                        .m())
                .into(imageView);
    }

    @Override
    public boolean a() {
        return true;
    }
}
