/*
 * Loads an image URL, SVG included, into this ImageView asynchronously with Coil, fading it in
 * over 500 ms and showing ic_loading while loading and on error. Each call builds a new
 * ImageLoader.
 */
package app.ui

import android.widget.ImageView
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.solvivel.demobitrix.R

fun ImageView.loadImage(url: String) {
    val imageLoader = ImageLoader.Builder(context)
        .components(
            with(ComponentRegistry.Builder()) {
                add(SvgDecoder.Factory())
                build()
            }
        ).build()

    val loadRequest = ImageRequest.Builder(context)
        .crossfade(true)
        .crossfade(500)
        .placeholder(R.drawable.ic_loading)
        .error(R.drawable.ic_loading)
        .data(url)
        .target(this)
        .build()

    imageLoader.enqueue(loadRequest)
}
