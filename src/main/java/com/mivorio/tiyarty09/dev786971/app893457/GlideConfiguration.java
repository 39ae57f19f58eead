package com.mivorio.tiyarty09.dev786971.app893457;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers ARGB_8888 decoding.
 */
public class GlideConfiguration implements a {
    @SuppressWarnings("WeakerAccess")
    @Override
    public final void a(f_2 builder) {
        // Asks for ARGB_8888: full color with alpha, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
