/*
 * Feeds a RecyclerView drawer that lists groups. Callers push the whole list through submit, which
 * replaces the state and redraws every row. Each row shows a name, a code, a last-message preview,
 * a badge and a highlighted or plain frame. The four-argument submit stores the star and unread
 * data and then hands off to the two-argument one, so a later two-argument call keeps the earlier
 * star and unread map. Tapping a row passes its GroupSummary to the selection callback.
 */
package work.qqqq.duijiangji.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.data.GroupSummary

class DrawerGroupAdapter(
    private val onGroupSelected: (GroupSummary) -> Unit,
) : RecyclerView.Adapter<DrawerGroupAdapter.VH>() {

    private var groups: List<GroupSummary> = emptyList()
    private var activeId: String? = null
    private var primaryId: String? = null
    private var unread: Map<String, Int> = emptyMap()

    fun submit(list: List<GroupSummary>, activeGroupId: String?) {
        groups = list
        activeId = activeGroupId
        // There is no diffing, so every visible row binds again on each submit.
        notifyDataSetChanged()
    }

    /**
     * shownGroupId is the group on screen (highlighted), primaryGroupId gets the star, and
     * unreadByGroup adds each other group's unread messages to its badge.
     */
    fun submit(list: List<GroupSummary>, shownGroupId: String?, primaryGroupId: String?, unreadByGroup: Map<String, Int>) {
        primaryId = primaryGroupId
        unread = unreadByGroup
        submit(list, shownGroupId)
    }

    override fun getItemCount(): Int = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_drawer_group, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val g = groups[position]
        holder.bind(g, isActive = g.id == activeId)
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val root = view.findViewById<View>(R.id.groupRowRoot)
        private val tvName = view.findViewById<TextView>(R.id.tvGroupName)
        private val tvCode = view.findViewById<TextView>(R.id.tvGroupCode)
        private val tvPreview = view.findViewById<TextView>(R.id.tvGroupPreview)
        private val tvPending = view.findViewById<TextView>(R.id.tvPendingBadge)

        fun bind(g: GroupSummary, isActive: Boolean) {
            tvName.text = if (g.id == primaryId) "★ ${g.name}" else g.name
            tvCode.text = "#${g.groupCode}"
            val last = g.lastMessage
            // Voice length is whole seconds rounded down but never below 1: 400 ms shows 1秒 and
            // 2500 ms shows 2秒.
            tvPreview.text = when {
                last == null -> "${g.memberCount}人 · 暂无对讲消息"
                last.msgType == "system" -> last.transcript
                last.transcript.isNotBlank() -> "${last.senderNickname}: ${last.transcript}"
                else -> "${last.senderNickname}: [语音 ${(last.durationMs / 1000).coerceAtLeast(1)}秒]"
            }
            // The else branch takes in the elvis, so unread is added only for rows not on screen,
            // and a missing map entry counts as 0. For example, pending 2 plus unread 5 on an idle
            // row gives 7.
            val badge = g.pendingCount + if (isActive) 0 else unread[g.id] ?: 0
            if (badge > 0) {
                tvPending.visibility = View.VISIBLE
                // The label is capped, so a badge of 12 shows as 9+.
                tvPending.text = if (badge > 9) "9+" else badge.toString()
            } else {
                tvPending.visibility = View.GONE
            }
            val bg = GradientDrawable().apply {
                // Sizes are in dp and are scaled by density: at density 3 the radius is 42 px, and
                // the stroke of 1.2 × 3 = 3.6 is truncated to 3 px.
                cornerRadius = 14f * itemView.resources.displayMetrics.density
                setColor(if (isActive) Color.parseColor("#26201D") else Color.parseColor("#1A2330"))
                setStroke((1.2f * itemView.resources.displayMetrics.density).toInt(),
                    if (isActive) Color.parseColor("#FF6B2B") else Color.parseColor("#273344"))
            }
            root.background = bg
            // The listener captures the group from this bind, so a recycled holder reports the row
            // it now shows.
            root.setOnClickListener { onGroupSelected(g) }
        }
    }
}
