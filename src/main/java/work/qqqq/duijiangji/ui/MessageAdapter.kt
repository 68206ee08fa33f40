/*
 * Renders a chat list of voice messages and system notices in a RecyclerView, choosing a system,
 * own or other-sender layout for each item. The caller replaces the whole list and the
 * playing-message id through submitList, or changes only the playing id through updatePlayingId;
 * both trigger a full rebind. During binding, VoiceVH shows the time, the duration, a play button
 * whose color and icon depend on playback state, the waveform and the transcript status. Taps on
 * the voice bar are passed back through onPlayClick, and long-pressing the transcript copies it to
 * the clipboard.
 */
package work.qqqq.duijiangji.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.data.VoiceMessage

class MessageAdapter(
    private val myUserIdProvider: () -> String,
    private val onPlayClick: (VoiceMessage) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_SYSTEM = 0
        private const val TYPE_OTHER  = 1
        private const val TYPE_SELF   = 2
    }

    /**
     * The list is replaced wholesale and never diffed, so every update redraws all visible rows.
     */
    private var items: List<VoiceMessage> = emptyList()
    // 当前正在播放的 voiceMsg id（外部驱动）
    private var playingMsgId: Long? = null

    fun submitList(messages: List<VoiceMessage>, playingId: Long?) {
        items = messages
        playingMsgId = playingId
        notifyDataSetChanged()
    }

    fun updatePlayingId(playingId: Long?) {
        // Returning early when the id is unchanged, for example null followed by null, skips a
        // needless full rebind.
        if (this.playingMsgId == playingId) return
        this.playingMsgId = playingId
        notifyDataSetChanged()
    }

    // ── RecyclerView.Adapter ──────────────────────────────────────────

    override fun getItemViewType(position: Int): Int {
        val m = items[position]
        return when {
            m.msgType == "system" -> TYPE_SYSTEM
            // The null check keeps a message without a sender out of the self layout. The provider
            // is called once per item, so a changed user id shows up on the next refresh.
            m.senderId != null && m.senderId == myUserIdProvider() -> TYPE_SELF
            else -> TYPE_OTHER
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_SYSTEM -> {
                val v = inflater.inflate(R.layout.item_message_system, parent, false)
                SystemVH(v)
            }
            TYPE_SELF -> {
                val v = inflater.inflate(R.layout.item_message_self, parent, false)
                VoiceVH(v, isSelf = true)
            }
            else -> {
                val v = inflater.inflate(R.layout.item_message_other, parent, false)
                VoiceVH(v, isSelf = false)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = items[position]
        // Holder classes line up with view types through onCreateViewHolder, so a system item
        // always reaches SystemVH and voice items always reach VoiceVH.
        when (holder) {
            is SystemVH -> holder.bind(msg)
            is VoiceVH  -> holder.bind(msg, isPlaying = playingMsgId == msg.id)
        }
    }

    // ── ViewHolder: 系统消息 ──────────────────────────────────────────

    inner class SystemVH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvText: TextView = view.findViewById(R.id.tvSystemMsg)
        fun bind(msg: VoiceMessage) {
            tvText.text = msg.transcript
        }
    }

    // ── ViewHolder: 语音消息（自己 / 他人） ───────────────────────────

    inner class VoiceVH(view: View, private val isSelf: Boolean) : RecyclerView.ViewHolder(view) {

        /**
         * These two are nullable, so a layout without these ids still binds. They are touched only
         * when isSelf is false.
         */
        private val tvAvatar:       TextView? = view.findViewById(R.id.tvAvatar)
        private val tvSender:       TextView? = view.findViewById(R.id.tvSenderName)
        private val tvTime:         TextView  = view.findViewById(R.id.tvTime)
        private val voiceBar:       LinearLayout = view.findViewById(R.id.voiceBar)
        private val btnPlayBg:      View      = view.findViewById(R.id.btnPlayBg)
        private val ivPlayIcon:     ImageView = view.findViewById(R.id.ivPlayIcon)
        private val tvDuration:     TextView  = view.findViewById(R.id.tvDuration)
        private val tvPlayingBadge: TextView  = view.findViewById(R.id.tvPlayingBadge)
        private val tvTranscript:   TextView  = view.findViewById(R.id.tvTranscript)
        private val voiceWave:      VoiceWaveformView = view.findViewById(R.id.voiceWave)

        fun bind(msg: VoiceMessage, isPlaying: Boolean) {
            // 发送者头像 & 昵称（仅他人显示）
            if (!isSelf) {
                tvSender?.text = msg.senderNickname
                tvAvatar?.apply {
                    // An empty nickname gives empty avatar text, because take(1) returns an empty
                    // string.
                    text = msg.senderNickname.take(1).uppercase(Locale.getDefault())
                    val dot = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(
                            runCatching { Color.parseColor(msg.senderColor) }
                                .getOrDefault(Color.parseColor("#38BDF8"))
                        )
                    }
                    background = dot
                }
            }

            // 时间
            tvTime.text = formatTime(msg.createdAt)

            // 时长
            tvDuration.text = formatDuration(msg.durationMs)

            // 播放按钮颜色适配（播放中变绿）
            val playColor = when {
                isPlaying -> Color.parseColor("#10B981")
                isSelf    -> Color.parseColor("#FF6B2B")
                else      -> Color.parseColor("#38BDF8")
            }
            // A new drawable is built on each bind, so recycled holders never share or keep a
            // previous message's background.
            val dot = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(playColor)
            }
            btnPlayBg.background = dot
            ivPlayIcon.setImageResource(if (isPlaying) R.drawable.ic_stop else R.drawable.ic_play)
            tvPlayingBadge.visibility = if (isPlaying) View.VISIBLE else View.GONE
            voiceWave.bind(msg.id, msg.durationMs, playColor, isPlaying)

            // Any status other than the three listed falls through to the else message.
            when (msg.transcriptStatus) {
                "pending" -> {
                    tvTranscript.text = "语音转文字识别中…"
                    tvTranscript.setTextColor(Color.parseColor("#64748B"))
                }

                "done" -> {
                    // A finished transcript that is blank still shows a placeholder rather than an
                    // empty line.
                    tvTranscript.text = msg.transcript.ifBlank { "（无识别文字）" }
                    tvTranscript.setTextColor(Color.parseColor("#E2E8F0"))
                }

                "empty" -> {
                    tvTranscript.text = "（未检测到清晰人声）"
                    tvTranscript.setTextColor(Color.parseColor("#64748B"))
                }

                else -> {
                    tvTranscript.text = "（文字识别暂不可用）"
                    tvTranscript.setTextColor(Color.parseColor("#64748B"))
                }
            }

            // 点击播放
            voiceBar.setOnClickListener { onPlayClick(msg) }
            // The listener is set again on each bind so it captures the message currently bound.
            // When the transcript is blank, the long press is still consumed by returning true,
            // but nothing is copied.
            tvTranscript.setOnLongClickListener {
                if (msg.transcript.isNotBlank()) {
                    val clipboard = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("transcript", msg.transcript))
                    Toast.makeText(it.context, "已复制识别文字", Toast.LENGTH_SHORT).show()
                }
                true
            }
        }
    }

    // ── 工具 ──────────────────────────────────────────────────────────

    private val timeFmt     = SimpleDateFormat("HH:mm",   Locale.getDefault())
    /**
     * Both formatters are shared by every holder in this adapter.
     */
    private val dateTimeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    private fun formatTime(ts: Long): String {
        // A zero or negative timestamp shows no time.
        if (ts <= 0) return ""
        // Days are counted as whole days since the epoch in UTC, so "today" changes at UTC
        // midnight rather than at local midnight. Same-day messages show only HH:mm, and older
        // ones add the month and day.
        val today = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS
        val d     = ts / DateUtils.DAY_IN_MILLIS
        return if (today == d) timeFmt.format(Date(ts))
               else dateTimeFmt.format(Date(ts))
    }

    private fun formatDuration(durationMs: Int): String {
        // Integer division truncates the value, and anything under one second, including negative
        // values, is shown as 1. For example, 65400 ms gives 65 s, shown as "1:05", while 8000 ms
        // gives "8\"".
        val totalSec = (durationMs / 1000).coerceAtLeast(1)
        val min = totalSec / 60
        val sec = totalSec % 60
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return if (min > 0) "%d:%02d".format(Locale.US, min, sec) else "${sec}\""
    }
}
