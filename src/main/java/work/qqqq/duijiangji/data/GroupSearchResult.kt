package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

/** Result from searching for a group. */
data class GroupSearchResult(
    val id: String,
    @SerializedName("group_code") val groupCode: String,
    val name: String,
    val description: String = "",
    @SerializedName("owner_id") val ownerId: String = "",
    @SerializedName("owner_nickname") val ownerNickname: String = "",
    @SerializedName("require_approval") val requireApproval: Boolean = true,
    @SerializedName("member_count") val memberCount: Int = 1,
    @SerializedName("membership_status") val membershipStatus: String = "none",
)
