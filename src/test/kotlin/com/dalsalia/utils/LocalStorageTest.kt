/*
 * Checks that LocalStorage reads a store that was written straight into its DataStore under the
 * server's capitalized JSON keys. It also checks that clearStoreInfo removes the store and the
 * gate address while keeping the language and the base URL. The raw write goes through the same
 * context.dataStore that LocalStorage reads, so the first read sees it.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.dalsalia.data.StoreInfo
import com.dalsalia.data.StoreNames
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStorageTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val storage = LocalStorage(context)

    @Test
    fun storeSavedUnderTheServerKeysReadsBackAndClearingKeepsLanguageAndBaseUrl() = runBlocking {
        // A store saved by an earlier build: the JSON keys are the server's.
        context.dataStore.edit {
            // Writing the raw preference bypasses saveStoreInfo, so the reader must accept these
            // key names exactly as they are.
            it[stringPreferencesKey("store_info")] =
                """{"Id":"S1","Names":{"Sc":"简","Tc":"繁","En":"Shop"},"ServicePhone":"12345678","RestartTime":"04:00"}"""
        }
        val store = storage.storeInfo.first()!!
        assertEquals("S1", store.id)
        assertEquals("Shop", store.names.en)
        assertEquals("04:00", store.restartTime)

        storage.saveLanguage(LanguageManager.Language.TRADITIONAL)
        storage.saveBaseUrl("http://127.0.0.1:1/")
        storage.saveStoreInfo(StoreInfo("S2", StoreNames("a", "b", "c"), "1"))
        storage.saveGateInfo("127.0.0.1", 3)
        // Every value is saved first, so the checks below can tell what clearing removes from what
        // it keeps.
        storage.clearStoreInfo()

        assertNull(storage.storeInfo.first())
        assertNull(storage.gateIp.first())
        assertEquals(LanguageManager.Language.TRADITIONAL, storage.language.first())
        assertEquals("http://127.0.0.1:1/", storage.baseUrl.first())
    }
}
