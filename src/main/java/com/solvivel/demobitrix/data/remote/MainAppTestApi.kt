/*
 * Declares Retrofit GET calls where each caller passes the whole request URL through @Url, with
 * responses decoded into ConfigDto or ServerStateDto.
 */
package com.solvivel.demobitrix.data.remote

import retrofit2.http.GET
import retrofit2.http.Url
import com.solvivel.demobitrix.data.remote.dto.ConfigDto
import com.solvivel.demobitrix.data.remote.dto.ServerStateDto

interface MainAppTestApi {
    @GET
    suspend fun getConfig(@Url url: String): ConfigDto

    @GET
    suspend fun getServerState(@Url url: String): ServerStateDto
}
