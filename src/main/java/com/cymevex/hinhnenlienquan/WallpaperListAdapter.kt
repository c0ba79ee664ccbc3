/*
 * Binds a fixed list of wallpapers to cards in a RecyclerView, loading each image with Picasso
 * resized to 533 by 300. Taps are reported through the optional onItemClick callback, which
 * MainActivity sets to open the detail screen.
 */
package com.cymevex.hinhnenlienquan

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.cymevex.hinhnenlienquan.models.wallpaper
import com.squareup.picasso.Picasso

class WallpaperListAdapter(val ctx:Context,val list:List<wallpaper>):RecyclerView.Adapter<WallpaperListAdapter.WallpaperViewHolder>() {
    /**
     * While this is null, taps do nothing; it must be assigned before the user can tap.
     */
    var onItemClick: ((wallpaper) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallpaperViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.wallpaper_card_layout, parent, false);
        return WallpaperViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: WallpaperViewHolder, position: Int) {
        var wall=list[position]
        var pic:Picasso=Picasso.get()
        pic.load(wall.wallpaperUrl).resize(533,300).into(holder.ivWallpaper)

    }

    inner class WallpaperViewHolder(view: View):RecyclerView.ViewHolder(view){
        var ivWallpaper = view.findViewById<ImageView>(R.id.wallImageView)
        init {
            view.setOnClickListener {
                // adapterPosition is read at tap time because a holder is reused for different
                // rows.
                onItemClick?.invoke(this@WallpaperListAdapter.list[adapterPosition])
            }
        }
    }
}
