package com.obdetec.music;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Changes only the preferred decode format and leaves every other builder setting untouched.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Decode images in full ARGB_8888 quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
