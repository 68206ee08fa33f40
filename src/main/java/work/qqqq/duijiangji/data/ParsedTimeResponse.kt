/*
 * Gson-mapped reply carrying a transcript, optional send time in milliseconds, display text and
 * error message.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

data class ParsedTimeResponse(
    val ok: Boolean = false,
    val transcript: String = "",
    @SerializedName("send_at_ms") val sendAtMs: Long? = null,
    val formatted: String = "",
    val error: String? = null
)
