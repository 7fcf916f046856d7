/*
 * Carries one nullable enabled flag, so an absent value stays distinct from true or false.
 */
package com.solvivel.demobitrix.data.remote.dto

data class BottomMenuDto(
    val enabled: Boolean? = null,
)
