/*
 * Holds a group's call status as Gson maps it from snake_case JSON keys, with defaults for absent
 * fields.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

data class GroupCallState(
    @SerializedName("group_id")
    val groupId: String = "",
    val active: Boolean = false,
    @SerializedName("started_at")
    val startedAt: Long = 0,
    @SerializedName("participant_count")
    val participantCount: Int = 0,
    val participants: List<CallParticipant>? = emptyList()
) {
    /**
     * Returns an empty list when participants is null, so callers need no null check.
     */
    val safeParticipants: List<CallParticipant>
        get() = participants ?: emptyList()
}
