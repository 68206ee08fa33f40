/*
 * Shows a bottom sheet where a group member records a reminder voice clip, picks when it should be
 * sent, and uploads both to the group's server queue. It also lists the group's pending reminders
 * with a cancel action. All state lives in local variables captured by nested functions and
 * listeners, so every handler reads and writes the same recorder, file, duration and send-time
 * values. The flow runs: press-and-hold record, stopRecording validates the clip, a time is chosen
 * by preset, date/time picker or spoken phrase sent for recognition, then performSubmit uploads.
 * On dismiss, any recording not yet submitted triggers a blocking confirm prompt.
 */
package work.qqqq.duijiangji.ui

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp

/**
 * 定时语音底部弹窗：录制提醒语音、设定发送时间并提交，同时列出本群待发送的定时提醒。
 */
object ScheduleVoiceDialog {
    /**
     * Builds and shows a new sheet on each call. groupId scopes the upload, listing and cancel
     * calls, and groupOwnerId lets the owner cancel anyone's pending item.
     */
    fun show(activity: AppCompatActivity, groupId: String, groupOwnerId: String) {
        val app = WavePttApp.instance

        val dialog = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.sheet_schedule_voice, null)
        dialog.setContentView(view)
        view.findViewById<View>(R.id.btnCloseSheet)?.setOnClickListener {
            dialog.dismiss()
        }
        // Opening fully expanded with skipCollapsed means dragging the sheet down goes straight to
        // hidden (dismissed) instead of stopping at a half-height peek.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        val scrollView = view.findViewById<NestedScrollView>(R.id.schedScrollView)
        val tvRecStatus = view.findViewById<TextView>(R.id.tvSchedRecStatus)
        val btnRecord = view.findViewById<MaterialButton>(R.id.btnSchedRecord)
        val btnPreview = view.findViewById<MaterialButton>(R.id.btnSchedPreview)
        val tvSendTime = view.findViewById<TextView>(R.id.tvSelectedSendTime)
        val btnSetTime = view.findViewById<MaterialButton>(R.id.btnVoiceSetTime)
        val tvVoiceTimeResult = view.findViewById<TextView>(R.id.tvVoiceTimeResult)
        val btnPresetTomorrowMorning = view.findViewById<MaterialButton>(R.id.btnPreset10m)
        val btnPresetTomorrowEvening = view.findViewById<MaterialButton>(R.id.btnPreset30m)
        val btnPreset3h = view.findViewById<MaterialButton>(R.id.btnPreset1h)
        val btnPickCustomTime = view.findViewById<MaterialButton>(R.id.btnPickCustomTime)
        val btnSubmit = view.findViewById<MaterialButton>(R.id.btnSubmitSchedule)
        val tvSubmitHint = view.findViewById<TextView>(R.id.tvSubmitHint)
        val tvPendingTitle = view.findViewById<TextView>(R.id.tvPendingSchedTitle)
        val pendingContainer = view.findViewById<LinearLayout>(R.id.pendingSchedContainer)

        // The accent color is kept in a local because the record and time buttons are restored to
        // it each time a recording ends.
        val accentColor = ThemeHelper.accentColor(activity)
        btnRecord.backgroundTintList = ColorStateList.valueOf(accentColor)
        btnSetTime.setTextColor(accentColor)
        btnSetTime.strokeColor = ColorStateList.valueOf(accentColor)

        // timeFmt is used for the full send-time label and the list rows. shortTimeFmt yields the
        // compact MM-dd HH:mm stamp embedded in the submit button text.
        val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val shortTimeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

        // ── 状态 ──
        var selectedSendAtMs: Long = System.currentTimeMillis() + 10 * 60 * 1000L
        // Recorder for step 1, the reminder clip. It is non-null only while a clip is actively
        // recording, and several handlers use that as the "recording in progress" test.
        var recorder: MediaRecorder? = null
        // Coroutine that ticks the elapsed-time label and enforces the 3-minute cap. It is
        // cancelled by stopRecording.
        var recTimerJob: Job? = null
        var recStartMs = 0L
        // recordedFile together with recordedDurationMs > 0 marks a finished, submittable clip.
        // The duration is reset to 0 while a new take is recording, so a half-made file never
        // counts as ready.
        var recordedFile: File? = null
        var recordedDurationMs = 0
        var previewPlayer: MediaPlayer? = null
        // True from submit start until the upload succeeds or fails. It locks the submit button
        // and stops the dismiss prompt from offering a second upload.
        var isSubmitting = false
        // A separate recorder, file and start time for the spoken-time step (step 2), so it never
        // overwrites the reminder clip's state.
        var timeRecorder: MediaRecorder? = null
        var timeRecFile: File? = null
        var timeRecStartMs = 0L

