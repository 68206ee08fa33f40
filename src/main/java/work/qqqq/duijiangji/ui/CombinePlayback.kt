package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.PlayingState

/**
 * talking maps a group id to the name of the remote speaker in that group.
 */
internal fun combinePlayback(
    activeGroupId: String?,
    playingState: PlayingState,
    talking: Map<String, String>
) = Triple(activeGroupId, playingState, talking)
