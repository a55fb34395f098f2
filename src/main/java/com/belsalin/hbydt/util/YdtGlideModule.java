package com.belsalin.hbydt.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * The app's Glide module (declared in the manifest): it lets Glide load the "drawable://<resource id>"
 * addresses the app uses for its built-in pictures (default avatars, the avatar's error fallback).
 */
public class YdtGlideModule implements GlideModule {
    static final String SCHEME = "drawable://";

    /**
     * Left empty, so Glide keeps its default options.
     */
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull final Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // prepend places this factory before Glide's default String loaders, so it is asked first
        // about every string model; strings it does not handle fall through to the defaults.
        registry.prepend(String.class, InputStream.class, new ModelLoaderFactory<String, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
                // The Uri loader comes from the registry at build time, so whatever Glide
                // registered for Uri to InputStream does the actual reading.
                return new DrawableLoader(context.getPackageName(), factory.build(Uri.class, InputStream.class));
            }

            @Override
            public void teardown() {
            }
        });
    }

    /** Maps "drawable://<id>" to the resource address Glide's own Uri loader reads. */
    static class DrawableLoader implements ModelLoader<String, InputStream> {
        final String mPackageName;
        final ModelLoader<Uri, InputStream> mUriLoader;

        DrawableLoader(String packageName, ModelLoader<Uri, InputStream> uriLoader) {
            mPackageName = packageName;
            mUriLoader = uriLoader;
        }

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
            Uri uri = Uri.parse("android.resource://" + mPackageName + "/" + model.substring(SCHEME.length()));
            return mUriLoader.buildLoadData(uri, width, height, options);
        }

        @Override
        public boolean handles(@NonNull String model) {
            return model.startsWith(SCHEME);
        }
    }
}
