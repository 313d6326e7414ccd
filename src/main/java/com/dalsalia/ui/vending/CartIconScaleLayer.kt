/*
 * Graphics layer block that scales the cart icon equally on both axes from an animated float
 * state.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class CartIconScaleLayer(private val iconScaleAnim: State<Float>) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The state is read inside the layer block, so scale changes redraw the layer without
        // recomposing.
        graphicsLayer.scaleX = iconScaleAnim.value
        graphicsLayer.scaleY = iconScaleAnim.value
    }
}
