package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * Names the file uploaded through the form of getRecordingUploadForm.
 */
data class SaveRecordingRequest(
    @SerializedName("FileName") val fileName: String
)
