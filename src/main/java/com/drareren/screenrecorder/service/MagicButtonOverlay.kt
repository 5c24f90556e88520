package com.drareren.screenrecorder.service

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore

/**
 * Overlay nút magic: hiển thị các nút tạm dừng, tiếp tục, dừng ghi và vẽ.
 */
@SuppressLint("ClickableViewAccessibility", "InflateParams")
class MagicButtonOverlay(
        override val context: Context,
        override val windowManager: WindowManager,
        override val appSettings: SettingsStore) : OverlayWindowBase() {

    private var magicButtonLayout: FrameLayout? = null

    /**
     * Offset X của vị trí chạm, trường hợp touch bắt đầu.
     * Biến này dùng để thiết lập khi [MotionEvent.ACTION_DOWN] và giá trị sẽ được gán vào [android.view.WindowManager.LayoutParams] trong trường hợp action là [MotionEvent.ACTION_MOVE]
     */
    private var touchOffsetX: Float = 0f

    /**
     * Offset Y của vị trí chạm, trường hợp touch bắt đầu.
     * Biến này dùng để thiết lập khi [MotionEvent.ACTION_DOWN] và giá trị sẽ được gán vào [android.view.WindowManager.LayoutParams] trong trường hợp action là [MotionEvent.ACTION_MOVE]
     */
    private var touchOffsetY: Float = 0f

    private val wrapperLayout: LinearLayout

    private val openButton: ImageView

    private val controlLayout: LinearLayout

    private val resumeButton: ImageView

    private val pauseButton: ImageView

    private val gestureDetector: GestureDetector

    private var paused = false

    /**
     * Nhận broadcast [Intent.ACTION_CLOSE_SYSTEM_DIALOGS] để thu gọn overlay
     */
    private val receiver: BroadcastReceiver

    private val screenSize: Point

    init {
        receiver = object : BroadcastReceiver() {
            // Collapses the controls whenever the system closes its dialogs, such as when the home
            // key is pressed.
            override fun onReceive(context: Context, intent: Intent) {
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent.action) {
                    applyState(View.GONE, R.drawable.ic_auto_fix_black_24dp, appSettings.magicButtonOpacity.toFloat())
                }
            }
        }

        registerCloseDialogsReceiver()

        magicButtonLayout = LayoutInflater.from(context).inflate(R.layout.magic_button_layout, null) as FrameLayout

        wrapperLayout = magicButtonLayout!!.findViewById(R.id.wrapperLayout)!!

        openButton = magicButtonLayout!!.findViewById(R.id.btnOpenMagicButton)!!

        controlLayout = magicButtonLayout!!.findViewById(R.id.magicButtonControlLayout)!!

        resumeButton = magicButtonLayout!!.findViewById(R.id.btnResumeRecording)!!

        pauseButton = magicButtonLayout!!.findViewById(R.id.btnPauseRecording)!!

        val stopButton = magicButtonLayout!!.findViewById<ImageView>(R.id.btnStopRecording)!!

        val btnPaint = magicButtonLayout!!.findViewById<ImageView>(R.id.btnPaint)!!

        // Starts collapsed at the configured opacity.
        applyState(View.GONE, R.drawable.ic_auto_fix_black_24dp, appSettings.magicButtonOpacity.toFloat())

        // Every control sends its action string as a broadcast and then collapses the overlay.
        val onClickListener = View.OnClickListener { v ->
            when (v.id) {
                R.id.btnPauseRecording -> context.sendBroadcast(Intent("ACTION_PAUSE_RECORDING"))

                R.id.btnResumeRecording -> context.sendBroadcast(Intent("ACTION_RESUME_RECORDING"))

                R.id.btnStopRecording -> context.sendBroadcast(Intent("ACTION_STOP_RECORDING"))

                R.id.btnPaint -> context.sendBroadcast(Intent("ACTION_DRAW_PAINT_RECORDING"))
            }

            applyState(View.GONE, R.drawable.ic_auto_fix_black_24dp, appSettings.magicButtonOpacity.toFloat())
        }

        resumeButton.setOnClickListener(onClickListener)
        pauseButton.setOnClickListener(onClickListener)
        stopButton.setOnClickListener(onClickListener)
        btnPaint.setOnClickListener(onClickListener)

        gestureDetector = GestureDetector(context, SingleTapListener())

        /**
         * Khi overlay được chạm sẽ xử lý các sự kiện khi click hoặc kéo vị trí overlay theo ngón tay
         */
        magicButtonLayout!!.setOnTouchListener { view, motionEvent ->
            gestureDetector.onTouchEvent(motionEvent)

            // With the position locked, dragging is ignored and only a touch outside collapses the
            // overlay.
            if (!appSettings.lockPositionMagicButton) {
                when (motionEvent.actionMasked) {
                //Gán giá trị để thiết lập vị trí của overlay khi user kéo ngón tay đến vị trí bất kì
                    MotionEvent.ACTION_DOWN -> {
                        // Stores window position minus finger position, so the window keeps the
                        // same relation to the finger. Example: window x 500 and touch rawX 520
                        // give -20; when the finger moves to 600, x becomes 580.
                        this@MagicButtonOverlay.touchOffsetX = layoutParams.x - motionEvent.rawX
                        this@MagicButtonOverlay.touchOffsetY = layoutParams.y - motionEvent.rawY
                    }

                //Khi overlay được nhả ra sẽ lưu lại vị trí của overlay
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // The position is saved only when the finger lifts or the gesture is
                        // cancelled, not on every move.
                        appSettings.lastXPositionOfMagicButton = layoutParams.x
                        appSettings.lastYPositionOfMagicButton = layoutParams.y
                    }

                //Khi user kéo overlay đến vị trí mong muốn của đều theo ngón tay di chuyển
                    MotionEvent.ACTION_MOVE -> {
                        layoutParams.x = (motionEvent.rawX + this@MagicButtonOverlay.touchOffsetX).toInt()
                        layoutParams.y = (motionEvent.rawY + this@MagicButtonOverlay.touchOffsetY).toInt()

                        windowManager.updateViewLayout(view, layoutParams)
                    }

                    MotionEvent.ACTION_OUTSIDE -> applyState(View.GONE, R.drawable.ic_auto_fix_black_24dp, appSettings.magicButtonOpacity.toFloat())
                }
            } else {
                if (motionEvent.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    applyState(View.GONE, R.drawable.ic_auto_fix_black_24dp, appSettings.magicButtonOpacity.toFloat())
                }
            }

            // Returning true on every event keeps move and up events coming to this listener.
            true //Consume the event as we handle it.
        }

        registerCloseDialogsReceiver()

        layoutParams.x = appSettings.lastXPositionOfMagicButton
        layoutParams.y = appSettings.lastYPositionOfMagicButton

        screenSize = Point()

        windowManager.defaultDisplay.getSize(screenSize)

        // -1 in both x and y means no saved position. The button then goes to the right edge,
        // vertically centred. The view is measured first, as it has no size before addView.
        if (layoutParams.x == -1 && layoutParams.y == -1) {
            magicButtonLayout!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            layoutParams.x = screenSize.x - magicButtonLayout!!.measuredWidth
            layoutParams.y = (screenSize.y - magicButtonLayout!!.measuredHeight) / 2
        }

        windowManager.addView(magicButtonLayout, layoutParams)
    }

    /**
     * The receiver is unregistered before the view is removed.
     */
    fun removeOverlay() {
        unregisterCloseDialogsReceiver()

        if (null != magicButtonLayout) {
            windowManager.removeView(magicButtonLayout)
            magicButtonLayout = null
        }
    }

    fun registerCloseDialogsReceiver() {
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    fun unregisterCloseDialogsReceiver() {
        context.unregisterReceiver(receiver)
    }

    /**
     * The paused flag decides whether pause or resume is shown the next time the controls expand.
     */
    @Synchronized
    fun setPaused(isPaused: Boolean) {
        this.paused = isPaused
    }

    /**
     * Phương thay đổi trạng thái của overlay
     * @param visibility kiểu hiển thị đúng là[View.VISIBLE] hoặc [View.GONE]
     */
    private fun applyState(visibility: Int, resId: Int, opacity: Float) {
        // Does nothing once removeOverlay has cleared the layout.
        if (null == magicButtonLayout) return

        //Nếu là hiển thị yêu cầu đặt background có viền, chưa không hiển thị thì không theo background
        if (visibility == View.VISIBLE) {
            magicButtonLayout!!.setBackgroundResource(R.drawable.round_background)
        } else {
            magicButtonLayout!!.background = null
        }

        controlLayout.visibility = visibility
        openButton.setImageResource(resId)

        // Collapsing shrinks to 0.85 over 300 ms and then fades to the opacity setting as a
        // percent. Expanding snaps to full size and alpha 1.0. Example: magicButtonOpacity 60
        // gives alpha 0.6.
        wrapperLayout
                .animate()
                .scaleX(if (View.GONE == visibility) 0.85f else 1.0f)
                .scaleY(if (View.GONE == visibility) 0.85f else 1.0f)
                .setDuration(if (View.GONE == visibility) 300 else 0)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)

                        wrapperLayout.animate().setListener(null).alpha(opacity * 0.01f).setDuration(if (View.VISIBLE == visibility) 0 else 300).setInterpolator(DecelerateInterpolator()).start()
                    }
                }).setInterpolator(AccelerateInterpolator()).start()
    }

    /**
     * Thực hiện sự kiện khi click, menu sẽ hiển thị trong view [controlLayout]
     */
    private inner class SingleTapListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * The layout direction depends on which half of the screen the window's x lies in, so the
         * controls are laid out mirrored on the left half.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val magicButtonLayout = magicButtonLayout!!

            if (layoutParams.x > screenSize.x / 2) {
                magicButtonLayout.layoutDirection = View.LAYOUT_DIRECTION_LTR
            } else {
                magicButtonLayout.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            if (controlLayout.visibility == View.GONE) {
                applyState(View.VISIBLE, R.drawable.ic_close_black_24dp, 100f)

                // The pause or resume buttons are toggled only when recordingEngine is 1 or
                // ScreenUtils.isNougatOrLater. Otherwise they keep their layout visibility.
                if (appSettings.recordingEngine == 1 || ScreenUtils.isNougatOrLater) {
                    if (paused) {
                        pauseButton.visibility = View.GONE
                        resumeButton.visibility = View.VISIBLE
                    } else {
                        pauseButton.visibility = View.VISIBLE
                        resumeButton.visibility = View.GONE
                    }
                }
            } else {
                applyState(View.GONE, R.drawable.ic_auto_fix_black_24dp, appSettings.magicButtonOpacity.toFloat())
            }

            return true
        }
    }
}
