/*
 * Implements the NativeShareFile spec: share checks that the path exists, turns it into a content
 * URI from the app's FileProvider, wraps it in an ACTION_SEND chooser and starts it from the
 * current activity or the app context. The promise resolves true once the chooser is started and
 * rejects with NO_FILE or SHARE_FAILED otherwise.
 */
package ru.zalratec.sharefile

import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File

/**
 * Share a local file through the system share sheet as a `content://` URI from the
 * FileProvider with the `<package>.sharefile` authority.
 */
class ShareFileModule(private val reactContext: ReactApplicationContext) :
  NativeShareFileSpec(reactContext) {

  companion object {
    const val NAME = "NativeShareFile"
  }

  override fun getName(): String = NAME

  override fun share(path: String, mimeType: String, promise: Promise) {
    try {
      val file = File(path)
      if (!file.exists()) {
        promise.reject("NO_FILE", "Файла нет: $path")
        return
      }
      // FileProvider throws IllegalArgumentException for a file outside its configured paths; the
      // catch turns that into SHARE_FAILED.
      val uri = FileProvider.getUriForFile(
        reactContext,
        "${reactContext.packageName}.sharefile",
        file,
      )
      val intent = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      // Read permission is granted on both the inner intent and the chooser so the receiving app
      // can open the URI; a null title leaves the chooser's default.
      val chooser = Intent.createChooser(intent, null).apply {
        // NEW_TASK lets the chooser start from the application context when no activity is
        // available.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      val activity = reactContext.currentActivity
      if (activity != null) {
        activity.startActivity(chooser)
      } else {
        reactContext.startActivity(chooser)
      }
      // True only means the chooser was launched, not that the user picked a target.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("SHARE_FAILED", e.message ?: e.javaClass.simpleName, e)
    }
  }
}
