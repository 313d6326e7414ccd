/*
 * Invisible pass-through activity: the launching intent, or any new intent delivered to a live
 * instance, goes to NFCReadHelper.onNewIntent, and the activity then finishes at once with no
 * transition animation, so NFC dispatch shows no screen.
 */
package com.zenretra.facesdk.icidconnection.nfc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zenretra.facesdk.utils.log.logInfo

/*
 * Support NFC reading
 */
class ESNFCActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logInfo("ESNFCActivity onCreate")
        initData()
    }


    private fun initData() {
        NFCReadHelper.onNewIntent(intent)
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        logInfo("ESNFCActivity onNewIntent")
        initData()
    }
}
