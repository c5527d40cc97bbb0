/*
 * Loads images into ImageView instances through Glide, and computes an average color from a loaded
 * bitmap. The setImage variants turn a name, URL or resource id into a load source. getImageUrl
 * chooses between the v2 API URL, a local cover file and a sized API URL, and getOptions builds
 * the placeholder, crop and cache options shared by both view loaders. URL loads and
 * dominant-color loads go ahead only when isValidContextForGlide accepts the view's context. All
 * requests are bound to the application context. measureImageView inflates a layout off-screen to
 * report an image view's natural size.
 */
package com.garvotix.music.core.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ResizeType

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object ImageManager : KoinComponent {
    /**
     * Injected lazily by Koin; used here only to look up locally stored cover files.
     */
    private val localStorageUtils: LocalStorageUtils by inject()

    /**
     * Resolves the name through getImageUrl first, so the view size and resize type also decide
     * which URL is requested; a null or blank name resolves to a null URL.
     */
    fun setImage(
        imageName: String?, imageView: ImageView, viewWidth: Int, viewHeight: Int, resize: ResizeType,
        stub: Int, rounded: Boolean = false, circle: Boolean = false, onlyCache: Boolean = false
    ) = loadImage(
        getImageUrl(imageName, resize, viewWidth, viewHeight),
        imageView, stub, viewWidth, viewHeight, resize, rounded, circle, onlyCache
    )

    /**
     * Loads a drawable resource id; getOptions treats it as local, so onlyCache has no effect on
     * this path.
     */
    fun setImage(
        imageId: Int, imageView: ImageView, resize: ResizeType,
        stub: Int, rounded: Boolean = false, circle: Boolean = false, onlyCache: Boolean = false
    ) = loadImage(
        imageId, imageView, stub, resize, rounded, circle, onlyCache
    )

    /**
     * Passes the name to Glide unchanged, bypassing the v2 URL, local-file and gif sizing logic of
     * getImageUrl.
     */
    fun setImageThirdParty(
        imageName: String?, imageView: ImageView, viewWidth: Int, viewHeight: Int, resize: ResizeType,
        stub: Int, rounded: Boolean = false, circle: Boolean = false, onlyCache: Boolean = false
    ) = loadImage(
        imageName,
        imageView, stub, viewWidth, viewHeight, resize, rounded, circle, onlyCache
    )


    /**
     * 1. An http(s) image that is not a .gif is served from v2, or its original url is returned.
     * 2. Otherwise, if the image is already present locally, it will be restored from there.
     * 3. Otherwise a .gif is requested at a fixed size, any other image at the requested size.
     */
    private fun getImageUrl(imageName: String?, resizeType: ResizeType, w: Int, h: Int): String? {
        if (imageName.isNullOrBlank()) return null

        // Any name containing ".gif" skips this branch even when it is an http(s) URL, so it falls
        // through to the local-file lookup and the gif sizing below.
        if ((imageName.startsWith("https://") || imageName.startsWith("http://")) &&
            !imageName.contains(".gif")
        ) {
            val imageUrlV2 = API.getImageUrlV2(imageName, resizeType, w, h)

            return imageUrlV2 ?: imageName
        }

        val localFile = localStorageUtils.findCoverFile(imageName)
        return when {
            localFile != null -> Uri.fromFile(localFile).toString()
            // Example: a 200x200 gif is requested at 400x400, a 480x200 gif at 500x260, and a
            // 600x600 gif at 600x600.
            w == h && w <= 300 && imageName.contains(".gif") -> API.getImageUrl(
                imageName,
                400,
                400,
                resizeType
            )
            w < 500 && imageName.contains(".gif") -> API.getImageUrl(
                imageName,
                500,
                260,
                resizeType
            )
            else -> API.getImageUrl(imageName, w, h, resizeType)
        }
    }

    private fun loadImage(
        url: String?,
        imageView: ImageView,
        stub: Int,
        w: Int,
        h: Int,
        resizeType: ResizeType,
        rounded: Boolean,
        circle: Boolean,
        onlyCache: Boolean
    ) {
        // URLs starting with "file" come from Uri.fromFile in getImageUrl; flagging them as local
        // keeps onlyRetrieveFromCache off them.
        var options = getOptions(
            imageView,
            stub,
            resizeType,
            rounded,
            circle,
            onlyCache,
            url != null && url.startsWith("file")
        )

        // Only URLs ending in .gif, in any case, get an explicit override, and only for small
        // targets: square ones of at most 300, or non-square ones shorter than 260. Example:
        // 120x80 is overridden to 120x80, while 400x400 is left to Glide's view-based sizing.
        if (url != null && url.endsWith(".gif", true)) {
            if (w == h && w <= 300 || w != h && h < 260) {
                options = options.override(w, h)
            }
        }

        // Skips the request while the view's Activity is finishing or being recreated.
        if (isValidContextForGlide(imageView.context)) {
            // Binding to the application context means the request is not tied to the Activity's
            // lifecycle.
            Glide.with(imageView.context.applicationContext).load(url)
                .apply(options)
                .into(imageView)
        }
    }

    private fun loadImage(
        resId: Int,
        imageView: ImageView,
        stub: Int,
        resizeType: ResizeType,
        rounded: Boolean,
        circle: Boolean,
        onlyCache: Boolean
    ) {
        val options =
            getOptions(imageView, stub, resizeType, rounded, circle, onlyCache, true)

        // Unlike the URL loader, this path runs without the context check.
        Glide.with(imageView.context.applicationContext).load(resId)
            .apply(options)
            .into(imageView)
    }

    private fun getOptions(
        imageView: ImageView,
        stub: Int,
        resizeType: ResizeType,
        rounded: Boolean,
        circle: Boolean,
        onlyCache: Boolean,
        isLocalFile: Boolean
    ): RequestOptions {
        // RGB_565 uses two bytes per pixel instead of four when Glide can honor it.
        val options: RequestOptions = RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .let {
                // A stub of 0 means no placeholder resource, so a solid color from
                // R.color.image_placeholder is used instead.
                if (stub != 0) {
                    it.placeholder(stub)
                } else {
                    it.placeholder(
                        ColorDrawable(
                            imageView.context.resources.getColor(
                                R.color.image_placeholder
                            )
                        )
                    )
                }
            }

        // resize fits the whole image inside the view with FitCenter, and every other type fills
        // and crops with CenterCrop. Rounded wins over circle when both are set, and the corner
        // radius is 10 dp converted to pixels.
        val resultOptions = when (resizeType) {
            ResizeType.resize -> if (rounded) {
                options.transform(
                    FitCenter(),
                    RoundedCorners(Dimens.dpToPx(imageView.context, 10))
                )
            } else if (circle) {
                options.transform(FitCenter(), CircleCrop())
            } else {
                options.transform(FitCenter())
            }
            else -> if (rounded) {
                options.transform(
                    CenterCrop(),
                    RoundedCorners(Dimens.dpToPx(imageView.context, 10))
                )
            } else if (circle) {
                options.transform(CenterCrop(), CircleCrop())
            } else {
                options.transform(CenterCrop())
            }
        }

        // Cache-only mode applies just to remote loads; local files and resource ids always load
        // from their source.
        return if (!isLocalFile) resultOptions.onlyRetrieveFromCache(onlyCache)
        else resultOptions
    }

    /**
     * Builds a one-shot target that averages each channel over every pixel and reports the result
     * to the callback as an ARGB color int.
     */
    private fun bitmapForDominantColor(callback: (Int) -> Unit): CustomTarget<Bitmap> {

        return object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                // Determine if bitmap has alpha channel. If so, alpha must be included in
                // our calculations.
                val hasAlpha = resource.hasAlpha()

                // Cumulative values for each color channel
                var aSum = 0
                var rSum = 0
                var gSum = 0
                var bSum = 0

                // Actual count of sampled pixels
                val ln = resource.width * resource.height
                val arr = IntArray(ln)
                // Copies all pixels at once with a stride equal to the width, so index y*width+x
                // addresses pixel (x, y).
                resource.getPixels(arr, 0, resource.width, 0, 0, resource.width, resource.height)

                for (y in 0 until resource.height) {
                    for (x in 0 until resource.width) {
                        val index = y * resource.width + x
                        val pixel = arr[index]
                        if (hasAlpha) {
                            // The unsigned shift keeps the alpha byte positive, while the color
                            // channels are isolated with masks instead.
                            aSum += pixel ushr 24
                        }
                        rSum += (pixel shr 16) and 0xff
                        gSum += (pixel shr 8) and 0xff
                        bSum += pixel and 0xff
                    }
                }


                // Example: a 2x1 bitmap without alpha whose red values are 255 and 0 averages to r
                // = 127, with a fixed at 255.
                val a = if (hasAlpha) aSum / ln else 255
                val r = rSum / ln
                val g = gSum / ln
                val b = bSum / ln
                val dominantColor = Color.argb(a, r, g, b)
                callback.invoke(dominantColor)
            }

            /**
             * The bitmap is not kept after the callback, so nothing needs releasing here.
             */
            override fun onLoadCleared(placeholder: Drawable?) {}
        }
    }

    /**
     * The name resolves as a resize-type URL at the given size, the same URL setImage would use
     * with ResizeType.resize and equal sizes. imageView serves only the context check. The
     * callback fires only on success, so with onlyCache true an uncached image produces no
     * callback.
     */
    fun getDominantColor(
            context: Context,
            imageView: ImageView,
            viewWidth: Int,
            viewHeight: Int,
            imageName: String,
            onlyCache: Boolean,
            callback: (Int) -> Unit) {
        val customTarget = bitmapForDominantColor(callback)
        if (isValidContextForGlide(imageView.context)) {
            val imageUrl = getImageUrl(imageName, ResizeType.resize, viewWidth, viewHeight)

            Glide.with(context.applicationContext)
                    .asBitmap()
                    .load(imageUrl)
                    .onlyRetrieveFromCache(onlyCache)
                    .into(customTarget)
        }
    }

    /**
     * Applies the same averaging to a drawable resource, with no cache restriction.
     */
    fun getDominantColor(
            context: Context,
            imageView: ImageView,
            imageId: Int,
            callback: (Int) -> Unit) {
        val customTarget = bitmapForDominantColor(callback)
        if (isValidContextForGlide(imageView.context)) {
            Glide.with(context.applicationContext)
                    .asBitmap()
                    .load(imageId)
                    .into(customTarget)
        }
    }

    /**
     * Checks if the context can be used for Glide requests.
     * It can be used for example to ensure that glide default picture loader task will not occur if the
     * activity is finishing or changing configurations.
     *
     * @param context the context to check
     * @return true if the Context can be used to perform requests in Glide, false otherwise
     */
    private fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        // An Activity is refused while finishing or changing configuration; any other non-null
        // context is accepted.
        if (context is Activity) {
            val activity = context as Activity?
            return !activity!!.isChangingConfigurations && !activity!!.isFinishing
        }
        return true
    }

    fun measureImageView(context: Context, layoutId: Int, imageViewId: Int): Pair<Int, Int> {
        // The RelativeLayout only acts as a parent so the root's layout params resolve;
        // attachToRoot is false, so nothing is added to it.
        val layoutContainer = RelativeLayout(context)
        val inflatedLayout: View =
                LayoutInflater.from(context).inflate(layoutId, layoutContainer, false)

        // Both specs are UNSPECIFIED, so the measured size comes from the layout's own dimensions
        // and content, not from any screen bound.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        inflatedLayout.measure(widthSpec, heightSpec)
        val imageTmp: View = inflatedLayout.findViewById(imageViewId)

        return (imageTmp.measuredWidth to imageTmp.measuredHeight)

    }
}
