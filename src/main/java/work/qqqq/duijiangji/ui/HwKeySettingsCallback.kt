/*
 * Builds a per-activity no-argument callback that refreshes the hardware status chip first, then
 * the speaker icon.
 */
package work.qqqq.duijiangji.ui

private class HwKeySettingsCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshHardwareStatusChip(); activity.updateSpeakerIcon()
    }
}

internal fun hwKeySettingsCallback(activity: MainActivity): () -> Unit = HwKeySettingsCallback(activity)
