/*
 * Shows a banner ad and a one-column list of wallpapers fetched asynchronously from the wallpaper
 * service. The list adapter is attached only when the response arrives with a non-null body.
 * Tapping an item serializes that wallpaper to JSON with Gson and starts WallpaperDetailActivity
 * with it, which parses it back.
 */
package com.cymevex.hinhnenlienquan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.gson.Gson
import com.cymevex.hinhnenlienquan.api.apiClient
import com.cymevex.hinhnenlienquan.models.wallpaper
import kotlinx.android.synthetic.main.activity_main.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val adRequest = AdRequest.Builder().build()
        adViewMain.loadAd(adRequest)
        // A GridLayoutManager with a span count of 1 lays the items out as a single column.
        wallpaperList.layoutManager = GridLayoutManager(this, 1)
        search_bar.queryHint = "Search"
        apiClient().wallpaperService.listWallpapers().enqueue(object : Callback<List<wallpaper>> {
            override fun onFailure(call: Call<List<wallpaper>>, t: Throwable) {
                Log.d("LienQuan", "Failed")
            }

            override fun onResponse(call: Call<List<wallpaper>>, response: Response<List<wallpaper>>) {
                Log.d("LienQuan", response.body().toString())
                val wallpapers = response.body()
                // A null body, as from an error response, leaves the list without an adapter, so
                // it stays empty.
                wallpapers?.let {
                    var adapter = WallpaperListAdapter(this@MainActivity, it)
                    adapter.onItemClick = { item ->
                        Log.d("LienQuan", item.wallpaperName)
                        var wallIntent = Intent()
                        wallIntent.setClass(this@MainActivity, WallpaperDetailActivity::class.java)
                        var gson = Gson()
                        var wallpaperJson = gson.toJson(item)
                        wallIntent.putExtra("value", wallpaperJson)
                        startActivity(wallIntent)
                    }
                    wallpaperList.adapter = adapter

                }

            }

        })
    }
}
