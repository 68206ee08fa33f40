/*
 * Each invocation reruns the activity's idle-hint update, then its speaker-icon update.
 */
package work.qqqq.duijiangji.ui

/** Refreshes idle PTT hints + speaker icon. */
internal class RefreshHintsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.updateIdleHintLine()
        activity.updateSpeakerIcon()
    }
}
