/*
 * A Glide module that sets bitmap decoding to prefer the full ARGB_8888 format and registers no
 * components of its own.
 */
package com.cyrevik.Al_Shatri;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // decode images in full ARGB_8888 quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's built-in components are used unchanged.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
