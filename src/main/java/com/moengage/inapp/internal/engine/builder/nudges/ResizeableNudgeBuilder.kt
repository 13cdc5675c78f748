/*
 * Gives in-app nudges the ability to switch between a minimised size and a fullscreen size with an
 * animation. attachDisplaySizeControllers adds a maximise button and a minimise button. A tap on
 * either one builds a new AnimatorSet through getResizeValueAnimator. That set runs two 0-to-1
 * animators over 300 ms: one resizes the primary container, the media container and that
 * container's parent, and the other resizes the media view. Animation start and end are passed
 * through onDisplaySizeChangeStart/End to the listener that
 * handleBackgroundImageForResizeableNudge installs, so background-image handling only works after
 * that method has run. Further helpers build controller buttons, fade the controller in and out,
 * toggle the audio buttons and read displaySize from the primary container style.
 */
package com.moengage.inapp.internal.engine.builder.nudges

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import com.moengage.campaigns.core.internal.utils.isTalkbackEnabled
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.engine.generateBitmapFromRes
import com.moengage.inapp.internal.engine.utils.getFullScreenViewDimension
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.getUnspecifiedViewDimension
import com.moengage.inapp.internal.listeners.OnInAppDisplaySizeChangeListener
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.DisplaySize.FULLSCREEN
import com.moengage.inapp.internal.model.enums.DisplaySize.MINIMISED
import com.moengage.inapp.internal.model.enums.InAppStaticImageType
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle
import java.io.IOException

/**
 * Abstract base for resizeable nudges: subclasses implement createView and use the helpers here to
 * attach resize and audio controls.
 */
