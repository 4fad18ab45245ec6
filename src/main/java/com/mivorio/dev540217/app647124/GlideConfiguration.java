package com.mivorio.dev540217.app647124;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Bitmaps decode as ARGB_8888, four bytes per pixel, keeping full colour and alpha at the
        // cost of memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
