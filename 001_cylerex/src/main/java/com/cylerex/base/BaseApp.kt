/*
 * Sets up process-wide state: initialize stores the context, registers a screenshot callback,
 * creates a trace session and initializes MMKV. Each screenshot callback builds the floating
 * overlay on first use, rebinds its click to that screenshot's path and id, then shows it. The
 * view state listener feeds show and move events into a debounced subject, so the overlay hides
 * itself after five quiet seconds. serverKey is filled separately by initBackgourndKey from Flurry
 * remote config, with a fallback.
 */
package com.cylerex.base

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.BounceInterpolator
import com.flurry.android.FlurryConfig
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.base.screenshot.ScreenShotListenManager
import com.cylerex.base.trace.ITraceEvent
import com.cylerex.base.trace.TraceFactory
import com.cylerex.base.utils.logEvent
import com.cylerex.base.view.floatview.FloatWindow
import com.cylerex.base.view.floatview.IFloatWindow
import com.cylerex.base.view.floatview.PermissionListener
import com.cylerex.base.view.floatview.ViewStateListener
import com.tencent.mmkv.MMKV
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object BaseApp {
    /**
     * Reading this before initialize assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context
    var traceEvent: ITraceEvent? = null
        private set
    var serverKey: String? = null
    var floatWindow: IFloatWindow? = null

    /**
     * appContext is assigned first because initMMkv reads it rather than the parameter.
     */
    fun initialize(context: Context) {
        appContext = context
        initFloatingView(context)
        initEventSdk()
        initMMkv()
    }


    private fun initMMkv() {
        MMKV.initialize(appContext)
    }

    private fun initEventSdk() {
        traceEvent = TraceFactory.createTraceSession()
    }

    private const val DEFAULT_KEY = "YOUR_SERVER_KEY"

    /**
     * serverKey stays null until this runs; any exception from the Flurry lookup yields
     * DEFAULT_KEY.
     */
    fun initBackgourndKey() {
        try {
            val flurryConfig = FlurryConfig.getInstance()
            serverKey = flurryConfig.getString("trans_server_key", DEFAULT_KEY)
        } catch (e: Exception) {
            serverKey = DEFAULT_KEY
        }
    }


    private fun initFloatingView(context: Context) {
        val screenShotManager = ScreenShotListenManager.getInstance(context)
        screenShotManager.setListener { imgPath, id ->
            if (floatWindow == null) {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.layout_tap_overlay_view, null)
                floatWindow = FloatWindow.with(context)
                    .setView(view)
                    .setWidth(0, 0.2f)
                    .setHeight(0, 0.2f)
                    .setX(0, 0.8f)
                    .setY(1, 0.3f)
                    .setMoveType(
                        3,
                        10, 10
                    )
                    .setMoveStyle(500, BounceInterpolator())
                    .setViewStateListener(mViewStateListener)
                    .setPermissionListener(mPermissionListener)
                    .setDesktopShow(true)
                    .build()
            }
            // Replaced on every screenshot so a tap translates the latest path and id captured by
            // this lambda.
            floatWindow?.setOnclickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    TranslationController.startTranslateFromUri(context, imgPath, id)
                    // Hidden after the translation starts so the overlay does not stay over the
                    // opened screen.
                    floatWindow?.hide()
                    logEvent("PT_screen_shot_click")
                }

            })
            // 显示浮窗
            Log.d("cjslog", "show")
            floatWindow?.show()
        }
    }

    /**
     * Only logs the outcome; a failed permission does not change any state.
     */
    val mPermissionListener = object : PermissionListener {
        override fun onSuccess() {
            Log.d("cjslog", "on success")
        }

        override fun onFail() {
            Log.d("cjslog", "on fail")
        }
    }
    val mViewStateListener: ViewStateListener = object : ViewStateListener {
        // Each show, position update or finished move emits here; debounce restarts the 5 s wait
        // on every emission, so showing at 0 s and dragging at 2 s hides at 7 s.
        val subject = PublishSubject.create<Boolean>()
        private fun startTimer() {
            //计时器，5秒内无新事件则自动隐藏
            subject.debounce(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    Log.d("cjslog", "on hide")
                    floatWindow?.hide()
                }
        }

        override fun onBackToDesktop() {
            Log.d("cjslog", "onBackToDesktop")
        }

        override fun onMoveAnimStart() {
            Log.d("cjslog", "onMoveAnimStart")
        }

        override fun onMoveAnimEnd() {
            Log.d("cjslog", "onMoveAnimEnd")
            subject.onNext(true)
        }

        override fun onPositionUpdate(x: Int, y: Int) {
            subject.onNext(true)
        }

        override fun onDismiss() {
            Log.d("cjslog", "onDismiss")
        }

        override fun onShow() {
            Log.d("cjslog", "onShow")
            subject.onNext(true)
        }

        override fun onHide() {
            Log.d("cjslog", "onHide")
        }

        // Property initializers run in declaration order, so subject exists when this subscribes;
        // PublishSubject does not replay, so subscribing here catches every later event.
        init {
            startTimer()
        }
    }
}
