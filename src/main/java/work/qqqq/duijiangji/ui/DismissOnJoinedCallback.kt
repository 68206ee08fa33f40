/*
 * Closes the bottom sheet and reports the group's id to onJoined, but only when the join result is
 * true.
 */
package work.qqqq.duijiangji.ui

import com.google.android.material.bottomsheet.BottomSheetDialog

import work.qqqq.duijiangji.data.GroupSearchResult

// 已加入后关弹窗并回调
internal class DismissOnJoinedCallback(
    private val dialog: BottomSheetDialog,
    private val onJoined: (String) -> Unit,
    private val item: GroupSearchResult,
) : (Boolean) -> Unit {
    override fun invoke(joined: Boolean) {
        if (joined) {
            // Dismissal happens before onJoined runs.
            dialog.dismiss()
            onJoined(item.id)
        }
    }
}
