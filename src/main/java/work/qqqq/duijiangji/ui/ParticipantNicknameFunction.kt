/*
 * Function object that maps a call participant to its nickname for display.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.CallParticipant

internal object ParticipantNicknameFunction : (CallParticipant) -> CharSequence {
    override fun invoke(p: CallParticipant): CharSequence = p.nickname
}
