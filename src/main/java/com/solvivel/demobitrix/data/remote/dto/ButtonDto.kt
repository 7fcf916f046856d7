/*
 * Describes a button by four optional strings, each null by default.
 */
package com.solvivel.demobitrix.data.remote.dto

data class ButtonDto(
    val name: String? = null,
    val url: String? = null,
    val type: String? = null,
    val icon: String? = null,
)
