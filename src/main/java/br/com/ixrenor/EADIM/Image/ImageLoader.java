package br.com.ixrenor.EADIM.Image;

import android.content.Context;

/**
 * Nothing in the app loads images through this class; AppGlobal.setImageLoader only builds one.
 * The context is not kept, so the activity passed in is not held by the application.
 */
public class ImageLoader {

    /**
     * The constructor does nothing, so building one again has no effect.
     */
    public ImageLoader(Context context) {
    }
}
