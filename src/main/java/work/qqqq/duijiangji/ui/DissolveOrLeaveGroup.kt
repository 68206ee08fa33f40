/*
 * For the group's owner, dissolves the group on the server; for anyone else, removes the current
 * user from it. Either way the group is then dropped locally and the sheet closed, with a toast on
 * failure.
 */
package work.qqqq.duijiangji.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import work.qqqq.duijiangji.WavePttApp

private suspend fun dissolveOrLeaveGroup(
    isOwner: Boolean,
    app: WavePttApp,
    groupId: String,
    dialog: BottomSheetDialog,
    activity: AppCompatActivity
) {
    runCatching {
        if (isOwner) {
            app.api.dissolveGroup(groupId)
        } else {
            // If userId is null, this throws, and the failure toast appears instead of leaving.
            val myId = app.prefs.userId!!
            app.api.removeOrLeaveMember(groupId, myId)
        }
        app.repo.removeGroupLocally(groupId)
        dialog.dismiss()
    }.onFailure { Toast.makeText(activity, "操作失败：${it.message}", Toast.LENGTH_SHORT).show() }
}

internal suspend fun leaveOrDisbandGroup(
    app: WavePttApp, isOwner: Boolean, groupId: String, dialog: BottomSheetDialog, activity: AppCompatActivity,
) = dissolveOrLeaveGroup(isOwner, app, groupId, dialog, activity)
