/*
 * Groups framework calls into static one-line methods, each of which forwards its arguments to a
 * single constructor, getter or field write and returns that result directly. The object keeps no
 * state and the methods do not depend on each other, so they may be called in any order; none of
 * them checks the running API level itself.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher

// Outlined calls to framework APIs that are only present on newer API levels.
object ComponentDialogExternalSyntheticApiModelOutline0 {
  /**
   * Empty body, so calling it has no effect.
   */
  @JvmStatic
  fun doNothing() {
  }
  @JvmStatic
  fun doNothingElse() {
  }
  /**
   * Returns the dialog's dispatcher as is and registers no callback on it.
   */
  @JvmStatic
  fun getBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher = dialog.getOnBackInvokedDispatcher()
  @JvmStatic
  fun newInputConfiguration(width: Int, height: Int, format: Int): InputConfiguration { return InputConfiguration(width, height, format) }
  @JvmStatic
  fun newJobWorkItem(intent: Intent): JobWorkItem { return JobWorkItem(intent) }
  @JvmStatic
  fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)
  @JvmStatic
  fun newOutputConfiguration(size: Size, cls: Class<*>): OutputConfiguration { return OutputConfiguration(size, cls) }
  @JvmStatic
  fun newShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder = ShortcutInfo.Builder(context, id)
  /**
   * Writes the field on the passed object itself, so the caller's Configuration is changed in
   * place.
   */
  @JvmStatic
  fun setColorMode(configuration: Configuration, colorMode: Int) { configuration.colorMode = colorMode }
  @JvmStatic
  fun setLayoutInDisplayCutoutMode(layoutParams: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) { layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode }
}
