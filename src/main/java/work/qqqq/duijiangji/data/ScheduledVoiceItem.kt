/*
 * Gson model of a scheduled voice message, mapping snake_case JSON keys onto camelCase Kotlin
 * fields.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

/**
 * Only id, groupId, senderId and senderNickname lack defaults, so Kotlin callers must always pass
 * them; status and transcriptStatus both start as pending.
 */
data class ScheduledVoiceItem(
    val id: Long,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("sender_id") val senderId: String,
    @SerializedName("sender_nickname") val senderNickname: String,
    @SerializedName("sender_color") val senderColor: String = "#38BDF8",
    @SerializedName("audio_url") val audioUrl: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    val transcript: String = "",
    @SerializedName("transcript_status") val transcriptStatus: String = "pending",
    @SerializedName("send_at") val sendAt: Long = 0L,
    val status: String = "pending",
    @SerializedName("created_at") val createdAt: Long = 0L
)
