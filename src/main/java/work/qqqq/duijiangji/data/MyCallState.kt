/*
 * Holds the current user's call state: target group, connection, audio settings and join time.
 */
package work.qqqq.duijiangji.data

data class MyCallState(
    val groupId: String? = null,
    val groupName: String = "",
    val connected: Boolean = false,
    val muted: Boolean = false,
    val speakerOn: Boolean = true,
    val volumeDb: Int = 0,
    val locallyMutedUserIds: Set<String> = emptySet(),
    val joinedAtMs: Long = 0L
) {
    /**
     * True once groupId is set, even while connected is still false.
     */
    val isInCall: Boolean
        get() = groupId != null
}
