/*
 * Redraws the group call sheet once a second through Dialogs.renderSheet, with the same widget
 * arguments as the state-driven job. It runs whether or not any call state has changed. Cancelling
 * the receiving scope's coroutine stops the loop.
 */
package work.qqqq.duijiangji.ui

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import work.qqqq.duijiangji.WavePttApp

/**
 * 每秒重新渲染一次通话面板
 */
suspend fun kotlinx.coroutines.CoroutineScope.groupCallTickJob(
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
    // isActive belongs to the receiving CoroutineScope, which is why the function is an extension
    // on it. The loop checks it once per pass, before each wait.
    while (isActive) {
        // The wait comes before the render, so the first redraw happens one second after start.
        // Cancellation during the delay throws CancellationException, which ends the loop at once
        // without one last render.
        delay(1_000)
        Dialogs.renderSheet(app, groupId, tvSub, btnMinimize, tvPrivacyHint, preJoinControls, activeControls, callVolumeCard, tvMuteMemberHint, sliderCallVolume, tvCallVolumeValue, btnCallVolumeReset, ivMute, tvMuteLabel, activity, btnMuteBg, ivSpeaker, tvSpeakerLabel, btnSpeakerBg, btnJoinOrStart, participantsContainer, dp)
    }
}
