/*
 * Draws a round capture button whose drawing and sizing are handed to a swappable
 * CaptureButtonState. CameraState and ResultState both draw three concentric circles and differ
 * only in size. CropState draws a centred drawable. setState swaps the mode and asks for a new
 * layout. startAnim runs a short animation that writes mAlpha and transformRate, which cameraDraw
 * reads on every frame. revertAnim cancels it and restores both values.
 */
package com.cylerex.camera.translate.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import androidx.core.content.ContextCompat
import com.photo.translation.R

/**
 * Pixel widths, scaled by transformRate when drawn.
 */
const val RING_WIDTH_OUT = 8
const val GAP = 8
/**
 * Scale the rings reach when the animation ends.
 */
const val TRANSFORM_PRECENT = 0.75f

class CaptureButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Written by TransparentAnim and revertAnim, read by cameraDraw.
     */
    private var mAlpha = 255
    private var mPaint = Paint()
    private val transparentAnim = TransparentAnim()
    private var transformRate = 1F
    val cameraState = CameraState()
    val cropState = CropState()
    val resultState = ResultState()
    private var cropButton: Drawable? = null

    /**
     * When the state is null, onDraw draws nothing.
     */
    private var state: CaptureButtonState? = cameraState

    init {
        mPaint.isAntiAlias = true
        // Bounds sit at the origin; CropState moves the canvas to centre them.
        cropButton = context.getDrawable(R.mipmap.select_language)?.apply {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
        // Wraps the existing background as the ripple's content layer.
        setBackground(
            RippleDrawable(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        R.color.capture_foreground
                    )
                ), background, null
            )
        )

    }

    fun startAnim() {
        startAnimation(transparentAnim)
    }

    fun revertAnim() {
        // Cancelling keeps the last applied mAlpha and transformRate, so they are restored and
        // redrawn here.
        animation?.cancel()
        mAlpha = 255
        transformRate = 1F
        postInvalidate()
    }


    /**
     * The states use different dimens, so a new layout is needed to change the size.
     */
    fun setState(state: CaptureButtonState?) {
        this.state = state
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        state?.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Every state ignores the incoming specs and sets a fixed square size.
        state?.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun cameraDraw(canvas: Canvas) {
        mPaint.color = Color.WHITE
        mPaint.alpha = mAlpha
        // Height serves as both x and y; this works because each state measures a square.
        val circleCenter = measuredHeight / 2f
        // For a height of 200, the radii are 100, 92 and 84 at rate 1, and 75, 69 and 63 at rate
        // 0.75.
        val radius = measuredHeight / 2f * transformRate
        canvas.drawCircle(
            circleCenter,
            circleCenter,
            radius,
            mPaint
        )

        // Drawn over the white disc, it leaves an outer white ring RING_WIDTH_OUT wide.
        mPaint.color = ContextCompat.getColor(context, R.color.pickerview_bg_topbar)
        mPaint.alpha = mAlpha
        canvas.drawCircle(
            circleCenter,
            circleCenter,
            radius - RING_WIDTH_OUT * transformRate,
            mPaint
        )

        // The inner white disc leaves a coloured gap ring GAP wide.
        mPaint.color = Color.WHITE
        mPaint.alpha = mAlpha
        canvas.drawCircle(
            circleCenter,
            circleCenter,
            radius - RING_WIDTH_OUT * transformRate - GAP * transformRate,
            mPaint
        )
    }

    inner class TransparentAnim : Animation() {
        override fun initialize(
            width: Int,
            height: Int,
            parentWidth: Int,
            parentHeight: Int
        ) {
            super.initialize(width, height, parentWidth, parentHeight)
            // Set in initialize, which runs when the animation starts.
            duration = 50
            // Keeps the final state after the animation ends until revertAnim cancels it.
            fillAfter = true
            interpolator = LinearInterpolator()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            // At time 0.5, alpha is 255-63=192 and the rate is 0.875. At time 1 they are 128 and
            // 0.75.
            mAlpha = 255 - (0.5 * interpolatedTime * 255).toInt()
            transformRate = 1 - interpolatedTime * (1 - TRANSFORM_PRECENT)
            // Both values are read only in onDraw, so a redraw is needed.
            postInvalidate()
        }
    }

    inner class CropState : CaptureButtonState {
        override fun onDraw(canvas: Canvas) {
            // Centres the drawable. The offset is negative for a drawable larger than the view.
            val x = measuredWidth / 2 - (cropButton?.intrinsicWidth ?: 0) / 2
            val y = measuredHeight / 2 - (cropButton?.intrinsicHeight ?: 0) / 2
            canvas.translate(x.toFloat(), y.toFloat())
            cropButton?.draw(canvas)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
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

    inner class CameraState : CaptureButtonState {
        override fun onDraw(canvas: Canvas) {
            this@CaptureButton.cameraDraw(canvas)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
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
            this@CaptureButton.cameraDraw(canvas)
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
}
