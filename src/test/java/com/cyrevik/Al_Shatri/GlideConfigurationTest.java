package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;

public class GlideConfigurationTest {

    @Test
    public void setsFullQualityDecoding() {
        GlideBuilder builder = new GlideBuilder();
        a module = new GlideConfiguration();
        module.a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
    }
}
