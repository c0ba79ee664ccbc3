package com.cymevex.hinhnenlienquan.models

/** One wallpaper of the API's list, as Gson reads and writes it. */
data class wallpaper(var wallpaperName: String?, var wallpaperUrl: String?)
