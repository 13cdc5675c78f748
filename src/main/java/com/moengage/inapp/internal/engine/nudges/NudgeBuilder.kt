/*
 * Sizes and positions the primary container of a nudge campaign. setPrimaryContainerDimensions
 * picks a width and height from the display size, gets position-adjusted margins from
 * transformMarginForInAppPosition, applies gravity for the payload position and writes FrameLayout
 * params onto the container. Only TOP and the three BOTTOM positions are supported; any other
 * position ends the build with CouldNotCreateViewException.
 */
package com.moengage.inapp.internal.engine.nudges

import android.view.Gravity
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.transformMargin
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Abstraction to easy re-usability of setting of primary container layout params used while creating nudge campaigns.
 *
 */
internal open class NudgeBuilder(
    val sdkInstance: SdkInstance,
    val viewCreationMeta: ViewCreationMeta,
    val payload: NativeCampaignPayload,
    val densityScale: Float
) {
    private val tag = "InApp_8.6.0_NudgeBuilder"

    /**
     * The fullscreen size is the device size minus the transformed margins, and the status bar
     * height is also taken from the height. For example, a 1080x2000 device with margins of 20
     * left, 20 right, 30 top and 30 bottom and a 60 status bar gives 1040x1880.
     */
    fun getFullScreenViewDimension(primaryContainerStyle: InAppStyle): ViewDimension {
        val transformedMargin =
            transformMargin(sdkInstance, viewCreationMeta.deviceDimensions, primaryContainerStyle.margin)
        return ViewDimension(
            viewCreationMeta.deviceDimensions.width - transformedMargin.left - transformedMargin.right,
            viewCreationMeta.deviceDimensions.height - transformedMargin.top - transformedMargin.bottom - viewCreationMeta.statusBarHeight
        )
    }

    @Throws(CouldNotCreateViewException::class)
    fun setPrimaryContainerDimensions(
        containerLayout: RelativeLayout,
        containerStyle: ContainerStyle,
        campaignDimensions: ViewDimension
    ) {
        sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : will set primary container dimensions for nudges." }
        val layoutParam: FrameLayout.LayoutParams

        // FULLSCREEN writes the computed size back into campaignDimensions, so the caller's object
        // changes, and it uses MATCH_PARENT height. Every other size keeps the given width and
        // wraps its height.
        when (containerStyle.displaySize) {
            DisplaySize.FULLSCREEN -> {
                val viewDimension = getFullScreenViewDimension(containerStyle)
                sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : fullScreen dimension: $viewDimension" }
                campaignDimensions.width = viewDimension.width
                campaignDimensions.height = viewDimension.height
                layoutParam = FrameLayout.LayoutParams(campaignDimensions.width, LayoutParams.MATCH_PARENT)
            }

            else -> {
                layoutParam = FrameLayout.LayoutParams(campaignDimensions.width, LayoutParams.WRAP_CONTENT)
            }
        }

        // transform margin according to the In-App position.
        val marginProvider = this.transformMarginForInAppPosition(containerStyle.margin, payload.position)

        // position the dialog according to the In-App position
        setLayoutGravity(sdkInstance, layoutParam, payload.position)
        // FULLSCREEN adds TOP to the gravity set above. Like MINIMISED, it pushes the top margin
        // down by the status bar height. For a TOP position the spacing already includes that
        // height, so a top margin of 10 with a status bar of 60 ends as 130.
        when (containerStyle.displaySize) {
            DisplaySize.FULLSCREEN -> {
                layoutParam.gravity = layoutParam.gravity or Gravity.TOP
                layoutParam.setMargins(
                    marginProvider.left,
                    marginProvider.top + viewCreationMeta.statusBarHeight,
                    marginProvider.right,
                    marginProvider.bottom
                )
            }

            DisplaySize.MINIMISED -> {
                layoutParam.setMargins(
                    marginProvider.left,
                    marginProvider.top + viewCreationMeta.statusBarHeight,
                    marginProvider.right,
                    marginProvider.bottom
                )
            }

            else -> {
                layoutParam.setMargins(
                    marginProvider.left,
                    marginProvider.top,
                    marginProvider.right,
                    marginProvider.bottom
                )
            }
        }

        // These are FrameLayout.LayoutParams, so the container is expected to sit inside a
        // FrameLayout.
        containerLayout.layoutParams = layoutParam
        sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : " }
    }

    /**
     * Converts the style margin with transformMargin and then makes room for the system bars. TOP
     * adds the status bar height to the top margin, and the BOTTOM positions add the navigation
     * bar height to the bottom margin.
     */
    @Throws(CouldNotCreateViewException::class)
    fun transformMarginForInAppPosition(margin: Margin, position: InAppPosition): Spacing {
        val defaultMargin = transformMargin(sdkInstance, viewCreationMeta.deviceDimensions, margin)
        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : Position: $position" }
        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : viewCreationMeta: $viewCreationMeta" }

        return when (position) {
            InAppPosition.TOP -> {
                Spacing(
                    defaultMargin.left,
                    defaultMargin.right,
                    defaultMargin.top + viewCreationMeta.statusBarHeight,
                    defaultMargin.bottom
                )
            }

            InAppPosition.BOTTOM, InAppPosition.BOTTOM_LEFT, InAppPosition.BOTTOM_RIGHT -> {
                Spacing(
                    defaultMargin.left,
                    defaultMargin.right,
                    defaultMargin.top,
                    defaultMargin.bottom + viewCreationMeta.navigationBarHeight
                )
            }

            else -> {
                // This builder cannot lay out any other position, so it throws.
                // setPrimaryContainerDimensions passes the exception on to its caller.
                throw CouldNotCreateViewException("Unsupported InApp position: $position")
            }
        }
    }
}