        // ── 提交大按钮：录音就绪后变为绿色并提示提交 ──
        fun updateSubmitButton(animate: Boolean = false) {
            // Three display states. While uploading, the button is disabled. When a clip is ready,
            // it turns green and shows the send time. Otherwise it is muted but left enabled, so a
            // tap reaches performSubmit, which shows a toast telling the user to record first.
            if (isSubmitting) {
                btnSubmit.isEnabled = false
                btnSubmit.text = "正在上传并设定定时提醒…"
                btnSubmit.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent_cyan))
                return
            }
            // Ready requires both an existing file and a positive duration. stopRecording sets the
            // duration only after the clip passes its length and stop checks.
            val ready = recordedFile?.exists() == true && recordedDurationMs > 0
            if (ready) {
                btnSubmit.isEnabled = true
                btnSubmit.text = "立即提交定时发送（${shortTimeFmt.format(Date(selectedSendAtMs))}）"
                btnSubmit.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent_green))
                tvSubmitHint.text = "↑ 语音与时间均已就绪，请点击上方绿色大按钮完成提交 ↑"
                tvSubmitHint.setTextColor(ContextCompat.getColor(activity, R.color.accent_green))
                // The pulse scales to 1.03×1.04 over 140 ms, then back to 1× over 160 ms. The
                // scroll is posted so it runs after layout, when btnSubmit.top holds its real
                // position inside the scroll view.
                if (animate) {
                    btnSubmit.animate().scaleX(1.03f).scaleY(1.04f).setDuration(140).withEndAction {
                        btnSubmit.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
                    }.start()
                    scrollView.post {
                        scrollView.smoothScrollTo(0, btnSubmit.top)
                    }
                }
            } else {
                btnSubmit.isEnabled = true
                btnSubmit.text = "请先完成第 1 步录音"
                btnSubmit.setBackgroundColor(ContextCompat.getColor(activity, R.color.text_muted))
                tvSubmitHint.text = "录完语音并设好时间后，大按钮将亮起绿色提醒您提交"
                tvSubmitHint.setTextColor(ContextCompat.getColor(activity, R.color.text_muted))
            }
        }

        // The submit button label repeats the send time, so every change to selectedSendAtMs must
        // go through here to keep both labels in step.
        fun updateSendTimeText(animate: Boolean = false) {
            tvSendTime.text = "发送时间：${timeFmt.format(Date(selectedSendAtMs))}"
            updateSubmitButton(animate)
        }

        // runCatching guards stop/release, which can throw if the player is in an unexpected
        // state. The field is cleared and the label reset regardless. This is also the completion
        // callback of the preview player.
        fun stopPreview() {
            runCatching {
                previewPlayer?.let {
                    if (it.isPlaying) it.stop()
                    it.release()
                }
            }
            previewPlayer = null
            btnPreview.text = "试听"
        }

        // Ends a step-1 recording and decides whether to keep it. The timer is cancelled even when
        // no recorder exists, and the early return makes calling this with nothing recording (as
        // the dismiss listener does) a harmless no-op.
        fun stopRecording(cancelled: Boolean = false) {
            recTimerJob?.cancel()
            recTimerJob = null
            val rec = recorder ?: return
            recorder = null
            // Duration comes from wall-clock press time, clamped to 0..180 000 ms to match the
            // recorder's own 3-minute maximum. For example, a 2 300 ms hold stores 2300.
            val durationMs = (System.currentTimeMillis() - recStartMs).toInt()
                .coerceIn(0, 180_000)
            // MediaRecorder.stop() throws when no valid audio was captured, for example after a
            // very short press. That outcome is treated like a too-short take. reset and release
            // are still attempted so the native recorder is freed.
            val stopOk = runCatching { rec.stop() }.isSuccess
            runCatching { rec.reset() }
            runCatching { rec.release() }

            // The label is computed from the same conditions as the discard branch below, so "hold
            // to re-record" only appears when the take is kept.
            btnRecord.text = if (recordedFile != null && !cancelled && stopOk && durationMs >= 400) {
                "按住重新录音"
            } else {
                "按住录制提醒语音"
            }
            btnRecord.setBackgroundColor(accentColor)

            // Any cancel, failed stop, hold under 400 ms or missing file discards the take
            // entirely. The file is deleted and the state is cleared so the submit button returns
            // to its not-ready state. The error tone plays only for failures, not deliberate
            // cancels.
            if (cancelled || !stopOk || durationMs < 400 || recordedFile?.exists() != true) {
                runCatching { recordedFile?.delete() }
                recordedFile = null
                recordedDurationMs = 0
                btnPreview.visibility = View.GONE
                tvRecStatus.text = if (cancelled) {
                    "已取消录音，按住按钮重新录制"
                } else {
                    "说话时间太短，请按住重新录制"
                }
                if (!cancelled) app.tonePlayer.playError()
                updateSubmitButton(false)
                return
            }
            recordedDurationMs = durationMs
            // Whole seconds are shown with a floor of 1. A 2 300 ms clip reads 2 seconds, and a
            // 450 ms clip reads 1 second.
            tvRecStatus.text =
                "✓ 已录制提醒语音：${(durationMs / 1000).coerceAtLeast(1)} 秒（可试听或按住重录）"
            btnPreview.visibility = View.VISIBLE
            app.tonePlayer.playSendConfirm()
            updateSubmitButton(animate = true)
        }

        // Only checks the microphone permission. It does not request it, so the user must grant it
        // elsewhere before holding the button.
        fun startRecording() {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(activity, "请先授予麦克风录音权限", Toast.LENGTH_SHORT).show()
                return
            }
            // Any preview playback and the app's shared playback queue are stopped first, so
            // playing audio is not picked up by the microphone.
            stopPreview()
            app.playbackQueue.stopCurrent()
            // The previous take is deleted before starting, so a new hold replaces the earlier
            // clip rather than keeping both.
            runCatching { recordedFile?.delete() }
            val dir = File(activity.cacheDir, "sched_recordings").also { it.mkdirs() }
            val file = File(dir, "sched_${UUID.randomUUID().toString().take(10)}.m4a")
            // The Context-taking MediaRecorder constructor exists from API 31 (S). Older devices
            // use the deprecated no-argument one.
            val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(activity)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            try {
                // Setter order matters to MediaRecorder: source, then output format, then encoder
                // and its parameters, then output file, then prepare and start. At 32 kbps mono, a
                // full 3-minute clip is about 32000 × 180 / 8 = 720 000 bytes.
                rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                rec.setAudioSamplingRate(16000)
                rec.setAudioEncodingBitRate(32000)
                rec.setAudioChannels(1)
                rec.setMaxDuration(180_000)
                rec.setOutputFile(file.absolutePath)
                rec.prepare()
                rec.start()
            } catch (e: Exception) {
                runCatching { rec.release() }
                runCatching { file.delete() }
                Toast.makeText(activity, "启动录音失败：${e.message}", Toast.LENGTH_SHORT).show()
                return
            }
            // State is only published after start() succeeded. recordedDurationMs is reset to 0 so
            // the clip is not "ready" until stopRecording measures it.
            recorder = rec
            recordedFile = file
            recordedDurationMs = 0
            recStartMs = System.currentTimeMillis()
            btnPreview.visibility = View.GONE
            btnRecord.text = "松开完成录制 · 上滑取消"
            btnRecord.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent_red))
            app.tonePlayer.playStartTalk()

            // Any previous ticker is cancelled so only one loop updates the label.
            recTimerJob?.cancel()
            // Runs on the activity's lifecycle scope (main thread). It refreshes every 150 ms as
            // mm:ss against a 03:00 limit; for example, 75 000 ms elapsed shows 01:15. On reaching
            // 180 000 ms it stops the recording itself as a normal, non-cancelled finish and
            // breaks out.
            recTimerJob = activity.lifecycleScope.launch {
                while (isActive) {
                    val elapsed = System.currentTimeMillis() - recStartMs
                    val secs = (elapsed / 1000).toInt()
                    tvRecStatus.text = String.format(
                        Locale.US, "正在录制… %02d:%02d / 03:00",
                        secs / 60, secs % 60
                    )
                    if (elapsed >= 180_000L) {
                        stopRecording(cancelled = false)
                        break
                    }
                    delay(150)
                }
            }
        }

        // ── 步骤 2：说出想定时发送的时间，由服务端识别为 sendAtMs ──
        fun finishVoiceTimeRecording(cancelled: Boolean) {
            // Returns at once if no time recording is active, which makes the dismiss listener's
            // cancel call and stray release events harmless. The recorder and file fields are
            // cleared before any async work, so a new press can start fresh while recognition of
            // this clip is still running.
            val rec = timeRecorder ?: return
            timeRecorder = null
            val file = timeRecFile
            timeRecFile = null
            val elapsed = System.currentTimeMillis() - timeRecStartMs
            val ok = runCatching { rec.stop() }.isSuccess
            runCatching { rec.reset() }
            runCatching { rec.release() }
            btnSetTime.text = "按住语音说时间（如：明天下午3点半）"
            btnSetTime.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            btnSetTime.setTextColor(accentColor)

            // A press shorter than 350 ms, a failed stop, a missing file or a cancel all drop the
            // clip. Only non-cancelled drops show the amber retry hint.
            if (cancelled || !ok || file == null || !file.exists() || elapsed < 350L) {
                // 过短或已取消：丢弃并清理
                runCatching { file?.delete() }
                if (!cancelled) {
                    tvVoiceTimeResult.visibility = View.VISIBLE
                    tvVoiceTimeResult.setTextColor(
                        ContextCompat.getColor(activity, R.color.accent_amber)
                    )
                    tvVoiceTimeResult.text = "按住时间太短，请按住清晰说出时间（如：明天下午三点半）"
                }
                return
            }

            tvVoiceTimeResult.visibility = View.VISIBLE
            tvVoiceTimeResult.setTextColor(ContextCompat.getColor(activity, R.color.accent_cyan))
            tvVoiceTimeResult.text = "正在识别您说的时间…"

            // The clip is sent for server-side recognition together with the device's current UTC
            // offset and clock. The server can then resolve relative phrases such as "tomorrow
            // afternoon" into an absolute sendAtMs.
            activity.lifecycleScope.launch {
                try {
                    // getOffset includes daylight saving at the current instant. A zone at UTC+8
                    // gives 28 800 000 ms / 60 000 = 480 minutes.
                    val tzOffsetMinutes = TimeZone.getDefault()
                        .getOffset(System.currentTimeMillis()) / 60_000
                    val resp = app.api.parseTimeFromVoice(
                        audioFile = file,
                        tzOffsetMin = tzOffsetMinutes,
                        clientNowMs = System.currentTimeMillis()
                    )
                    val sendAt = resp.sendAtMs
                    // The send time is only replaced when the response is ok and carries a value.
                    // The pulse animation runs only if a reminder clip already exists, to draw
                    // attention to the now-ready submit button.
                    if (resp.ok && sendAt != null) {
                        selectedSendAtMs = sendAt
                        app.tonePlayer.playSendConfirm()
                        tvVoiceTimeResult.setTextColor(
                            ContextCompat.getColor(activity, R.color.accent_green)
                        )
                        tvVoiceTimeResult.text = "✓ 已识别「${resp.transcript}」→ ${resp.formatted}"
                        updateSendTimeText(animate = recordedFile != null)
                    } else {
                        app.tonePlayer.playError()
                        tvVoiceTimeResult.setTextColor(
                            ContextCompat.getColor(activity, R.color.accent_amber)
                        )
                        // Falls back to a generic retry message when the server gives no error
                        // text.
                        tvVoiceTimeResult.text = resp.error ?: "未能识别时间，请再说一次"
                    }
                } catch (e: Exception) {
                    app.tonePlayer.playError()
                    tvVoiceTimeResult.setTextColor(
                        ContextCompat.getColor(activity, R.color.accent_red)
                    )
                    tvVoiceTimeResult.text = "识别失败：${e.message ?: "网络异常"}"
                } finally {
                    // The temporary time clip is always deleted once recognition finishes, whether
                    // it succeeded, failed or threw.
                    runCatching { file.delete() }
                }
            }
        }

        // If a step-1 recording is in progress, it is finished as a normal stop first, so only one
        // recorder holds the microphone at a time.
        fun startVoiceTimeRecording() {
            if (recorder != null) {
                stopRecording(cancelled = false)
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(activity, "请先授予麦克风录音权限", Toast.LENGTH_SHORT).show()
                return
            }
            stopPreview()
            app.playbackQueue.stopCurrent()
            val dir = File(activity.cacheDir, "sched_recordings").also { it.mkdirs() }
            // A different name prefix and shorter random part keep time clips distinct from
            // reminder clips in the shared cache folder.
            val file = File(dir, "time_${UUID.randomUUID().toString().take(8)}.m4a")
            val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(activity)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            try {
                rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                rec.setAudioSamplingRate(16000)
                rec.setAudioEncodingBitRate(32000)
                rec.setAudioChannels(1)
                // 仅 15 秒上限，防超长录音
                rec.setMaxDuration(15_000)
                rec.setOutputFile(file.absolutePath)
                rec.prepare()
                rec.start()
            } catch (e: Exception) {
                runCatching { rec.release() }
                runCatching { file.delete() }
                Toast.makeText(
                    activity,
                    "语音设时间启动失败：${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Published only after a successful start, mirroring startRecording. A failed start
            // leaves timeRecorder null, so the release event does nothing.
            timeRecorder = rec
            timeRecFile = file
            timeRecStartMs = System.currentTimeMillis()
            // Only a short vibration marks the start here, unlike step 1, which plays a start
            // tone.
            app.tonePlayer.vibrateShort(25L)
            btnSetTime.text = "正在听您说时间… 松开识别"
            btnSetTime.setBackgroundColor(accentColor)
            btnSetTime.setTextColor(android.graphics.Color.WHITE)
        }

        // ── 加载待发列表 ──
        fun loadPendingList() {
            // Fetches the group's pending items and rebuilds the rows from scratch on the
            // main-thread lifecycle scope. Any failure is swallowed and leaves the previous rows
            // and title untouched.
            activity.lifecycleScope.launch {
                try {
                    val list = app.api.listScheduledVoices(groupId)
                    // Old rows are removed before the empty check, so an empty result also clears
                    // stale entries.
                    pendingContainer.removeAllViews()
                    if (list.isEmpty()) {
                        tvPendingTitle.text = "本群暂无待发送的定时提醒"
                        return@launch
                    }
                    tvPendingTitle.text = "本群待发送的定时提醒 (${list.size})"
                    val myId = app.prefs.userId
                    for (item in list) {
                        val row = LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setBackgroundResource(R.drawable.bg_card_dark)
                            // Padding and margins are given in dp and converted with the screen
                            // density. For example, 12 dp at density 3.0 gives 36 px.
                            setPadding(
                                (12 * resources.displayMetrics.density).toInt(),
                                (10 * resources.displayMetrics.density).toInt(),
                                (12 * resources.displayMetrics.density).toInt(),
                                (10 * resources.displayMetrics.density).toInt()
                            )
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                bottomMargin = (8 * resources.displayMetrics.density).toInt()
                            }
                        }
                        val infoCol = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            // Zero width with weight 1 lets the text column take all space left
                            // over after the optional cancel button.
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        }
                        val tvTime = TextView(activity).apply {
                            // Shows whole seconds with a minimum of 1, the same rounding as the
                            // recording status label.
                            val dur = (item.durationMs / 1000).coerceAtLeast(1)
                            val timeStr = timeFmt.format(Date(item.sendAt))
                            text = "⏰ $timeStr · ${item.senderNickname} (${dur}秒)"
                            setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
                            textSize = 13f
                            setTypeface(null, android.graphics.Typeface.BOLD)
                        }
                        val tvHint = TextView(activity).apply {
                            // Priority: a non-blank transcript is shown as is; otherwise a status
                            // of "pending" shows a "still transcribing" note; any other status
                            // shows the ready message.
                            text = if (item.transcript.isNotBlank()) {
                                item.transcript
                            } else if (item.transcriptStatus == "pending") {
                                "语音已上传服务器，正在转写文字…"
                            } else {
                                "语音已就绪，到点将播报给全群成员"
                            }
                            setTextColor(ContextCompat.getColor(activity, R.color.text_secondary))
                            textSize = 12f
                            setPadding(0, (3 * resources.displayMetrics.density).toInt(), 0, 0)
                        }
                        infoCol.addView(tvTime)
                        infoCol.addView(tvHint)
                        row.addView(infoCol)
                        // Only the item's sender or the group owner gets a cancel control.
                        val canCancel = item.senderId == myId || groupOwnerId == myId
                        if (canCancel) {
                            val btnCancel = TextView(activity).apply {
                                text = "取消"
                                setTextColor(ContextCompat.getColor(activity, R.color.accent_red))
                                textSize = 13f
                                setPadding(
                                    (12 * resources.displayMetrics.density).toInt(),
                                    (8 * resources.displayMetrics.density).toInt(),
                                    (4 * resources.displayMetrics.density).toInt(),
                                    (8 * resources.displayMetrics.density).toInt()
                                )
                                setOnClickListener {
                                    activity.lifecycleScope.launch {
                                        // A done cancel is confirmed and the list reloaded; a
                                        // failed one shows why and leaves the rows as they are.
                                        cancelScheduledVoiceAndReload(
                                            app, groupId, item, activity, pendingContainer, tvPendingTitle,
                                            groupOwnerId, resources.displayMetrics.density, timeFmt,
                                        ) { _, _, _, _, _, _, _, _ -> loadPendingList() }
                                    }
                                }
                            }
                            row.addView(btnCancel)
                        }
                        pendingContainer.addView(row)
                    }
                } catch (_: Throwable) {
                    // 列表加载失败不影响主流程
                }
            }
        }

        // ── 提交定时语音 ──
        fun performSubmit(closeAfterSuccess: Boolean = false) {
            // Tapping submit mid-recording first finishes the take. If that take turns out too
            // short, stopRecording clears it and the check below rejects the submit.
            if (recorder != null) {
                stopRecording(cancelled = false)
            }
            val file = recordedFile
            if (file == null || !file.exists() || recordedDurationMs <= 0) {
                Toast.makeText(activity, "请先完成第 1 步录制提醒语音", Toast.LENGTH_SHORT).show()
                return
            }
            // The send time must be more than 10 s in the future. The default of now + 10 min was
            // fixed when the sheet opened, so it can go stale if the sheet stays open long enough.
            if (selectedSendAtMs <= System.currentTimeMillis() + 10_000L) {
                Toast.makeText(activity, "定时时间必须晚于当前时间至少 10 秒", Toast.LENGTH_SHORT).show()
                return
            }
            // The flag is set and rendered before the upload starts, so the disabled button blocks
            // a second tap during the request.
            isSubmitting = true
            updateSubmitButton()

            activity.lifecycleScope.launch {
                try {
                    app.api.uploadScheduledVoice(
                        groupId = groupId,
                        audioFile = file,
                        durationMs = recordedDurationMs,
                        sendAtMs = selectedSendAtMs
                    )
                    // After a successful upload, the local clip is deleted and every ready-state
                    // field cleared. This also makes the dismiss listener see nothing unfinished.
                    runCatching { file.delete() }
                    recordedFile = null
                    recordedDurationMs = 0
                    isSubmitting = false
                    btnPreview.visibility = View.GONE
                    btnRecord.text = "按住录制提醒语音"
                    tvRecStatus.text = "✓ 已提交！按住按钮可继续预约下一条"
                    updateSubmitButton()
                    app.tonePlayer.playSendConfirm()
                    Toast.makeText(
                        activity,
                        "已设定将于 ${timeFmt.format(Date(selectedSendAtMs))} 向全群（含自己）发送提醒",
                        Toast.LENGTH_LONG
                    ).show()
                    // The submit button always passes false, so the sheet stays open and the
                    // pending list is refreshed to show the new item.
                    if (closeAfterSuccess) {
                        dialog.dismiss()
                    } else {
                        loadPendingList()
                    }
                } catch (e: Throwable) {
                    // On failure, the recording is kept so the user can retry, and the button
                    // returns to its ready state.
                    isSubmitting = false
                    updateSubmitButton()
                    Toast.makeText(activity, "提交失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Sets the initial send-time label and submit button state from the default of now + 10
        // min.
        updateSendTimeText(animate = false)

        // ── 步骤 2：按住说时间（识别后直接填入发送时间）──
        btnSetTime.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops the scroll view and bottom sheet from intercepting the drag, which
                    // would otherwise cancel the press with ACTION_CANCEL mid-recording. Returning
                    // true on DOWN keeps the UP and CANCEL events coming to this listener.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    startVoiceTimeRecording()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    finishVoiceTimeRecording(cancelled = false)
                    true
                }
                // A gesture taken over by the system counts as a cancel, so the clip is discarded
                // without recognition.
                MotionEvent.ACTION_CANCEL -> {
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    finishVoiceTimeRecording(cancelled = true)
                    true
                }
                else -> false
            }
        }

        // ── 步骤 1：按住录音，上滑取消 ──
        val slideUpPx = 72f * activity.resources.displayMetrics.density
        // touchDownY and cancelZone persist across events of one gesture and are reset on every
        // DOWN, UP and CANCEL.
        var touchDownY = 0f
        var cancelZone = false
        btnRecord.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    // The Y position at press time is the reference for the slide-up distance
                    // measured during MOVE.
                    touchDownY = event.y
                    cancelZone = false
                    startRecording()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Slide detection is only active while a recording exists. When the upward
                    // distance exceeds 72 dp (about 198 px at density 2.75), the label switches to
                    // "release to cancel". Label and vibration fire only when the zone is crossed,
                    // not on every MOVE.
                    if (recorder != null) {
                        val lifted = touchDownY - event.y
                        val nowCancel = lifted > slideUpPx
                        if (nowCancel != cancelZone) {
                            cancelZone = nowCancel
                            btnRecord.text = if (cancelZone) "松手取消本次录音" else "松开完成录制 · 上滑取消"
                            if (cancelZone) app.tonePlayer.vibrateShort(20L)
                        }
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    // Release inside the cancel zone discards the take. Otherwise the take is
                    // validated and kept.
                    stopRecording(cancelled = cancelZone)
                    cancelZone = false
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    stopRecording(cancelled = true)
                    cancelZone = false
                    true
                }
                else -> false
            }
        }

        // ── 试听 ──
        btnPreview.setOnClickListener {
            // The preview button toggles: a tap while playing stops playback instead of starting
            // it again.
            if (previewPlayer != null) {
                stopPreview()
                return@setOnClickListener
            }
            val file = recordedFile ?: return@setOnClickListener
            if (!file.exists()) return@setOnClickListener
            try {
                // Playback is prepared synchronously from the local file. Any failure is
                // swallowed, leaving previewPlayer null and the label unchanged.
                val player = MediaPlayer()
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                player.setDataSource(file.absolutePath)
                // Resets the player and the button label once playback reaches the end.
                player.setOnCompletionListener { stopPreview() }
                player.prepare()
                player.start()
                previewPlayer = player
                btnPreview.text = "停止"
            } catch (_: Throwable) {
                // 试听失败不阻断主流程
            }
        }

        // Adds one calendar day, then fixes the clock to hour:00:00.000 local time. Called at
        // 23:50, tomorrowAt(7) gives 07:00 of the next day, about 7 hours later. Calendar carries
        // over month and year ends.
        fun tomorrowAt(hour: Int): Long {
            val cal = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            return cal.timeInMillis
        }

        // ── 快捷时间预设 ──
        btnPresetTomorrowMorning.setOnClickListener {
            // Sets the send time to 07:00 tomorrow. Each preset hides the old recognition result,
            // since the spoken time no longer applies.
            selectedSendAtMs = tomorrowAt(7)
            tvVoiceTimeResult.visibility = View.GONE
            updateSendTimeText(animate = recordedFile != null)
        }
        btnPresetTomorrowEvening.setOnClickListener {
            // Sets the send time to 19:00 tomorrow.
            selectedSendAtMs = tomorrowAt(19)
            tvVoiceTimeResult.visibility = View.GONE
            updateSendTimeText(animate = recordedFile != null)
        }
        btnPreset3h.setOnClickListener {
            // Sets the send time to now plus 3 × 60 × 60 × 1000 = 10 800 000 ms, that is 3 hours
            // from the tap.
            selectedSendAtMs = System.currentTimeMillis() + 3 * 60 * 60 * 1000L
            tvVoiceTimeResult.visibility = View.GONE
            updateSendTimeText(animate = recordedFile != null)
        }
        btnPickCustomTime.setOnClickListener {
            // Both pickers open on the currently selected send time. The chosen date is carried
            // into the time picker's callback, and the combined moment is built in the local time
            // zone.
            val cal = Calendar.getInstance().apply { timeInMillis = selectedSendAtMs }
            DatePickerDialog(
                activity,
                { _, year, month, day ->
                    TimePickerDialog(
                        activity,
                        { _, hour, minute ->
                            val picked = Calendar.getInstance().apply {
                                set(Calendar.YEAR, year)
                                set(Calendar.MONTH, month)
                                set(Calendar.DAY_OF_MONTH, day)
                                set(Calendar.HOUR_OF_DAY, hour)
                                set(Calendar.MINUTE, minute)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                            }
                            // A 15 s margin, stricter than the 10 s submit check, rejects picks of
                            // the current minute or earlier. The previous selection stays in
                            // place.
                            if (picked.timeInMillis <= System.currentTimeMillis() + 15_000L) {
                                Toast.makeText(activity, "请选择晚于当前时间的时刻", Toast.LENGTH_SHORT).show()
                                return@TimePickerDialog
                            }
                            selectedSendAtMs = picked.timeInMillis
                            tvVoiceTimeResult.visibility = View.GONE
                            updateSendTimeText(animate = recordedFile != null)
                        },
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        true
                    ).show()
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // minDate is set one second in the past so today stays selectable while earlier
                // days are greyed out.
                datePicker.minDate = System.currentTimeMillis() - 1000L
            }.show()
        }

        // ── 大绿色提交按钮 ──
        btnSubmit.setOnClickListener { performSubmit(false) }

        // ── 关闭时若录音尚未提交，强提醒（典型：录了语音又忘了点提交）──
        dialog.setOnDismissListener {
            // Dismissing ends any active step-1 take as a normal stop, so a held recording is
            // kept. Any active time recording is abandoned, and preview playback stops.
            stopRecording(cancelled = false)
            finishVoiceTimeRecording(cancelled = true)
            stopPreview()
            // A clip counts as unfinished only if its file exists and it has a measured duration.
            // It is captured in a local so the prompt's buttons act on that exact file.
            val unfinished = recordedFile?.takeIf { it.exists() && recordedDurationMs > 0 }
            // The prompt is shown on the activity after the sheet is gone and cannot be cancelled,
            // so the user must choose submit or discard. While an upload is running, no prompt is
            // shown.
            if (unfinished != null && !isSubmitting) {
                val secs = (recordedDurationMs / 1000).coerceAtLeast(1)
                val timeStr = timeFmt.format(Date(selectedSendAtMs))
                AlertDialog.Builder(activity)
                    .setTitle("提醒语音尚未提交发送")
                    .setMessage(
                        "您已录好 ${secs} 秒提醒语音，设定发送时间为：\n" +
                            "$timeStr\n\n是否立即提交定时发送？"
                    )
                    .setPositiveButton("立即提交发送") { _, _ ->
                        activity.lifecycleScope.launch {
                            // Uploads with the duration and send time current at the moment of the
                            // tap; the file is deleted once uploaded, and a failure shows a toast.
                            sendScheduledVoice(
                                app, groupId, unfinished, recordedDurationMs, selectedSendAtMs, activity, timeStr,
                            )
                        }
                    }
                    .setNegativeButton("放弃录音") { _, _ ->
                        runCatching { unfinished.delete() }
                    }
                    .setCancelable(false)
                    .show()
            } else {
                // With nothing unfinished, any leftover recording file is removed from the cache.
                runCatching { recordedFile?.delete() }
            }
        }

        // ── 初始化加载待发列表 ──
        loadPendingList()

        // The sheet is shown last, after all listeners are attached and the initial list request
        // has been launched.
        dialog.show()
    }
}
