/*
 * Holds one request to join, as read from JSON, with snake_case keys mapped to Kotlin property
 * names through Gson's SerializedName annotations.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

data class JoinRequestItem(
    val id: Long,
    @SerializedName("user_id") val userId: String,
    @SerializedName("short_id") val shortId: String = "",
    val nickname: String,
    @SerializedName("avatar_color") val avatarColor: String = "#38BDF8",
    val note: String = "",
    val status: String = "pending",
    @SerializedName("created_at") val createdAt: Long = 0,
)
