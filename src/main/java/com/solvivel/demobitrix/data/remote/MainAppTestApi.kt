package com.solvivel.demobitrix.data.remote

import J6.GET
import J6.Url
import com.solvivel.demobitrix.data.remote.dto.ConfigDto
import com.solvivel.demobitrix.data.remote.dto.ServerStateDto

/**
 * Both calls take the full request address from the caller, so no base path is fixed here.
 */
interface MainAppTestApi {
    @GET
    suspend fun getConfig(@Url url: String): ConfigDto

    @GET
    suspend fun getServerState(@Url url: String): ServerStateDto
}
