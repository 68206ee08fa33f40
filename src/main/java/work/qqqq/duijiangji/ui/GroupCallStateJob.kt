/*
 * Each emission of this group's call entry or of the user's own call state triggers a full
 * re-render of the group call sheet through Dialogs.renderSheet. The two repository flows are
 * merged into one stream, and every new value redraws every widget passed in, from the status text
 * and the control rows to the volume card, the mute and speaker buttons and the participant list.
 * This function suspends until its coroutine is cancelled or both flows complete.
 */
package work.qqqq.duijiangji.ui

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import work.qqqq.duijiangji.WavePttApp

/**
 * 订阅群通话状态与用户通话状态 → 驱动 UI
 */
suspend fun groupCallStateJob(
    app: WavePttApp,
    groupId: String,
    tvSub: TextView,
    btnMinimize: TextView,
    tvPrivacyHint: TextView,
    preJoinControls: LinearLayout,
    activeControls: LinearLayout,
    callVolumeCard: LinearLayout,
    tvMuteMemberHint: TextView,
    sliderCallVolume: Slider,
    tvCallVolumeValue: TextView,
    btnCallVolumeReset: TextView,
    ivMute: ImageView,
    tvMuteLabel: TextView,
    activity: AppCompatActivity,
    btnMuteBg: FrameLayout,
    ivSpeaker: ImageView,
    tvSpeakerLabel: TextView,
    btnSpeakerBg: FrameLayout,
    btnJoinOrStart: MaterialButton,
    participantsContainer: LinearLayout,
    dp: Float,
) {
    // combine emits nothing until both flows have produced a value. After that, a change in either
    // flow emits a fresh pair of this group's call (null when the map has no groupId key) and
    // myState.
    kotlinx.coroutines.flow.combine(
        app.repo.groupCallsByGroup,
        app.repo.myCallState,
    ) { callsByGroup, myState -> callsByGroup[groupId] to myState }.collect {
        // The collected pair is not passed on, so each emission only decides when renderSheet
        // runs. This call uses the same argument list as the one-second tick job.
        Dialogs.renderSheet(app, groupId, tvSub, btnMinimize, tvPrivacyHint, preJoinControls, activeControls, callVolumeCard, tvMuteMemberHint, sliderCallVolume, tvCallVolumeValue, btnCallVolumeReset, ivMute, tvMuteLabel, activity, btnMuteBg, ivSpeaker, tvSpeakerLabel, btnSpeakerBg, btnJoinOrStart, participantsContainer, dp)
    }
}
