/*
 * Shows a store's advertisement images as a full-width, auto-rotating image pager. Ads are fetched
 * when the section appears, again every 60 seconds, and again whenever AdRefreshSignal fires; all
 * three paths write the same `ads` state. Only the first ad is rendered. With several images, the
 * pager is made effectively endless by using a huge page count and mapping each page back to an
 * image with a modulo. A timer keyed on the current page advances it after that image's duration,
 * and dots below mark the current image.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import coil.compose.SubcomposeAsyncImage
import com.dalsalia.network.AdvertisementData
import com.dalsalia.network.ApiService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-width auto-rotating advertisement section.
 *
 * Shows the images of the first advertisement in an endless pager. Each image
 * stays on screen for its own duration in seconds (5 if unknown). The section
 * height follows the advertisement's aspect ratio ("w:h"), or 120dp if it
 * cannot be parsed; images are cropped to fill it.
 */
@Composable
fun AdvertisementCarousel(
    storeHID: String,
    type: String,
    apiService: ApiService,
    modifier: Modifier = Modifier
) {
    // Both the polling loop and the signal listener replace this whole list, so the latest
    // successful response wins.
    var ads by remember { mutableStateOf<List<AdvertisementData>>(emptyList()) }

    // Lifecycle owner whose scope runs refreshes triggered by AdRefreshSignal.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on storeHID and type, so changing either cancels this loop and starts a new one with
    // an immediate load.
    LaunchedEffect(storeHID, type) {
        // Fetch ads immediately when the section is first shown.
        suspend fun load() {
            try {
                val res = apiService.getAdvertisements(storeHID, type)
                // A successful response with a null body clears the ads and hides the section; a
                // failed response or an exception leaves the current list untouched.
                if (res.isSuccessful) ads = res.body()?.advertisements ?: emptyList()
            } catch (_: Exception) { /* keep current ads on errors */ }
        }
        load()

        // Refresh every 60s.
        while (true) {
            delay(60_000L)
            load()
        }
    }

    // Register for "ads updated" broadcasts and refresh immediately when signalled.
    DisposableEffect(storeHID, type) {
        // The same lambda instance is passed to both addListener and removeListener, so removal
        // matches the registration.
        val listener: () -> Unit = {
            lifecycleOwner.lifecycleScope.launch {
                try {
                    val res = apiService.getAdvertisements(storeHID, type)
                    if (res.isSuccessful) ads = res.body()?.advertisements ?: emptyList()
                } catch (_: Exception) { /* ignore */ }
            }
        }
        AdRefreshSignal.addListener(listener)
        onDispose { AdRefreshSignal.removeListener(listener) }
    }

    // The effects above are declared before these early returns, so polling and listening keep
    // running while there is nothing to draw.
    val firstAd = ads.firstOrNull() ?: return
    val images  = firstAd.images
    if (images.isEmpty()) return

    // Parse section aspect ratio to "widthRatio / heightRatio" (e.g. 4:1 -> 4f)
    val sectionAspect: Float? = run {
        // For example, "4:1" gives 4f and "16:9" gives about 1.78f; "4", "4:0" or "a:b" give null,
        // which falls back to a fixed height.
        val parts = firstAd.aspectRatio.split(":")
        if (parts.size == 2) {
            val w = parts[0].toFloatOrNull()
            val h = parts[1].toFloatOrNull()
            if (w != null && h != null && h > 0f) w / h else null
        } else null
    }

    val virtualCount = if (images.size > 1) Int.MAX_VALUE else images.size
    // With 4 images, Int.MAX_VALUE / 2 = 1073741823, rounded down to a multiple of 4 gives
    // 1073741820. That page maps to image 0 and leaves room to scroll both ways.
    val initialPage  = if (images.size > 1) {
        (virtualCount / 2).let { it - (it % images.size) }
    } else 0

    val pagerState   = rememberPagerState(initialPage) { virtualCount }
    val scope        = rememberCoroutineScope()

    // Auto-advance: wait for the current page's duration before turning.
    if (images.size > 1) {
        // Keyed on currentPage, so a manual swipe restarts the timer for the new image. For
        // example, a duration of 3 waits 3000 ms, and a missing duration waits 5000 ms.
        LaunchedEffect(pagerState.currentPage) {
            val realIndex = pagerState.currentPage % images.size
            val delayMs   = ((images.getOrNull(realIndex)?.duration ?: 5) * 1000).toLong()
            delay(delayMs)
            // The animation runs in the composition scope rather than this effect. When
            // currentPage changes mid-scroll, the effect restarts, and the scroll is not
            // cancelled.
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // For example, a maxWidth of 360dp with a 4:1 aspect ratio gives a section height of 90dp.
        val sectionHeight = if (sectionAspect != null && sectionAspect > 0f) {
            maxWidth / sectionAspect
        } else {
            120.dp
        }

        Box(modifier = Modifier.fillMaxWidth()) {
            HorizontalPager(
                state             = pagerState,
                modifier          = Modifier.fillMaxWidth().height(sectionHeight),
                userScrollEnabled = images.size > 1
            ) { page ->
                val realIndex = page % images.size
                SubcomposeAsyncImage(
                    model              = images[realIndex].url,
                    contentDescription = null,
                    modifier           = Modifier.fillMaxWidth().height(sectionHeight),
                    contentScale       = ContentScale.Crop
                )
            }

            // Page-indicator dots when there is more than one image
            if (images.size > 1) {
                Row(
                    modifier              = Modifier.align(Alignment.BottomCenter).padding(8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment     = Alignment.Top
                ) {
                    repeat(images.size) { i ->
                        val selected = (pagerState.currentPage % images.size) == i
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 3.dp)
                                .size(if (selected) 8.dp else 6.dp)
                                .clip(CircleShape)
                                .background(
                                    if (selected) Color.White
                                    else Color.White.copy(alpha = 0.5f)
                                )
                        )
                    }
                }
            }
        }
    }
}
