/*
 * Singleton click callback whose invocation has no effect at all.
 */
package com.dalsalia.ui.components

private object MainMenuSubmenuContent14 : () -> Unit {
    override fun invoke(): Unit {
			}

}
