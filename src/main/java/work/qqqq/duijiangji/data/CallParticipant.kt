/*
 * Holds one call member read by Gson. Every parameter has a default, so fields missing from the
 * JSON keep these values.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

data class CallParticipant(
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("slot_id") val slotId: Int = 0,
    val nickname: String = "",
    @SerializedName("avatar_color") val avatarColor: String = "#38BDF8",
    val muted: Boolean = false,
    val speaking: Boolean = false,
    @SerializedName("joined_at") val joinedAt: Long = 0,
)
