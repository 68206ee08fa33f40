/*
 * Mutes or unmutes a group on the server, then reloads the group list.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.WavePttApp

/** 设置群组静音并刷新分组，失败时静默忽略。 */
internal suspend fun setGroupMutedAndRefresh(app: WavePttApp, groupId: String, checked: Boolean) {
    // runCatching discards any failure; a failed mute call also skips the refresh.
    runCatching { app.api.setGroupMuted(groupId, checked); app.repo.refreshGroups() }
}
