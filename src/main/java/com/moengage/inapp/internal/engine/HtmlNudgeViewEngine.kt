/*
 * Builds the container for an HTML nudge campaign and places it inside a FrameLayout parent by
 * size, margin and gravity. createPrimaryContainer converts the style's width and height against
 * the device dimensions and creates the web view with the campaign's HTML assets path. It then
 * sets margins and gravity on the same FrameLayout.LayoutParams object already attached to the
 * container. Margins come from transformMarginForInAppPosition, which adds status or navigation
 * bar space by position and orientation. Unsupported positions throw CouldNotCreateViewException,
 * which setContainerMargin catches and logs, leaving the margins at zero.
 */
package com.moengage.inapp.internal.engine

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.engine.utils.transformViewDimension
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.HtmlNudgeCampaignPayload
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.style.HtmlNudgeStyle
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.model.enums.InAppPosition

internal class HtmlNudgeViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    private val nudgePayload: HtmlNudgeCampaignPayload,
    viewCreationMeta: ViewCreationMeta,
) : HtmlViewEngine(context, sdkInstance, nudgePayload, viewCreationMeta) {

    private val tag = "InApp_9.9.1_HtmlNudgeViewEngine"

    override fun createPrimaryContainer(): View {
        sdkInstance.logger.log { "$tag createPrimaryContainer(): $viewCreationMeta" }

        val containerView = RelativeLayout(InAppModuleManager.currentActivity)
        // The container id comes from the payload rather than a fixed value.
        containerView.id = nudgePayload.containerId

        val viewDimensions = getViewDimensions(nudgePayload.htmlNudgeStyle, viewCreationMeta)
        sdkInstance.logger.log {
            "$tag createPrimaryContainer(): Height: ${viewDimensions.height} - Width: ${viewDimensions.width}"
        }
        // FrameLayout.LayoutParams are used so gravity can be set below. These params are changed
        // after being assigned to the container, which still takes effect because the container
        // keeps this same object until layout.
        val layoutParams = FrameLayout.LayoutParams(
            viewDimensions.width,
            viewDimensions.height
        )
        containerView.layoutParams = layoutParams
        createWebView(containerView, InAppFileManager(context, sdkInstance).getHtmlAssetsPath(payload.campaignId))
        setContainerMargin(sdkInstance, layoutParams)
        // Gravity is chosen from the payload position, so a bottom position pairs with the
        // navigation bar space added to the bottom margin.
        layoutParams.gravity = getLayoutGravityFromPositionForHtmlNudge(sdkInstance, nudgePayload.position)
        containerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        return containerView
    }

    private fun getViewDimensions(style: HtmlNudgeStyle, viewCreationMeta: ViewCreationMeta): ViewDimension {
        // Width is converted against the device width and height against the device height. The
        // two conversions are independent.
        return ViewDimension(
            width = transformViewDimension(style.width, viewCreationMeta.deviceDimensions.width),
            height = transformViewDimension(style.height, viewCreationMeta.deviceDimensions.height)
        )
    }

    /**
     * Sets the margin for the container, adjusted for the nudge position.
     */
    private fun setContainerMargin(sdkInstance: SdkInstance, layoutParams: FrameLayout.LayoutParams) {
        try {
            sdkInstance.logger.log({ "$tag setContainerMargin(): ViewCreationMeta : $viewCreationMeta" })
            // This call throws for positions other than TOP and the three bottom ones. The catch
            // below turns that into a log entry instead of a failed view.
            val spacing = transformMarginForInAppPosition(nudgePayload.htmlNudgeStyle.margin, nudgePayload.position)
            sdkInstance.logger.log({ "$tag setContainerMargin(): Transformed Margin Spacing : $spacing" })
            // Spacing stores left, right, top and bottom in that order, while setMargins expects
            // left, top, right and bottom. The arguments are therefore reordered here.
            layoutParams.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag setContainerMargin(): " }
        }
    }

    /**
     * Adds system bar space to the transformed margin. TOP always adds the status bar height to
     * the top. In landscape the navigation bar height goes to the right margin; in portrait it
     * goes to the bottom, and only for the bottom positions. Example: portrait, navigation bar 48,
     * BOTTOM, transformed bottom 16 gives bottom 64; in landscape the bottom stays 16 and right
     * grows by 48.
     */
    fun transformMarginForInAppPosition(margin: Margin, position: InAppPosition): Spacing {
        // The base spacing comes from transformMargin against the device dimensions. Bar space is
        // then only ever added on top of it, never subtracted.
        val spacing = transformMargin(viewCreationMeta.deviceDimensions, margin)
        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : Position: $position, Margin: $margin" }
        sdkInstance.logger.log {
            "$tag transformMarginForInAppPosition() : widgetBuilderMeta.viewCreationMeta: $viewCreationMeta"
        }

        // The two paddings are complementary: in landscape only the right padding gets
        // navigationBarHeight, and in portrait only the bottom one does. The other padding stays
        // 0.
        val navBarRightPaddingLandscape = if (CoreUtils.isLandscapeMode(context)) {
            viewCreationMeta.navigationBarHeight
        } else {
            0
        }
        val navBarBottomPadding = if (CoreUtils.isLandscapeMode(context)) {
            0
        } else {
            viewCreationMeta.navigationBarHeight
        }
        when (position) {
            InAppPosition.TOP -> {
                // TOP leaves the bottom margin as transformed. Its right margin still grows by the
                // navigation bar height in landscape.
                return Spacing(
                    spacing.left,
                    spacing.right + navBarRightPaddingLandscape,
                    spacing.top + viewCreationMeta.statusBarHeight,
                    spacing.bottom
                )
            }

            // BOTTOM_LEFT and BOTTOM_RIGHT are treated exactly like BOTTOM here. Horizontal
            // placement differs only through gravity.
            InAppPosition.BOTTOM, InAppPosition.BOTTOM_LEFT, InAppPosition.BOTTOM_RIGHT -> {
                return Spacing(
                    spacing.left,
                    spacing.right + navBarRightPaddingLandscape,
                    spacing.top,
                    spacing.bottom + navBarBottomPadding
                )
            }

            else -> throw CouldNotCreateViewException("Unsupported InApp position: $position")
        }
    }

}
