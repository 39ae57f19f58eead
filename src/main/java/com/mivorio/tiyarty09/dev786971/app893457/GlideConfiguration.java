/*
 * Glide module that changes only bitmap decoding: every load prefers the 32-bit ARGB_8888 format.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that prefers ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {
    @SuppressWarnings("WeakerAccess")
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
