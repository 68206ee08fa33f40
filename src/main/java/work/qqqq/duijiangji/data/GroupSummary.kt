/*
 * Describes one group from the current user's side, read from JSON whose snake_case keys the
 * SerializedName annotations map to property names. It nests the latest VoiceMessage and the
 * group's GroupCallState, and both are null when absent.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

/**
 * Only id, groupCode and name have no defaults, so constructing one in Kotlin requires those
 * three.
 */
data class GroupSummary(
    val id: String,
    @SerializedName("group_code")
    val groupCode: String,
    val name: String,
    val description: String = "",
    @SerializedName("owner_id")
    val ownerId: String = "",
    @SerializedName("require_approval")
    val requireApproval: Boolean = true,
    // 当前用户在群内的角色
    val role: String = "member",
    // 当前用户是否禁言发言
    val muted: Boolean = false,
    @SerializedName("my_group_nickname")
    val myGroupNickname: String? = "",
    @SerializedName("member_count")
    val memberCount: Int = 1,
    @SerializedName("online_count")
    val onlineCount: Int = 0,
    @SerializedName("pending_count")
    val pendingCount: Int = 0,
    @SerializedName("last_message")
    val lastMessage: VoiceMessage? = null,
    @SerializedName("active_call")
    val activeCall: GroupCallState? = null,
    @SerializedName("created_at")
    val createdAt: Long = 0
)
