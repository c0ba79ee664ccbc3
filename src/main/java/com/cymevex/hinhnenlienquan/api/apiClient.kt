/*
 * Builds a Gson-backed Retrofit client and its WallpaperService; the base URL is read once per
 * instance, when it is constructed, and is otherwise localhost port 8080.
 */
package com.cymevex.hinhnenlienquan.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class apiClient {
    // The API's address is the setting hinhnen.baseUrl (a JVM system property).
    val wallpaperService: WallpaperService = Retrofit.Builder()
            .baseUrl(System.getProperty("hinhnen.baseUrl", "http://localhost:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WallpaperService::class.java)
}
