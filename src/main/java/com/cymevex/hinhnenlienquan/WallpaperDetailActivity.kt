/*
 * Displays one wallpaper passed in as JSON and lets the user either save it to external storage or
 * save it and then open a "Set As" chooser. Both button actions check read and write storage
 * permission, fetch the image bytes by URL through the wallpaper service, and hand the body to
 * writeResponseBodyToDisk. Only its boolean flag decides whether the chooser follows. The
 * wallpaper field, set through reloadData from onCreate, is the state the later callbacks read for
 * the URL and the file name. When permission is missing, an action only requests it, so the user
 * must tap again after granting.
 */
package com.cymevex.hinhnenlienquan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.gson.Gson
import com.cymevex.hinhnenlienquan.api.apiClient
import com.cymevex.hinhnenlienquan.models.wallpaper
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.android.synthetic.main.activity_wallpaper_detail.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WallpaperDetailActivity : Activity() {
    /**
     * Holds the wallpaper on screen; download and setWallpaper read its URL and name, so it must
     * be set before either button is tapped.
     */
    private var wallpaper: wallpaper? = null
    fun setWallpaper(wallpaper: wallpaper?) {
        this.wallpaper = wallpaper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_detail)
        var thongtin = intent.getStringExtra("value")
        var gson = Gson()
        // Turns the JSON that MainActivity put in the "value" extra back into a wallpaper object.
        var selectedWallpaper = gson.fromJson(thongtin, com.cymevex.hinhnenlienquan.models.wallpaper::class.java)
        Log.d("Best", selectedWallpaper.toString())
        // This also fills the wallpaper field that both button handlers depend on.
        reloadData(selectedWallpaper)

        btnDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d("Best", "Download")
                download()
            }
        })
        btnSetWallpaper.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setWallpaper()
            }
        })
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Stores wp as the current wallpaper and shows its name; Picasso loads the image from
     * wallpaperUrl asynchronously into the thumbnail view.
     */
    fun reloadData(wp: wallpaper) {
        this.wallpaper = wp
        var win_title: TextView = findViewById(R.id.champ_name)
        win_title.text = wp.wallpaperName
        var win_img: ImageView = findViewById(R.id.thumbnail)
        var pic: Picasso = Picasso.get()
        pic.load(wp.wallpaperUrl).into(win_img)

    }

    /**
     * Follows the same flow as download, except that it passes true as setAs, so the Set As
     * chooser opens after the file is saved.
     */
    fun setWallpaper() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            var wallpaperService = apiClient().wallpaperService
            // The call is only queued; the code after it runs before any response arrives.
            wallpaperService.downloadFileWithDynamicUrlSync(wallpaper?.wallpaperUrl!!).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("Best", "error")
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // A non-2xx status lands here rather than in onFailure, which Retrofit calls
                    // for network or conversion errors.
                    if (response.isSuccessful) {
                        Log.d("Best", "server contacted and has file")

                        var writtenToDisk = writeResponseBodyToDisk(response.body()!!, this@WallpaperDetailActivity.wallpaper?.wallpaperName!!, true)
                        // The toast appears whatever writeResponseBodyToDisk returns; that result
                        // is only logged.
                        Toast.makeText(this@WallpaperDetailActivity, "Download Successfully", Toast.LENGTH_SHORT).show()
                        Log.d("Best", "file download was a success? " + writtenToDisk)
                    } else {
                        Log.d("Best", "server contact failed")
                    }
                }

            })
            Log.d("Best", wallpaper?.wallpaperUrl)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 0);
        }

    }

    /**
     * Saves the wallpaper without offering the chooser, by passing false as setAs.
     */
    fun download() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            var wallpaperService = apiClient().wallpaperService
            wallpaperService.downloadFileWithDynamicUrlSync(wallpaper?.wallpaperUrl!!).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("Best", "error")
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        Log.d("Best", "server contacted and has file")

                        var writtenToDisk = writeResponseBodyToDisk(response.body()!!, this@WallpaperDetailActivity.wallpaper?.wallpaperName!!, false)
                        Toast.makeText(this@WallpaperDetailActivity, "Download Successfully", Toast.LENGTH_SHORT).show()
                        Log.d("Best", "file download was a success? " + writtenToDisk)
                    } else {
                        Log.d("Best", "server contact failed")
                    }
                }

            })
            Log.d("Best", wallpaper?.wallpaperUrl)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 0);
        }

    }

    /**
     * Returns true only when the path exists and is a directory; a regular file at that path gives
     * false.
     */
    fun dir_exists(dir_path: String): Boolean {
        var exists = false
        var path = File(dir_path)
        if (path.exists()) {
            if (path.isDirectory()) exists = true
        }
        return exists
    }

    /**
     * Streams body to name plus ".jpeg" inside the download folder on external storage and asks
     * the media scanner to index it. If setAs is true, it then opens an ACTION_ATTACH_DATA chooser
     * for the saved file. Returns false on an IOException or when the name would place the file
     * outside the folder, and true otherwise.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, name: String, setAs: Boolean): Boolean {
        try {
            // The folder-name resource is appended directly to the storage root, which has no
            // trailing separator, so the resource must begin with one to form a subfolder path.
            var path = Environment.getExternalStorageDirectory().toString() + this.getString(R.string.downloadFolderName)

            Log.v("dir", path)
            var wallpaperFile = File(path + File.separator + name + ".jpeg")
            val baseDirPath = File(path).canonicalPath
            // Comparing canonical paths keeps the file inside the folder: a name such as "../x"
            // canonicalizes to the folder's parent, so the method returns false before anything is
            // written.
            if (!wallpaperFile.canonicalPath.startsWith(baseDirPath + File.separator)) {
                Log.d("Best", "file name outside download folder")
                return false
            }

            if (dir_exists(path) == false) {


                var downloadDir = File(path)
                // Both creation results are only logged; if the folder still cannot be made, the
                // FileOutputStream below throws and the method returns false.
                if (downloadDir.mkdirs()) {
                    Log.v("dir", "is created 1")
                } else {
                    Log.v("dir", "not created 1")
                }
                if (downloadDir.mkdir()) {
                    Log.v("dir", "is created 2")
                } else {
                    Log.v("dir", "not created 2")
                }
            } else {
                Log.v("dir", "is exist")
            }

            Log.d("Best", wallpaperFile.absolutePath)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                // The data is copied in 4096-byte chunks. A read returns -1 at the end of the
                // stream, and each write uses only the bytes just read, so a short final chunk is
                // not padded.
                val fileReader = ByteArray(4096)

                // contentLength returns -1 when the server sends no length, so the progress log
                // then reads "of -1".
                val fileSize = body.contentLength()
                var fileSizeDownloaded: Long = 0

                inputStream = body.byteStream()
                outputStream = FileOutputStream(wallpaperFile)

                while (true) {
                    val read = inputStream.read(fileReader)

                    if (read == -1) {
                        break
                    }

                    outputStream.write(fileReader, 0, read)

                    fileSizeDownloaded += read.toLong()

                    Log.d("Best", "file download: $fileSizeDownloaded of $fileSize")
                }


                outputStream.flush()

                // Refresh the media scanner so the file becomes visible on the phone
                MediaScannerConnection.scanFile(getApplicationContext(), arrayOf(path),
                        null
                ) { path, uri -> }

                // On KitKat and later, the scan broadcast names just the saved file; older
                // versions get a media-mounted broadcast for the whole external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    intent.setData(Uri.fromFile(wallpaperFile))
                    sendBroadcast(intent)
                } else {
                    sendBroadcast(Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())))
                }
                var uri = Uri.fromFile(wallpaperFile);
                Log.d("URI:", uri.toString())
                if (setAs) {
                    // Let the user choose an app to set the image with
                    val intent = Intent(Intent.ACTION_ATTACH_DATA)
                    intent.setDataAndType(uri, "image/jpg");
                    // The read grant lets whichever app the user picks open the file URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("mimeType", "image/jpg");
                    startActivityForResult(Intent.createChooser(intent, "Set As"), 200);
                }


                // Returning from inside try still runs the finally block, which closes both
                // streams.
                return true
            } catch (e: IOException) {
                return false
            } finally {
                // Either stream can still be null if opening failed, hence the safe calls.
                inputStream?.close()
                outputStream?.close()
            }

        } catch (e: IOException) {
            return false
        }

    }
}
