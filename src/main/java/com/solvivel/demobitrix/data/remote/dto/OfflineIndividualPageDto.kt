/*
 * Gson maps the JSON key content_url to contentUrl and auth_cookie to cookieName, and enabled
 * defaults to false.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

data class OfflineIndividualPageDto(
    var enabled: Boolean = false,
    @SerializedName("content_url")
    var contentUrl: String? = null,
    @SerializedName("auth_cookie")
    var cookieName: String? = null
)
