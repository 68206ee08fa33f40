/*
 * Pairs the user's profile with a count of pending approvals, read from JSON.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

data class MeResponse(
    val user: UserProfile,
    @SerializedName("pending_approval_count") val pendingApprovalCount: Int = 0,
)
