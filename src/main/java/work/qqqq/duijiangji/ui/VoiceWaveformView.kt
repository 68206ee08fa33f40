/*
 * Draws a row of rounded vertical bars whose heights come from a pseudo-random envelope seeded by
 * a message ID, with 14 to 22 bars depending on the duration. bind() is the entry point: it
 * regenerates heights only when the ID or bar count changes, derives the idle gradient colors,
 * starts or stops a looping phase animator and requests a redraw. onMeasure sizes the width from
 * the bar count. onDraw rebuilds the shared gradient shader only when its key changes, then draws
 * each bar, shifting height and alpha with the animator's phase while playing.
 */
package work.qqqq.duijiangji.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * 语音消息波形视图：按消息 ID 生成固定的柱形包络，播放时做波动动画。
 *
 * 渐变着色器仅在宽度、播放状态或颜色变化时重建，避免每帧分配。
 */
class VoiceWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val dp = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val barRect = RectF()
    private var animPhase = 0f
    private var animator: ValueAnimator? = null
    private var isPlaying = false

    private var heights = FloatArray(18) { 0.35f }
    private var barCount = 18
    private var seedId: Long = 1L
    private var primaryColor = Color.parseColor("#FF6B2B")
    private var secondaryColor = Color.parseColor("#FFB07C")
    private var playingColorA = Color.parseColor("#10B981")
    private var playingColorB = Color.parseColor("#34D399")

    // 缓存渐变状态，仅在发生变化时重建
    private var cachedWidth = 0
    private var cachedPlaying = false
    private var cachedColorKey = 0

    /**
     * Integer division buckets whole seconds, so 4500 ms counts as 4 s and gives 17 bars, and
     * anything under 2000 ms counts as 1 s and gives 14.
     */
    fun bind(messageId: Long, durationMs: Int, baseColor: Int, playing: Boolean) {
        val sec = (durationMs / 1000).coerceAtLeast(1)
        val newBars = when {
            sec <= 3 -> 14
            sec <= 10 -> 17
            sec <= 30 -> 20
            else -> 22
        }
        // Rebinding to the same message and count keeps the current heights; requestLayout is
        // needed because the measured width depends on barCount.
        if (seedId != messageId || barCount != newBars) {
            seedId = messageId
            barCount = newBars
            heights = generateOrganicEnvelope(messageId, newBars)
            requestLayout()
        }

        primaryColor = baseColor
        secondaryColor = lightenColor(baseColor, 0.28f)

        if (isPlaying != playing) {
            isPlaying = playing
            if (playing) startWaveAnim() else stopWaveAnim()
        }
        // Clearing the key normally makes onDraw's comparison fail, so the gradient is rebuilt
        // with the new colors on the next frame.
        cachedColorKey = 0
        invalidate()
    }

    /**
     * The fixed seed transform makes one message ID always give the same heights. Two sines with
     * random phase and frequency are mixed, tapered by sin(PI*t) floored at 0.28 so the ends stay
     * lower, and scaled by a jitter in 0.72 to 1.17. For example base 1, detail 1, edge 1 and
     * jitter 1 give h = 0.82, then 0.18 + 0.82 = 1.0 within the clamp.
     */
    private fun generateOrganicEnvelope(seed: Long, count: Int): FloatArray {
        val random = Random(seed * 31L + 7919)
        val out = FloatArray(count)
        val phA = random.nextFloat() * (2f * PI.toFloat())
        val phB = random.nextFloat() * (2f * PI.toFloat())
        val fA = 2.2f + random.nextFloat() * 1.4f
        val fB = 4.6f + random.nextFloat() * 2.2f

        for (i in 0 until count) {
            // The guard stops a one-bar count from dividing by zero; otherwise t runs from 0 to 1
            // across the bars.
            val t = i.toFloat() / (count - 1).coerceAtLeast(1)
            val edge = sin(PI * t).toFloat().coerceIn(0.28f, 1f)
            val base = 0.5f + 0.5f * sin((t * fA * PI).toFloat() + phA)
            val detail = 0.5f + 0.5f * sin((t * fB * PI).toFloat() + phB)
            var h = (base * 0.52f + detail * 0.30f) * edge
            h *= 0.72f + random.nextFloat() * 0.45f
            out[i] = (0.18f + h).coerceIn(0.18f, 1f)
        }
        return out
    }

    private fun lightenColor(color: Int, factor: Float): Int {
        // Moves each channel toward 255 by the factor; with 0.28 a channel of 100 becomes 100 +
        // 155 * 0.28 = 143.4, truncated to 143, and any alpha is dropped.
        val r = (Color.red(color) + (255 - Color.red(color)) * factor).toInt().coerceIn(0, 255)
        val g = (Color.green(color) + (255 - Color.green(color)) * factor).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) + (255 - Color.blue(color)) * factor).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    private fun startWaveAnim() {
        // Returning early keeps repeated starts from creating a second animator.
        if (animator?.isRunning == true) return
        // One full 0 to 2π sweep every 1150 ms feeds the per-bar sines in onDraw.
        animator = ValueAnimator.ofFloat(0f, (2f * PI).toFloat()).apply {
            duration = 1150L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                animPhase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stopWaveAnim() {
        animator?.cancel()
        animator = null
        animPhase = 0f
    }

    override fun onDetachedFromWindow() {
        // Cancelling here keeps the infinite animator from invalidating a detached view.
        stopWaveAnim()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view re-attached while still playing resumes the wave that detaching cancelled.
        if (isPlaying) startWaveAnim()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val barWidth = 2.3f * dp
        val gap = 2.2f * dp
        // Bars of 2.3 dp with 2.2 dp gaps, clamped to 62 to 104 dp; 20 bars give 46 + 41.8 = 87.8
        // dp plus padding.
        val contentWidth = (barCount * barWidth + (barCount - 1) * gap +
                paddingLeft + paddingRight).toInt()
        val desiredWidth = contentWidth.coerceIn((62 * dp).toInt(), (104 * dp).toInt())
        val desiredHeight = (26 * dp).toInt()
        setMeasuredDimension(
            resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (w <= 0 || h <= 0 || heights.isEmpty()) return

        val needRebuild = cachedWidth != w || cachedPlaying != isPlaying ||
                cachedColorKey != (if (isPlaying) playingColorA else primaryColor)
        if (needRebuild) {
            cachedWidth = w
            cachedPlaying = isPlaying
            cachedColorKey = if (isPlaying) playingColorA else primaryColor
            barPaint.shader = LinearGradient(
                paddingLeft.toFloat(), 0f, (paddingLeft + w).toFloat(), 0f,
                if (isPlaying) playingColorA else primaryColor,
                if (isPlaying) playingColorB else secondaryColor,
                Shader.TileMode.CLAMP
            )
        }

        val effectiveCount = heights.size
        // Capping the slot at 5.8 dp means that on a wide view the bars stay packed toward the
        // left instead of spreading across it.
        val slot = (w.toFloat() / effectiveCount).coerceAtMost(5.8f * dp)
        val barWidth = (slot * 0.50f).coerceIn(1.8f * dp, 2.8f * dp)
        val radius = barWidth / 2f
        val centerY = paddingTop + h / 2f
        // Half-heights span minRadius to maxRadius, and minRadius never exceeds maxRadius even in
        // a very short view.
        val maxRadius = (h * 0.46f).coerceAtLeast(3f * dp)
        val minRadius = (2.1f * dp).coerceAtMost(maxRadius)

        for (i in 0 until effectiveCount) {
            val rawH = heights[i]
            var drawH = rawH
            var alpha = (145 + 110 * rawH).toInt().coerceIn(135, 255)
            if (isPlaying) {
                // Each bar lags the phase by 0.52 rad, so the wave travels along the row; rawH 0.6
                // with wave 1 gives 0.33 + 0.55 = 0.88.
                val wave = 0.5f + 0.5f * sin(animPhase - i * 0.52f)
                drawH = rawH * 0.55f + wave * 0.55f
                drawH = drawH.coerceIn(0.22f, 1f)
                val shine = 0.5f + 0.5f * sin(animPhase - i * 0.35f)
                alpha = (165 + 90 * shine).toInt().coerceIn(160, 255)
            }
            // drawH of 1 reaches 46% of the content height above and below the center.
            val half = minRadius + (maxRadius - minRadius) * abs(drawH)
            val left = paddingLeft + i * slot + slot / 2f
            barRect.set(left - radius, centerY - half, left + radius, centerY + half)
            // The paint alpha scales the gradient shader, so each bar keeps the gradient colors
            // while fading independently.
            barPaint.alpha = alpha
            canvas.drawRoundRect(barRect, radius, radius, barPaint)
        }
    }
}
