/*
 * Loads a URL into an ImageView through the process-wide ImageLoader singleton.
 * configureCacheableImage initializes the loader with a default configuration on the first call.
 * When no options are given, it builds options that cache in memory and on disk. The short
 * overload is that call with no options or listener and the fade turned on.
 */
package ir.elnonor.pishkhan;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Shows web images through Universal Image Loader, cached in memory and on disk. The loader is
 * set up on first use.
 */
public class ImageLoaderHelper {
    /**
     * Length of the fade-in in milliseconds, used only when the options are built here.
     */
    private static final int FADE_IN_MILLIS = 300;

    public static void configureCacheableImageWithAnimation(Context context, ImageView imageView,
                                                            String url) {
        configureCacheableImage(context, imageView, url, null, null, true);
    }

    /**
     * options may be null: the images are then cached and fade in when withAnimation is set.
     * listener may be null.
     */
    public static void configureCacheableImage(Context context, ImageView imageView, String url,
                                               DisplayImageOptions options,
                                               ImageLoadingListener listener,
                                               boolean withAnimation) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            // The application context is passed so the loader's configuration holds no reference
            // to the calling activity.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        if (options == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true);
            if (withAnimation) {
                builder.displayer(new FadeInBitmapDisplayer(FADE_IN_MILLIS));
            }
            options = builder.build();
        }
        // displayImage returns at once; the picture is set on the view, and the listener is told,
        // when the load ends.
        imageLoader.displayImage(url, imageView, options, listener);
    }
}