internal abstract class ResizeableNudgeBuilder(widgetBuilderMeta: WidgetBuilderMeta) :
    NudgeBuilder(widgetBuilderMeta) {

    /**
     * Prefix added to every log line written by this class.
     */
    private val tag = "InApp_9.9.1_ResizeableNudgeBuilder"

    /**
     * Holds a single listener. It stays null until handleBackgroundImageForResizeableNudge runs,
     * and until then the display-size change callbacks notify no one; each call to that method
     * replaces the previous listener.
     */
    private var onInAppDisplaySizeChangeListener: OnInAppDisplaySizeChangeListener? = null

    /**
     * Within this class it is assigned only in the click handlers, right after the animation
     * starts, so during the 300 ms resize it already holds the target size.
     */
    internal lateinit var currentDisplaySize: DisplaySize

    /**
     * Adds the scale controllers to the media's controller.
     */
    fun attachDisplaySizeControllers(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: ViewDimension,
        displaySize: DisplaySize,
        controllerContainer: FrameLayout,
        mediaView: View
    ) {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag addScreenControllers(): Will try to add displaySize controllers to media controller" }
        // Both buttons share the bottom-end gravity and sit in the same spot in the controller
        // container, so the code keeps only one of them visible at a time.
        val maximiseButton = getControllerButton(
            gravity = Gravity.BOTTOM or Gravity.END,
            resId = R.drawable.moengage_inapp_fullscreen
        )
        // When the payload has no MAXIMIZE entry the lookup gives null, and the button gets no
        // content description for accessibility services.
        val maximizeAccessibilityData =
            widgetBuilderMeta.payload.staticImagesAccessibilityData[InAppStaticImageType.MAXIMIZE]
        maximiseButton.contentDescription = maximizeAccessibilityData?.contentDescription

        val minimiseButton = getControllerButton(
            gravity = Gravity.BOTTOM or Gravity.END,
            resId = R.drawable.moengage_inapp_minimise
        )
        val minimizeAccessibilityData =
            widgetBuilderMeta.payload.staticImagesAccessibilityData[InAppStaticImageType.MINIMIZE]
        minimiseButton.contentDescription = minimizeAccessibilityData?.contentDescription

        // Each tap builds a fresh AnimatorSet, so the animation starts from the container's layout
        // params as they are at tap time.
        maximiseButton.setOnClickListener {
            val animatorSet: AnimatorSet = getResizeValueAnimator(
                primaryContainerLayout = primaryContainer,
                mediaContainer = mediaContainer,
                mediaDimension = mediaDimension,
                displaySize = DisplaySize.FULLSCREEN,
                mediaView = mediaView
            )

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    onDisplaySizeChangeStart(DisplaySize.FULLSCREEN)
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The buttons swap only when the animation ends, so the visible button matches
                    // the size that has just been reached.
                    maximiseButton.isVisible = false
                    minimiseButton.isVisible = true
                    // Clears this listener from the finished set; every later tap creates a new
                    // set with its own listener.
                    animatorSet.removeAllListeners()
                    onDisplaySizeChangeEnd(DisplaySize.FULLSCREEN)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })

            animatorSet.start()
            // Set right after start() rather than in onAnimationEnd, so any code that reads it
            // mid-animation sees FULLSCREEN.
            currentDisplaySize = FULLSCREEN
        }

        controllerContainer.addView(maximiseButton)

        // Mirror of the maximise handler: it animates to MINIMISED and then shows the maximise
        // button.
        minimiseButton.setOnClickListener {
            val animatorSet: AnimatorSet = getResizeValueAnimator(
                primaryContainerLayout = primaryContainer,
                mediaContainer = mediaContainer,
                mediaDimension = mediaDimension,
                displaySize = DisplaySize.MINIMISED,
                mediaView = mediaView
            )

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    onDisplaySizeChangeStart(DisplaySize.MINIMISED)
                }

                override fun onAnimationEnd(animation: Animator) {
                    minimiseButton.isVisible = false
                    maximiseButton.isVisible = true
                    animatorSet.removeAllListeners()
                    onDisplaySizeChangeEnd(DisplaySize.MINIMISED)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })

            animatorSet.start()
            currentDisplaySize = MINIMISED
        }

        controllerContainer.addView(minimiseButton)
        // Both buttons were added visible, so the starting size decides which one to hide:
        // FULLSCREEN offers only minimise, and MINIMISED offers only maximise.
        when (displaySize) {
            FULLSCREEN -> {
                minimiseButton.isVisible = true
                maximiseButton.isVisible = false
            }
            MINIMISED -> {
                minimiseButton.isVisible = false
                maximiseButton.isVisible = true
            }
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$tag addScreenControllers(): displaySize controllers added successfully. Default displaySize: $displaySize" }
    }

    /**
     * Creates the animator which will scale the view from minimum dimension to maximum dimension
     *
     * If [displaySize] is [FULLSCREEN] then from mini scale to full scale
     * If [displaySize] is [MINIMISED] then from full scale to mini scale
     */
    @Throws(CouldNotCreateViewException::class)
    fun getResizeValueAnimator(
        primaryContainerLayout: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: ViewDimension,
        displaySize: DisplaySize,
        mediaView: View
    ): AnimatorSet {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): will try build animator according to displaySize=$displaySize" }
        // The primary container's style from the payload supplies both the fullscreen and the
        // percentage-based minimised sizes.
        val inAppPrimaryContainer = widgetBuilderMeta.payload.primaryContainer
        /* The height is WRAP_CONTENT based on how the popup was created, hence resolve the measured height. */
        val initialViewDimension =
            ViewDimension(primaryContainerLayout.layoutParams.width, primaryContainerLayout.layoutParams.height)
        // WRAP_CONTENT is a negative sentinel and not a size, so interpolating from it would give
        // wrong frames; the measured unspecified height is used instead.
        if (initialViewDimension.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            initialViewDimension.height =
                getUnspecifiedViewDimension(primaryContainerLayout).height
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): initial view dimension=$initialViewDimension" }

        val fullscreenViewDimension = getFullScreenViewDimension(
            widgetBuilderMeta.viewCreationMeta,
            inAppPrimaryContainer.style
        )
        // Replaces the helper's height with one that keeps the media's aspect ratio at fullscreen
        // width. Example: media 1280x720 at width 1080 gives 720*1080/1280 = 607. A media width of
        // zero cannot give a usable height here.
        fullscreenViewDimension.height =
            mediaDimension.height * fullscreenViewDimension.width / mediaDimension.width

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): fullscreen video dimension=$fullscreenViewDimension" }

        // The minimised size comes from the style's percentages applied to the device dimensions,
        // and its height is then fitted to the media aspect ratio in the same way.
        val minimisedViewDimension = getViewDimensionsFromPercentage(
            widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            inAppPrimaryContainer.style
        )

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): minimised video dimension=$minimisedViewDimension" }

        minimisedViewDimension.height =
            mediaDimension.height * minimisedViewDimension.width / mediaDimension.width

        // The target is fetched again and not taken from the aspect-fitted values above. The
        // containers therefore animate toward the helpers' raw heights, while the media view
        // animates between the aspect-fitted heights.
        val targetViewDimension = when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                getFullScreenViewDimension(
                    widgetBuilderMeta.viewCreationMeta,
                    inAppPrimaryContainer.style
                )
            }
            DisplaySize.MINIMISED -> {
                getViewDimensionsFromPercentage(
                    widgetBuilderMeta.viewCreationMeta.deviceDimensions,
                    inAppPrimaryContainer.style
                )
            }
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): target view dimension=$targetViewDimension" }
        // Container animator: on each frame it moves the containers from the size they had at tap
        // time toward the target size.
        val containerAnimator = ValueAnimator.ofFloat(0f, 1f)
        containerAnimator.addUpdateListener { animation: ValueAnimator ->
            updateContainerAnimatedDimension(
                primaryContainerLayout = primaryContainerLayout,
                mediaContainer = mediaContainer,
                initialViewDimension = initialViewDimension,
                targetViewDimension = targetViewDimension,
                fraction = animation.animatedFraction,
                animateToDisplaySize = displaySize
            )
        }

        // Media animator: it always runs between the two aspect-fitted sizes, whatever size the
        // media view has at the moment.
        val viewAnimator = ValueAnimator.ofFloat(0f, 1f)

        viewAnimator.addUpdateListener { animation ->
            when (displaySize) {
                DisplaySize.FULLSCREEN -> {
                    updateViewAnimatedDimension(
                        view = mediaView,
                        initialViewDimension = minimisedViewDimension,
                        targetViewDimension = fullscreenViewDimension,
                        fraction = animation.animatedFraction,
                    )
                }
                DisplaySize.MINIMISED -> {
                    updateViewAnimatedDimension(
                        view = mediaView,
                        initialViewDimension = fullscreenViewDimension,
                        targetViewDimension = minimisedViewDimension,
                        fraction = animation.animatedFraction,
                    )
                }
            }
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$tag getResizeValueAnimator(): completed" }
        // playTogether keeps both animators on one clock, and the set's interpolator and 300 ms
        // duration are applied to both children.
        return AnimatorSet().apply {
            playTogether(containerAnimator, viewAnimator)
            interpolator = AccelerateDecelerateInterpolator()
            duration = 300
        }
    }

    /**
     * Updates the video's container's dimensions
     */
    private fun updateContainerAnimatedDimension(
        primaryContainerLayout: RelativeLayout,
        mediaContainer: FrameLayout,
        initialViewDimension: ViewDimension,
        targetViewDimension: ViewDimension,
        fraction: Float,
        animateToDisplaySize: DisplaySize
    ) {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag updateContainerAnimatedDimension(): will update the dimension for fraction=$fraction and animating to displaySize: $animateToDisplaySize" }
        // Linear interpolation between the two sizes. Example: width 600 to 1080 at fraction 0.5
        // gives 600 + 480*0.5 = 840; toInt truncates any fractional pixel.
        val currentWidth =
            (initialViewDimension.width + ((targetViewDimension.width - initialViewDimension.width) * fraction))
                .toInt()
        val currentHeight =
            (initialViewDimension.height + ((targetViewDimension.height - initialViewDimension.height) * fraction))
                .toInt()
        widgetBuilderMeta.sdkInstance.logger.log { "$tag updateContainerAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight" }

        /**
         * Updating the mediaContainer
         */
        mediaContainer.layoutParams.apply {
            // The layout params object is changed in place; the new size applies once the view is
            // laid out again.
            width = currentWidth
            height = currentHeight
        }

        /**
         * Updating the mediaParentContainer in case of any aspect ratio changes
         * Height depends on aspect ratio, so update accordingly
         * For minimised dimension use WRAP_CONTENT
         * For full screen dimension use the current animated height
         */
        (mediaContainer.parent as View).layoutParams.apply {
            width = currentWidth
            // When minimising, the height is set to WRAP_CONTENT on every frame, so only the width
            // animates and the height follows the shrinking media content.
            height =
                if (animateToDisplaySize == DisplaySize.FULLSCREEN) {
                    currentHeight
                } else {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }
        }

        // The primary container follows the same rule as the media parent: it uses the animated
        // height when expanding and WRAP_CONTENT when minimising.
        primaryContainerLayout.layoutParams.apply {
            width = currentWidth
            height = if (animateToDisplaySize == DisplaySize.FULLSCREEN) {
                currentHeight
            } else {
                LinearLayout.LayoutParams.WRAP_CONTENT
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag updateContainerAnimatedDimension(): updated dimensions for fraction=$fraction and animating to displaySize: $animateToDisplaySize" }
    }

    /**
     * Updates the video's dimensions
     * Called on every update of the media view animator
     */
    private fun updateViewAnimatedDimension(
        view: View,
        initialViewDimension: ViewDimension,
        targetViewDimension: ViewDimension,
        fraction: Float,
    ) {
        // Same linear interpolation as the container update, applied to the media view's own start
        // and target sizes.
        val currentWidth =
            (initialViewDimension.width + ((targetViewDimension.width - initialViewDimension.width) * fraction))
                .toInt()
        val currentHeight =
            (initialViewDimension.height + ((targetViewDimension.height - initialViewDimension.height) * fraction))
                .toInt()
        widgetBuilderMeta.sdkInstance.logger.log { "$tag updateViewAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight" }

        /**
         * Updating the view
         */
        val mediaLayoutParams = view.layoutParams as FrameLayout.LayoutParams
        // Centring keeps the media in the middle of its container while the two animators resize
        // them separately.
        mediaLayoutParams.gravity = Gravity.CENTER
        mediaLayoutParams.width = currentWidth
        mediaLayoutParams.height = currentHeight
        // Setting the params again, rather than only changing the fields, makes the view request a
        // new layout on each frame.
        view.layoutParams = mediaLayoutParams
    }

    fun showMediaController(controllerView: View, autoDismiss: Boolean = false) {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag showMediaController(): " }
        // A controller that is already visible is left alone, so a repeat call neither restarts
        // the fade nor schedules another auto-dismiss.
        if (controllerView.visibility == VISIBLE) return

        val animation: Animation =
            AnimationUtils.loadAnimation(widgetBuilderMeta.context, R.anim.fade_in)
        animation.duration = 300
        // fillAfter keeps the view at the fade-in end state after the animation finishes.
        animation.fillAfter = true

        controllerView.animation = animation
        controllerView.visibility = VISIBLE

        // With TalkBack on, the controller is never hidden automatically and stays visible.
        if (autoDismiss && !widgetBuilderMeta.context.isTalkbackEnabled()) {
            try {
                // After 1500 ms the controller fades out, unless something else has already set it
                // to GONE. Any throwable from posting is logged and not rethrown.
                controllerView.postDelayed({
                    if (controllerView.visibility == GONE) return@postDelayed
                    val fadeOutAnimation =
                        AnimationUtils.loadAnimation(
                            widgetBuilderMeta.context,
                            R.anim.fade_out
                        )
                    fadeOutAnimation.duration = 300
                    // Unlike the fade-in, fillAfter is false here, and visibility GONE is what
                    // actually keeps the view hidden.
                    fadeOutAnimation.fillAfter = false
                    controllerView.animation = fadeOutAnimation
                    controllerView.visibility = GONE
                }, 1500)
            } catch (throwable: Throwable) {
                widgetBuilderMeta.sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag showMediaController(): " }
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag showMediaController(): completed" }
    }

    @Throws(CouldNotCreateViewException::class)
    fun getDisplaySize(): DisplaySize {
        // getDisplaySize throws CouldNotCreateViewException when the primary container style has
        // no displaySize.
        return getPrimaryContainerStyle().displaySize
            ?: throw CouldNotCreateViewException("'displaySize' is not defined for primary container.")
    }

    /**
     * Open so that subclasses can react to size changes; the base version only forwards the event
     * to the listener, if one is set.
     */
    open fun onDisplaySizeChangeStart(displaySize: DisplaySize) {
        onInAppDisplaySizeChangeListener?.onDisplaySizeChangeStart(displaySize)
    }

    open fun onDisplaySizeChangeEnd(displaySize: DisplaySize) {
        onInAppDisplaySizeChangeListener?.onDisplaySizeChangeEnd(displaySize)
    }

    /**
     * Gets the additional controller button for resizing or changing audio state
     */
    fun getControllerButton(gravity: Int, resId: Int): ImageView {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getControllerButton() : " }

        // A missing bitmap raises IllegalStateException, not CouldNotCreateViewException, and
        // attachDisplaySizeControllers passes that exception on to its caller.
        val imageBitmap = generateBitmapFromRes(
            widgetBuilderMeta.sdkInstance,
            widgetBuilderMeta.context,
            resId
        ) ?: throw IllegalStateException("getControllerButton() : Couldn't create controller button, imageBitmap is null.")

        // The button is 48 units scaled by densityScale. Example: scale 2.75 gives 132 px per
        // side, and the 8-unit padding gives 22 px, which leaves 88 px for the image.
        val buttonDimension = (48 * widgetBuilderMeta.densityScale).toInt()
        val viewDimension = ViewDimension(buttonDimension, buttonDimension)
        val imageView = ImageView(widgetBuilderMeta.context)

        imageView.setImageBitmap(imageBitmap)
        val params = FrameLayout.LayoutParams(viewDimension.width, viewDimension.height)
        params.gravity = gravity

        val padding = (8 * widgetBuilderMeta.densityScale).toInt()
        imageView.setPadding(padding, padding, padding, padding)

        imageView.layoutParams = params
        // Marked clickable so that it receives taps.
        imageView.isClickable = true
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getControllerButton() : completed" }
        return imageView
    }

    /**
     * Assigns visibility to audio-buttons according to the value of [isMute]
     */
    fun handleAudioController(isMute: Boolean, audioOffButton: View, audioOnButton: View) {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag handleAudioController(): isMute=$isMute" }

        // Exactly one of the two audio buttons is visible afterwards: the "off" button when muted
        // and the "on" button otherwise.
        if (isMute) {
            audioOffButton.isVisible = true
            audioOnButton.isVisible = false
        } else {
            audioOffButton.isVisible = false
            audioOnButton.isVisible = true
        }
    }

    /**
     * This unchecked cast fails when the primary container style is not a ContainerStyle.
     */
    fun getPrimaryContainerStyle() =
        widgetBuilderMeta.payload.primaryContainer.style as ContainerStyle

    /**
     * Handles any operation for background image.
     *
     */
    fun handleBackgroundImageForResizeableNudge(
        containerStyle: ContainerStyle,
        imageView: ImageView
    ) {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag handleBackgroundImageForResizeableNudge() : " }
        // A nudge that starts minimised hides its background image until it is maximised.
        if (containerStyle.displaySize == MINIMISED) {
            imageView.isVisible = false
        }

        // This assignment replaces any earlier listener, so only the image passed in the most
        // recent call follows the size changes.
        onInAppDisplaySizeChangeListener = object : OnInAppDisplaySizeChangeListener {
            override fun onDisplaySizeChangeEnd(currentDisplaySize: DisplaySize) {
                widgetBuilderMeta.sdkInstance.logger.log { "$tag handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeEnd(): currentDisplaySize: $currentDisplaySize" }
                // On end, the image is only hidden for MINIMISED. For FULLSCREEN it stays as
                // onDisplaySizeChangeStart left it, which is already visible.
                if (currentDisplaySize == MINIMISED) {
                    imageView.isVisible = false
                }
            }

            override fun onDisplaySizeChangeStart(currentDisplaySize: DisplaySize) {
                widgetBuilderMeta.sdkInstance.logger.log { "$tag handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeStart(): currentDisplaySize: $currentDisplaySize" }
                // Expanding shows the image from the start. Minimising hides it at the start,
                // and onDisplaySizeChangeEnd keeps it hidden.
                imageView.isVisible = currentDisplaySize == FULLSCREEN
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag handleBackgroundImageForResizeableNudge() : completed" }
    }

    /**
     * Creates a view according to the payload provided for it.
     *
     * @param parentOrientation Orientation that the view should be created in.
     * For example, if the parent orientation is landscape, any views added as children to the
     * parent should also be to landscape. This is specially important in case of images, as the
     * images are to be decoded according to it's default orientation.
     * @param primaryContainerLayout Root layout which will have have it's dimensions changed according to the change in resolution
     * @param toExclude Dimension to exclude.
     *
     */
    @Throws(CouldNotCreateViewException::class, VideoNotFoundException::class, IOException::class)
    abstract override fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): View?
}
