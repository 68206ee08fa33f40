/*
 * A Gson-mapped voice message record whose snake_case JSON keys are bound to camelCase properties
 * through @SerializedName. Most fields have defaults for omitted values. The heard and read lists
 * are nullable so that a JSON null can be held. Callers then read them through the safe getters.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

data class VoiceMessage(
    val id: Long,
    @SerializedName("group_id")        val groupId: String,
    @SerializedName("sender_id")       val senderId: String?,
    @SerializedName("sender_nickname") val senderNickname: String,
    @SerializedName("sender_color")    val senderColor: String = "#38BDF8",
    @SerializedName("msg_type")        val msgType: String = "voice",
    @SerializedName("audio_url")       val audioUrl: String? = null,
    @SerializedName("duration_ms")     val durationMs: Int = 0,
    val transcript: String = "",
    @SerializedName("transcript_status") val transcriptStatus: String = "pending",
    @SerializedName("is_scheduled")    val isScheduled: Boolean = false,
    @SerializedName("heard_count")     val heardCount: Int = 0,
    @SerializedName("heard_by")        val heardBy: List<String>? = emptyList(),
    @SerializedName("read_count")      val readCount: Int = 0,
    @SerializedName("read_by")         val readBy: List<String>? = emptyList(),
    @SerializedName("created_at")      val createdAt: Long = 0L
) {
    /**
     * Converts a null list into an empty one so callers can count or search it directly. For
     * example, "heard_by": null gives an empty list of size 0.
     */
    val safeHeardBy: List<String> get() = heardBy ?: emptyList()
    val safeReadBy: List<String> get() = readBy ?: emptyList()
}
