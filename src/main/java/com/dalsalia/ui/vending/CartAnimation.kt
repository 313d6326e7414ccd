/*
 * Draws product thumbnails flying from where they were shown into the cart, plus a cart count
 * badge that slides when the count changes. FlyToCartOverlay composes one FlyingItem per pending
 * AddCartEvent. Each item drives a 0 to 1 progress value over 550 ms and derives its position on a
 * curved path, its scale and its alpha from it. When the flight ends, the item reports its event
 * id so the caller can drop that event; an event removed earlier leaves composition mid-flight.
 */
package com.dalsalia.ui.vending

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun FlyToCartOverlay(
    events: List<AddCartEvent>,
    cartBounds: Rect,
    onFinished: (Long) -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        events.forEach { event ->
            key(event.id) {
                FlyingItem(
                    event = event,
                    cartBounds = cartBounds,
                    onFinished = { onFinished(event.id) }
                )
            }
        }
    }
}

@Composable
private fun FlyingItem(event: AddCartEvent, cartBounds: Rect, onFinished: () -> Unit) {
    val density = LocalDensity.current
    val progress = remember { Animatable(0f) }

    // Keyed on the id, so the flight starts once per event and is not restarted by recompositions
    // as progress or cartBounds change.
    LaunchedEffect(event.id) {
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(550, easing = FastOutSlowInEasing)
        )
        // Runs only after animateTo completes; if the item leaves composition first, the coroutine
        // is cancelled and this is never called.
        onFinished()
    }

    val t = progress.value
    val start = event.imageBounds.center
    val end = Offset(cartBounds.center.x, cartBounds.center.y)
    // The control point sits midway across and 80 dp above the higher endpoint, so the path arcs
    // upward; start (100, 600) and end (300, 50) at density 2 give control (200, -110).
    val control = Offset((start.x + end.x) / 2f, min(start.y, end.y) - with(density) { 80.dp.toPx() })

    // Quadratic bezier interpolation
    val x = lerp(lerp(start.x, control.x, t), lerp(control.x, end.x, t), t)
    // With that example, t = 0.5 gives the point (200, 107.5) on the quadratic Bézier.
    val y = lerp(lerp(start.y, control.y, t), lerp(control.y, end.y, t), t)

    // Shrink and fade near the end
    val targetSize = with(density) { 28.dp.toPx() }
    val startWidth = event.imageBounds.width
    val startHeight = event.imageBounds.height
    // At t = 1 the shorter side shrinks to 28 dp; a 200×120 px box at density 2 ends at scale
    // 56/120, about 0.47.
    val scale = lerp(1f, targetSize / min(startWidth, startHeight), t)
    // Alpha stays 1 until t = 0.85, then falls linearly to 0; t = 0.925 gives 0.5.
    val alpha = if (t > 0.85f) lerp(1f, 0f, (t - 0.85f) / 0.15f) else 1f

    // Moves the unscaled box so its centre sits on the curve point; graphicsLayer scales about the
    // centre by default, so the shrinking box stays on the path.
    val offsetX = (x - startWidth / 2f)
    val offsetY = (y - startHeight / 2f)

    Box(
        modifier = Modifier
            .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
            .size(
                width = with(density) { startWidth.toDp() },
                height = with(density) { startHeight.toDp() }
            )
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                this.alpha = alpha
            }
            .background(Color.White, RoundedCornerShape(12.dp))) {
        if (event.imageUrl.isNotBlank()) {
            AsyncImage(
                model = event.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White, RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            )
        }
    }
}

@Composable
fun AnimatedCartBadge(cartCount: Int, modifier: Modifier = Modifier) {
    AnimatedContent(
        targetState = cartCount,
        modifier = modifier,
        transitionSpec = {
            // New count slides in from above while the old one slides out downwards
            slideInVertically { -it }.togetherWith(slideOutVertically { it })
        },
        label = "cartBadge"
    ) { count ->
        Text(
            text = count.toString(),
            color = Color.Black,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * t is not clamped, so values outside 0 to 1 extrapolate; lerp(1f, 0f, 0.25f) is 0.75.
 */
fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
