/*
 * Hands a started talk's recorded audio and group id straight to finishAndUpload, adding no logic
 * of its own.
 */
package work.qqqq.duijiangji.service

import work.qqqq.duijiangji.audio.RecordedAudio

internal suspend fun PttForegroundService.uploadStartedTalk(audio: RecordedAudio, gid: String) {
    finishAndUpload(audio, gid)
}
