/*
 * Shows an image that is kept as a local file, loading it from disk with Glide when the file
 * already has content, and otherwise loading it from the URL while Ion writes a copy to disk in
 * the background. load records the file and URL and picks the source, and a Glide listener then
 * switches between the progress bar and a retry or download button. That button calls load again
 * with the stored pair. Downloads are tracked in a map that every instance shares, keyed by URL,
 * so views showing the same URL start a single download, and cancelAll stops all of them.
 */
package io.utk.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion

import io.utk.android.R
import io.utk.common.getVectorDrawableCompat
import io.utk.common.glide.GlideApp
import io.utk.common.glide.GlideRequest
import io.utk.common.whenNotNull
import io.utk.util.LogUtils

import java.io.File
import java.util.concurrent.Future

class LocalImageDownloaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

  companion object {

    /**
     * An entry stays here after its download ends and is only removed when downloadAndSaveImage
     * next sees it done or cancelled for the same URL.
     */
    val imageDownloadFutures = mutableMapOf<String, Future<File>>()

    /**
     * Cancels each tracked download but leaves the entries in the map, so a later call for one of
     * those URLs finds it cancelled and starts over.
     */
    @JvmStatic fun cancelAll() {
      imageDownloadFutures.values.forEach { it.cancel(true) }
    }
  }

  /**
   * Holds the last non-zero width measured for imageView and is written only by the layout
   * listener below.
   */
  private var imageViewWidth = 0
  var url: String? = null

  var file: File? = null
  private var onImageClickListener: () -> Unit = { }

  val imageView: ImageView
  val progressBar: ProgressBar
  val btnRetry: Button

  init {
    LayoutInflater.from(context).inflate(R.layout.view_local_image_downloader, this, true)

    imageView = findViewById(R.id.view_local_image_downloader_iv)
    imageView.setOnClickListener(this)
    imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        // Zero widths are skipped so that a layout pass before measurement does not overwrite a
        // width already known.
        if (imageView.width > 0) {
          imageViewWidth = imageView.width
        }
      }
    })

    progressBar = findViewById(R.id.view_local_image_downloader_pb)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      progressBar.indeterminateTintList = ColorStateList.valueOf(0xFF3B8686.toInt())
    }

    btnRetry = findViewById(R.id.view_local_image_downloader_btn)
    btnRetry.setOnClickListener(this)
  }

  override fun onClick(clickedView: View) {
    when (clickedView.id) {
      imageView.id -> onImageClickListener()
      // Retry goes through whenNotNull with the file and url stored by the most recent load call.
      btnRetry.id -> whenNotNull(file, url, ::load)
    }
  }

  fun load(file: File, url: String) {
    this.file = file
    this.url = url

    // A file that exists but is empty counts as missing, so the image is fetched from url instead.
    val loadLocalFile = file.isFile && file.length() > 0
    val request: GlideRequest<Drawable>
    if (loadLocalFile) {
      LogUtils.logv(LocalImageDownloaderView::class.java, "Loading $url from disk (${file.toString()})")
      request = GlideApp.with(imageView).load(file)
    } else {
      LogUtils.logv(LocalImageDownloaderView::class.java, "Loading $url from url")
      request = GlideApp.with(imageView).load(url)

      // Glide shows the image straight from the URL while this writes it to file, so a later load
      // with the same file can read it from disk.
      downloadAndSaveImage(file, url)
    }

    // The progress bar stays visible until the listener hides it on success or on failure.
    imageView.visibility = View.VISIBLE
    progressBar.visibility = View.VISIBLE
    btnRetry.visibility = View.GONE

    request.listener(object : RequestListener<Drawable> {
      override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        LogUtils.log(LocalImageDownloaderView::class.java, "Glide failed to load $model, causes: ${e?.rootCauses}")
        imageView.visibility =View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        btnRetry.visibility = View.VISIBLE

        // The button label shows what pressing it will do: reload the file from disk, or download
        // it from the URL.
        if (loadLocalFile) {
          btnRetry.setCompoundDrawablesWithIntrinsicBounds(
              getVectorDrawableCompat(context, R.drawable.ic_reload), null, null, null)
          btnRetry.setText(R.string.generic_retry)
        } else {
          btnRetry.setCompoundDrawablesWithIntrinsicBounds(
              getVectorDrawableCompat(context, R.drawable.ic_download_24dp), null, null, null)
          btnRetry.setText(R.string.generic_download)
        }

        // Returning false lets Glide carry on with its normal failure handling for the target.
        return false
      }

      override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        imageView.visibility =View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        btnRetry.visibility = View.GONE
        return false
      }

    })
        .thumbnail(0.01f)
        .transforms(
            CenterCrop(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.chat_bubble_corner_radius)))
        .into(imageView)
  }

  fun setOnImageClickListener(clickListener: () -> Unit) {
    onImageClickListener = clickListener
  }

  // Downloads into a temp file first and moves it to the target once complete
  private fun downloadAndSaveImage(file: File, url: String) {
    // A download for this URL that is still running is left alone, so the file is not written
    // twice; a finished or cancelled one is dropped and replaced.
    val existingDownload = imageDownloadFutures[url]
    if (existingDownload != null) {
      if (!existingDownload.isDone && !existingDownload.isCancelled) {
        LogUtils.logv(LocalImageDownloaderView::class.java, "Download for $url already running.")
        return
      } else {
        LogUtils.logv(LocalImageDownloaderView::class.java, "Removing completed or cancelled Future for $url.")
        imageDownloadFutures.remove(url)
      }
    }

    // The temp name is derived from the hash of the target's absolute path, so the same target
    // always maps to the same file under imgDownloadCache in externalCacheDir.
    val tempFile = getTempFile(file)
    if (!tempFile.parentFile.isDirectory && !tempFile.parentFile.mkdirs()) {
      LogUtils.logv(LocalImageDownloaderView::class.java, "Failed to create temp parentDir ${tempFile.parent}")
      return
    }

    LogUtils.logv(LocalImageDownloaderView::class.java, "Starting download of $url")
    val future = Ion.with(context).load(url).write(tempFile)
    future.setCallback(object : FutureCallback<File> {
      override fun onCompleted(e: Exception?, result: File?) {
          // Only an error-free result with a non-empty file is moved into place; every other
          // outcome falls through to the failure log.
          if (e == null && result!!.isFile && result.length() > 0) {
            LogUtils.logv(LocalImageDownloaderView::class.java, "Downloaded $url to $tempFile")

            if (!file.parentFile.isDirectory && !file.parentFile.mkdirs()) {
              LogUtils.logv(LocalImageDownloaderView::class.java, "Failed to create target parentDir ${file.parent}")
              return
            }

            // Moving the file only after the write completes keeps a partly written image out of
            // the target path, which load would otherwise accept once its length is above zero.
            if (tempFile.renameTo(file)) {
              LogUtils.logv(LocalImageDownloaderView::class.java, "Successfully downloaded and saved $url")
              return
            } else {
              LogUtils.logv(LocalImageDownloaderView::class.java, "Failed to move temp ($tempFile) to target ($file)")
              return
            }
          }

        LogUtils.log(LocalImageDownloaderView::class.java, "Failed to download $url to $tempFile", e)
      }
    })
    // Recorded so that later calls for this URL, from this view or any other, see the download in
    // progress.
    imageDownloadFutures += url to future
  }

  private fun getTempFile(file: File): File
      = File(this.context.externalCacheDir, "imgDownloadCache/${file.absolutePath.hashCode()}")
}
