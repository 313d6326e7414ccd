package com.dalsalia.ui.vending

import com.dalsalia.network.PointsDeductionConfig

// Callback that ignores its argument.
private object AutoSignInConfigCallback5 : (PointsDeductionConfig) -> Unit {
    /**
     * A delivered config is neither stored nor applied; one shared stateless instance.
     */
    override fun invoke(it: PointsDeductionConfig) {
    }
}
