/*
 * Holds an optional list of bottom buttons, which is null when absent.
 */
package com.solvivel.demobitrix.data.remote.dto

data class MenuDto(
    val bottom: List<ButtonDto>? = null
)
