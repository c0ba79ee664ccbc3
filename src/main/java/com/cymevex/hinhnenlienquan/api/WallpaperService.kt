/*
 * Retrofit calls: the list is read from the wallpapers path under the base URL, and raw bytes are
 * read from any full URL given.
 */
package com.cymevex.hinhnenlienquan.api

import com.cymevex.hinhnenlienquan.models.wallpaper
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface WallpaperService {
    @GET("wallpapers")
    fun listWallpapers(): Call<List<wallpaper>>

    @GET
    fun downloadFileWithDynamicUrlSync(@Url fileUrl: String): Call<ResponseBody>
}
