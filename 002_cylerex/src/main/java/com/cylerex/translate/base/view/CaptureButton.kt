/*
 * Draws a round capture button as three concentric circles, a white disc, a colored ring and a
 * white center, sized from the measured height. The current CaptureButtonState decides the
 * measured size and forwards drawing. cameraState and resultState differ only in the dimension
 * resource they use. startAnim runs TransparentAnim, which fades and shrinks the circles by
 * changing mAlpha and transformRate and redrawing; revertAnim cancels it and restores both.
 */
@file:JvmName("CaptureButtonKt")

package com.cylerex.translate.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import androidx.core.content.ContextCompat
import com.photo.translation.R

/**
 * Ring width and gap are raw pixels, scaled by transformRate along with the rest of the drawing.
 */
const val RING_WIDTH_OUT = 8

const val GAP = 8

/**
 * Scale reached at the end of the animation: 1 - (1 - 0.75) × 1 = 0.75.
 */
const val TRANSFORM_PRECENT = 0.75f

class CaptureButton : View {
    private var mPaint = Paint()

    private var mAlpha = 255

    private val transparentAnim = TransparentAnim()

    private var transformRate = 1f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mPaint.isAntiAlias = true

        // Wraps the background the attributes set as the ripple's content, with no mask, so
        // touches ripple in the capture_foreground color.
        val rippleDrawable = RippleDrawable(
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.capture_foreground)),
            background,
            null
        )
        background = rippleDrawable

    }

    fun startAnim() {
        startAnimation(transparentAnim)
    }

    fun revertAnim() {
        this.animation?.cancel()
        // Cancelling keeps the last applied alpha and scale, so they are restored and redrawn here.
        mAlpha = 255
        transformRate = 1f
        postInvalidate()
    }

    val cameraState = CameraState()
    val resultState = ResultState()
    private var state: CaptureButtonState? = cameraState

    /**
     * requestLayout makes the new state measure the view again, since the two states use different
     * sizes.
     */
    fun setState(state: CaptureButtonState?) {
        this.state = state
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        state?.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        state?.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun cameraDraw(canvas: Canvas) {
        mPaint.color = Color.WHITE
        // setColor also replaces the alpha, so mAlpha is applied again after every color change.
        mPaint.alpha = mAlpha
        // x and y both use measuredHeight; each state measures width and height from the same
        // resource. With height 100 and transformRate 1 the radii are 50, 42 and 34, and at 0.75
        // they are 37.5, 31.5 and 25.5.
        val center = measuredHeight / 2f
        val radius = measuredHeight / 2f * transformRate
        canvas.drawCircle(center, center, radius, mPaint)

        mPaint.color = ContextCompat.getColor(context, R.color.pickerview_bg_topbar)
        mPaint.alpha = mAlpha
        canvas.drawCircle(
            center,
            center,
            radius - RING_WIDTH_OUT * transformRate,
            mPaint
        )

        mPaint.color = Color.WHITE
        mPaint.alpha = mAlpha
        canvas.drawCircle(
            center,
            center,
            radius - RING_WIDTH_OUT * transformRate - GAP * transformRate,
            mPaint
        )
    }

    inner class CameraState : CaptureButtonState {
        override fun onDraw(canvas: Canvas) {
            cameraDraw(canvas)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Uses the camera_capture dimension for both sides and ignores the specs passed in.
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.camera_capture),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.camera_capture),
                    MeasureSpec.EXACTLY
                )
            )
        }
    }

    inner class ResultState : CaptureButtonState {
        override fun onDraw(canvas: Canvas) {
            cameraDraw(canvas)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.translation_result),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.translation_result),
                    MeasureSpec.EXACTLY
                )
            )
        }
    }

    inner class TransparentAnim : Animation() {
       override  fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            // interpolatedTime runs linearly from 0 to 1. At 1, alpha is 255 - 127 = 128 and the
            // scale is 0.75; at 0.5, they are 192 and 0.875.
            mAlpha = 255 - (0.5 * interpolatedTime * 255).toInt()
            transformRate = 1 - (1 - TRANSFORM_PRECENT) * interpolatedTime
            postInvalidate()
        }

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            this.duration = 50
            // With a linear interpolator over the 50 ms run, interpolatedTime equals the elapsed
            // fraction.
            this.fillAfter = true
            this.interpolator = LinearInterpolator()
        }

    }
}
