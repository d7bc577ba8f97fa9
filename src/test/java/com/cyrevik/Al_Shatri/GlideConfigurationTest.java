package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** Glide finds its modules as the package's meta-data entries whose value is GlideModule. */
    @Test
    public void theManifestNamesTheModuleThatSetsFullQualityDecoding() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        GlideBuilder builder = new GlideBuilder();
        for (String key : metaData.keySet()) {
            if ("GlideModule".equals(metaData.getString(key))) {
                ((a) Class.forName(key).getDeclaredConstructor().newInstance()).a(builder);
            }
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
    }
}
