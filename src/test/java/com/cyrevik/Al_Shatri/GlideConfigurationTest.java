/*
 * Checks that the modules Glide's ManifestParser finds ask for ARGB_8888 decoding: each parsed
 * module applies its options to a GlideBuilder subclass that records the format set, and the last
 * recorded value is compared.
 */
package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** Glide's own parser finds the module in the manifest; applied, it asks for full quality decoding. */
    @Test
    public void theManifestNamesTheModuleThatSetsFullQualityDecoding() {
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous subclass store a value the test reads afterwards;
        // it stays null if no module sets a format.
        final DecodeFormat[] set = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                set[0] = format;
                return super.setDecodeFormat(format);
            }
        };
        for (GlideModule module : new ManifestParser(app).parse()) {
            module.applyOptions(app, builder);
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, set[0]);
    }
}
