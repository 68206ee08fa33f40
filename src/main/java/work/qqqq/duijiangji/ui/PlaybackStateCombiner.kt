package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.PlayingState

/** Combines active group, playback state, and per-group live speaker. */
internal fun combinePlayback(
    groupId: String?,
    playing: PlayingState,
    liveSpeakers: Map<String, String>
) = Triple(groupId, playing, liveSpeakers)
