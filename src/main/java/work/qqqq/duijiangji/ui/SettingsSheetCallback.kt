package work.qqqq.duijiangji.ui

/**
 * Refreshes the hardware status chip first, then the speaker icon.
 */
private class SettingsSheetCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshHardwareStatusChip(); activity.updateSpeakerIcon()
    }
}

internal fun settingsSheetCallback(activity: MainActivity): () -> Unit = SettingsSheetCallback(activity)
