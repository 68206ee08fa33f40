/*
 * Stateless function object that takes a group summary and does nothing.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupSummary

internal object GroupSummaryNoOpLambda10 : (GroupSummary) -> Unit {
    override fun invoke(group: GroupSummary) {}
}
