package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.PlayingState

/** Combines active group, playback state, and per-group speaker mode. */
internal fun combinePlayback(
    groupId: String?,
    playing: PlayingState,
    speakerMode: Map<String, String>
) = Triple(groupId, playing, speakerMode)
