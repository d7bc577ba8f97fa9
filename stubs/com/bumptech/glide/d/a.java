// Stand-in for Glide's configuration module interface, under the shortened name this app calls it by.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    /**
     * Applies the module's options to the builder.
     */
    void a(GlideBuilder builder);
}
