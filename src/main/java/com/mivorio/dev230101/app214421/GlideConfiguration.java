package com.mivorio.dev230101.app214421;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

  @Override
  public final void a(GlideBuilder builder) {
    // PREFER_ARGB_8888 favours full-colour bitmaps at four bytes per pixel.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
