/*
 * Builds the view for an image nudge. createView places the caller's ImageView in a FrameLayout
 * and stacks a hidden controller layer above it, which the inherited attachDisplaySizeControllers
 * fills. The display size in effect is copied into currentDisplaySize before the controller is
 * built, and a tap anywhere on the frame calls showMediaController.
 */
package com.moengage.inapp.internal.engine.nudges

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation

internal class ImageNudgeBuilder(
    context: Context,
    sdkInstance: SdkInstance,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaignPayload,
    densityScale: Float,
    private val imageView: ImageView
) : ResizeableNudgeBuilder(sdkInstance, context, viewCreationMeta, payload, densityScale) {

    private val tag = "InApp_8.6.0_ImageNudgeBuilder"

    @Throws(CouldNotCreateViewException::class)
    override fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): FrameLayout {
        sdkInstance.logger.log { "$tag createView() : will create image view" }
        val layout = FrameLayout(context)
        // The image is added before the controller, so the controller, added later, is drawn above
        // it in the FrameLayout.
        layout.addView(imageView)

        currentDisplaySize = displaySize
        // The image's current layout width and height are read here, so imageView must already
        // have layout params when createView is called.
        val imageController =
            getImageController(
                primaryContainerLayout,
                layout,
                ViewDimension(imageView.layoutParams.width, imageView.layoutParams.height),
                currentDisplaySize,
                imageView
            )
        layout.addView(imageController)
        layout.setOnClickListener { showMediaController(imageController, true) }
        // showMediaController is called once here, as well as on each tap, so the controller that
        // starts GONE gets a show request as soon as the view exists.
        showMediaController(imageController, true)

        // These are LinearLayout params with weight 0.9, so the parent LinearLayout shares its
        // spare space between this frame and its siblings in proportion to their weights.
        val layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layoutParams.weight = .9f
        layout.layoutParams = layoutParams
        sdkInstance.logger.log { "$tag createView() : completed" }
        return layout
    }

    /**
     * Returns a full-size FrameLayout anchored to the bottom that holds the display-size controls.
     * It starts GONE and is revealed only through showMediaController.
     */
    private fun getImageController(
        primaryContainer: RelativeLayout,
        imageContainer: FrameLayout,
        imageDimension: ViewDimension,
        displaySize: DisplaySize,
        imageView: ImageView
    ): FrameLayout {
        sdkInstance.logger.log { "$tag getImageController(): Will create the image/gif controller" }
        val rootLayout = FrameLayout(context)
        attachDisplaySizeControllers(
            primaryContainer,
            imageContainer,
            imageDimension,
            displaySize,
            rootLayout,
            imageView
        )

        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        layoutParams.gravity = Gravity.BOTTOM
        rootLayout.layoutParams = layoutParams
        rootLayout.visibility = View.GONE
        sdkInstance.logger.log { "$tag getImageController(): Will create the image/gif controller" }
        return rootLayout
    }
}
