/*
 * mScrollY is the wheel's single scroll state: item i sits in the middle when mScrollY equals i
 * times mItemHeight, and currentPosition rounds mScrollY to the nearest index. A drag in
 * onTouchEvent moves mScrollY and redraws. Lifting the finger snaps it to a whole item and, if the
 * index changed, goes through the selectedItemPosition setter, which stores mSelected and calls
 * the listener. Setting data resets both values to the first item without calling the listener.
 */
package com.cylerex.translate.base.view.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A vertical wheel of items drawn as centred text (toString of each item). The item in the middle
 * is the selected one and is drawn highlighted; a drag scrolls the wheel and snaps to the nearest
 * item when the finger lifts.
 */
class WheelView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnItemSelectedListener<T> {
        fun onItemSelected(wheelView: WheelView<T>, data: T, position: Int)
    }

    var data: List<T> = emptyList()
        set(value) {
            field = value
            mScrollY = 0f
            mSelected = 0
            // The measured width depends on the widest item, so a new list needs a new measure as
            // well as a redraw.
            requestLayout()
            invalidate()
        }

    /**
     * Setting it moves the wheel to that item and tells the listener, as a drag ending on it does.
     */
    var selectedItemPosition: Int
        get() = mSelected
        set(value) {
            if (data.isEmpty()) return
            // Out-of-range values are clamped, so setting 10 on a 4-item list selects 3.
            mSelected = value.coerceIn(0, data.size - 1)
            mScrollY = mSelected * mItemHeight
            invalidate()
            // The listener is called even when the position does not change.
            onItemSelectedListener?.onItemSelected(this, data[mSelected], mSelected)
        }

    var onItemSelectedListener: OnItemSelectedListener<T>? = null

    private var mSelected = 0
    private var mVibratorEnable = false

    // Items shown at once; odd, so the selected one sits in the middle.
    private val mVisibleCount = 5
    private val mTextSize = sp(18f)
    /**
     * At density 3 and the default font scale, 18sp is 54 px, so an item is 129.6 px tall and five
     * items make the view 648 px plus padding.
     */
    private val mItemHeight = mTextSize * 2.4f
    private var mScrollY = 0f
    private var mLastTouchY = 0f

    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = mTextSize
    }
    private val mLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY
        strokeWidth = sp(1f)
    }

    fun getItemData(position: Int): T = data[position]

    /**
     * When enabled, the wheel ticks (haptic feedback) each time another item reaches the middle.
     */
    fun setVibratorEnable(enable: Boolean) {
        mVibratorEnable = enable
    }

    private fun sp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widest = data.maxOfOrNull { mTextPaint.measureText(it.toString()) } ?: 0f
        // The width is the widest label, plus one text size of margin on each side, plus the
        // padding. An empty list counts as 0 for the text.
        val width = resolveSize((widest + paddingLeft + paddingRight + mTextSize * 2).toInt(), widthMeasureSpec)
        val height = resolveSize((mItemHeight * mVisibleCount).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.isEmpty()) return
        val centerX = width / 2f
        val centerY = height / 2f
        // Lines above and below the middle slot mark the selection.
        canvas.drawLine(0f, centerY - mItemHeight / 2, width.toFloat(), centerY - mItemHeight / 2, mLinePaint)
        canvas.drawLine(0f, centerY + mItemHeight / 2, width.toFloat(), centerY + mItemHeight / 2, mLinePaint)
        // first and last reach one item beyond each edge, so a partly visible item is still drawn.
        // The loop then clamps them to the list.
        val first = ((mScrollY - centerY) / mItemHeight).toInt() - 1
        val last = ((mScrollY + centerY) / mItemHeight).toInt() + 1
        // Offsetting by half of ascent plus descent centres each line of text vertically on y.
        val baseline = -(mTextPaint.ascent() + mTextPaint.descent()) / 2
        for (position in first.coerceAtLeast(0)..last.coerceAtMost(data.size - 1)) {
            val y = centerY + position * mItemHeight - mScrollY
            // Items fade with their distance from the middle.
            val distance = (abs(y - centerY) / (centerY.coerceAtLeast(1f))).coerceAtMost(1f)
            // The highlight follows the rounded scroll position, so it moves with the finger
            // before mSelected changes.
            val selected = position == currentPosition()
            mTextPaint.color = if (selected) Color.BLACK else Color.GRAY
            // Alpha is set after color because setting the colour also replaces the alpha.
            // distance runs from 0 in the middle to 1 at the edge, so alpha falls from 255 to 76.
            mTextPaint.alpha = ((1f - distance * 0.7f) * 255).toInt()
            mTextPaint.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            canvas.drawText(data[position].toString(), centerX, y + baseline, mTextPaint)
        }
    }

    /**
     * For example, an mScrollY of 1.6 item heights rounds to index 2. The clamp keeps an
     * overscrolled wheel on the first or last item.
     */
    private fun currentPosition() =
        (mScrollY / mItemHeight).roundToInt().coerceIn(0, (data.size - 1).coerceAtLeast(0))

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets a disabled or empty wheel pass the gesture on.
        if (!isEnabled || data.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mLastTouchY = event.y
                // This keeps a scrolling parent from taking over the vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val before = currentPosition()
                // Moving the finger up increases mScrollY and brings later items to the middle.
                // The clamp allows half an item of overscroll past either end.
                mScrollY = (mScrollY + mLastTouchY - event.y)
                    .coerceIn(-mItemHeight / 2, (data.size - 1) * mItemHeight + mItemHeight / 2)
                mLastTouchY = event.y
                if (mVibratorEnable && before != currentPosition()) {
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                val position = currentPosition()
                // A changed index goes through the setter, which snaps and notifies. An unchanged
                // one only snaps back, without calling the listener.
                if (position != mSelected) {
                    selectedItemPosition = position
                } else {
                    mScrollY = position * mItemHeight
                    invalidate()
                }
                // performClick runs only for a real lift, not for a cancel.
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }
}
