package com.dalsalia.utils.capture

import android.util.Log
import com.dalsalia.network.ApiService
import com.dalsalia.network.SaveRecordingRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads the saved clips of vending orders: the server's upload form for the order, the clip
 * posted with that form to its Url, the server told the uploaded name, then the clip deleted. A
 * clip that fails stays for the next run.
 */
object RecordingUploader {
    private const val TAG = "RecordingUploader"
    private val running = Mutex()
    private val client = OkHttpClient()

    suspend fun uploadPending(store: RecordingStore, apiService: ApiService) = running.withLock {
        withContext(Dispatchers.IO) {
            for (clip in store.list()) {
                try {
                    val form = apiService.getRecordingUploadForm(clip.storeHID, clip.orderNo, "").body()
                    if (form?.success != true) continue
                    val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        form.form.forEach { (name, value) -> addFormDataPart(name, value) }
                        addFormDataPart("file", clip.fileName, clip.file.asRequestBody("video/mp4".toMediaType()))
                    }.build()
                    val uploaded = client.newCall(Request.Builder().url(form.url).post(body).build()).execute().use { it.isSuccessful }
                    if (!uploaded) continue
                    val name = form.form["key"] ?: clip.fileName
                    val saved = apiService.saveVendingRecording(clip.storeHID, clip.orderNo, "", SaveRecordingRequest(name)).body()
                    if (saved?.success == true) store.delete(clip.fileName)
                } catch (e: Exception) {
                    Log.e(TAG, "upload of ${clip.fileName} failed", e)
                }
            }
        }
    }
}
