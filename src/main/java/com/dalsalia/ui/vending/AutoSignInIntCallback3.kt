package com.dalsalia.ui.vending

// Callback that ignores its argument.
private object AutoSignInIntCallback3 : (Int) -> Unit {
    /**
     * One shared stateless instance; any value reported here is dropped.
     */
    override fun invoke(it: Int) {
    }
}
