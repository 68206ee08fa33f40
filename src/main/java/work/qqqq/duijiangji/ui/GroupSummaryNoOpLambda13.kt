/*
 * Shared do-nothing callback for group summaries; the argument is ignored.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupSummary

internal object GroupSummaryNoOpLambda13 : (GroupSummary) -> Unit {
    override fun invoke(group: GroupSummary) {}
}
