/*
 * Lets Glide load images from a Firebase StorageReference, so callers such as TrendingAppsAdapter
 * can pass a reference straight to Glide.load.
 */
package com.galnonia.scarystories.helpers;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

/** Glide setup for the app: banners stored in Firebase Storage load through FirebaseImageLoader. */
@GlideModule
public class StoryGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds this loader for the two types and leaves Glide's other loaders in place.
        registry.append(StorageReference.class, InputStream.class, new FirebaseImageLoader.Factory());
    }
}
