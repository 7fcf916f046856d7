/*
 * Decodes one optional result_url string, which is null when the key is absent.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

data class BarcodeDto(
    @SerializedName("result_url") val resultUrl: String? = null,
)
