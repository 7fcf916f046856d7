package com.solvivel.demobitrix.data.remote.dto

import U2.SerializedName

/**
 * The only field defaults to null; callers must check it before use.
 */
data class BarcodeDto(
    @SerializedName("result_url") val resultUrl: String? = null,
)
