/*
 * Wraps an optional android entry of type NotifParams, which is null when absent.
 */
package com.solvivel.demobitrix.data.remote.dto

data class CheckNotifRights(
    val android: NotifParams? = null,
)
