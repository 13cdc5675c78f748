/*
 * Builds the full-screen container for an HTML in-app campaign and lets the hardware back key
 * dismiss it. createPrimaryContainer makes a RelativeLayout on the current activity, as wide as
 * the parent and full height below the status bar. It then passes the container to createWebView
 * with the campaign's local HTML assets path and wires back-key handling onto the container. A
 * back key press on the focused container goes through dismissInApp, which passes a DismissAction
 * to ActionHandler for the inherited inAppView.
 */
package com.moengage.inapp.internal.engine

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.ActionHandler
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.actions.DismissAction
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.model.enums.ActionType

internal class HtmlInAppViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    payload: HtmlCampaignPayload,
    viewCreationMeta: ViewCreationMeta
) : HtmlViewEngine(context, sdkInstance, payload, viewCreationMeta) {

    private val tag = "InApp_9.9.1_HtmlInAppViewEngine"

    private fun handleBackPress(inAppView: View) {
        sdkInstance.logger.log { "$tag handleBackPress() : " }

        // The container is made focusable and asks for focus because key events go to the focused
        // view; without focus its OnKeyListener would not receive the back key.
        inAppView.apply {
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
            // This listener only logs focus changes and alters no state.
            setOnFocusChangeListener { view, hasFocus ->
                sdkInstance.logger.log {
                    "$tag handleBackPress(): onFocusChanged() : id: ${view.id} hasFocus:$hasFocus focusId: ${view.findFocus()?.id}"
                }
            }
            setOnKeyListener { _, keyCode, keyEvent ->
                try {
                    sdkInstance.logger.log { "$tag handleBackPress() : onKey() : $keyCode ${keyEvent.action}" }
                    // Only ACTION_DOWN of the back key dismisses, so the matching ACTION_UP does
                    // not trigger a second dismiss. Returning true consumes the event.
                    if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        sdkInstance.logger.log { "$tag handleBackPress() : on back button pressed" }
                        dismissInApp()
                        return@setOnKeyListener true
                    }
                } catch (e: Throwable) {
                    // A failure is logged and control falls through to return false, leaving the
                    // key unconsumed.
                    sdkInstance.logger.log(
                        logLevel = LogLevel.ERROR,
                        throwable = e,
                        message = { "$tag handleBackPress(): onKey() : " }
                    )
                }
                return@setOnKeyListener false
            }
        }
    }

    override fun createPrimaryContainer(): View {
        val containerView = RelativeLayout(InAppModuleManager.currentActivity)
        containerView.id = 20001

        val width = parentViewDimensions.width
        val containerLayoutParams = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
        // The top margin of statusBarHeight keeps the content below the status bar while the
        // height stays MATCH_PARENT.
        containerLayoutParams.setMargins(0, statusBarHeight, 0, 0)
        containerView.layoutParams = containerLayoutParams
        setContainerMargin(sdkInstance, containerView)

        createWebView(containerView, InAppFileManager(context, sdkInstance).getHtmlAssetsPath(payload.campaignId))
        handleBackPress(containerView)
        // This is set after handleBackPress has already requested focus. Later focus requests go
        // to descendants first, and the container only takes focus if none want it.
        containerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        return containerView
    }

    private fun dismissInApp() {
        // The method does nothing when no view is held yet.
        val inAppView = inAppView ?: return
        ActionHandler(InAppModuleManager.currentActivity, sdkInstance)
            .onActionPerformed(inAppView, DismissAction(ActionType.DISMISS), payload)
    }
}
