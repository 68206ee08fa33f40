package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

/** A member of a group. */
data class GroupMember(
    val id: String,
    @SerializedName("short_id") val shortId: String,
    val nickname: String,
    @SerializedName("avatar_color") val avatarColor: String,
    val role: String,
    val online: Boolean = false,
    @SerializedName("joined_at") val joinedAt: Long = 0L,
)
