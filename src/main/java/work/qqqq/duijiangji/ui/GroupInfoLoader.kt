/*
 * Renders one group's details into the views of an existing bottom sheet and wires each control to
 * its action. A single load pass fetches the group detail, plus the join-request list when the
 * current user owns the group. It then fills the header, switches, request cards, member rows and
 * the disband/leave button, in that order. Listeners capture the group snapshot and owner flag
 * from the pass that set them. Each user action launches a coroutine on the activity's
 * lifecycleScope and calls a separate helper, handing it the same views, the dp factor and the
 * dialog.
 */
package work.qqqq.duijiangji.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp

/**
 * Holds only references to views the caller created, plus the app and group id, and keeps no
 * mutable state. Calling load again is supported because both dynamic containers are emptied
 * before they are refilled, and each listener is replaced rather than added.
 */
internal class GroupInfoLoader(
    private val app: WavePttApp,
    private val groupId: String,
    // 群信息区域控件（在 load 中更新内容）
    private val tvName: TextView,
    private val tvCode: TextView,
    private val tvDesc: TextView,
    private val btnCopy: MaterialButton,
    private val swMuted: MaterialSwitch,
    private val swRequireApproval: MaterialSwitch,
    private val requestsContainer: LinearLayout,
    private val sectionRequests: LinearLayout,
    private val tvRequestsTitle: TextView,
    private val activity: AppCompatActivity,
    // 成员区域控件
    private val tvMembersTitle: TextView,
    private val membersContainer: LinearLayout,
    private val btnDanger: MaterialButton,
    // 尺寸换算系数与所属对话框
    private val dp: Float,
    private val dialog: BottomSheetDialog
) {
        /**
         * Sets text, visibility and listeners on views directly, so it must resume on the main
         * thread. Any exception ends the whole pass with a toast; a cancellation passes on. Views
         * already updated keep their new state, and later sections keep their old content.
         */
        suspend fun load() {
            try {
                // The first of at most two suspending network calls. Nothing on screen changes
                // until it returns.
                val detail = app.api.getGroupDetail(groupId)
                val g = detail.group
                // Ownership is decided by comparing ids. For example, ownerId "u1" with a stored
                // userId "u1" makes isOwner true, which enables the approval switch, request
                // cards, kick controls and the disband wording.
                val isOwner = g.ownerId == app.prefs.userId

                // 基本信息渲染
                tvName.text = g.name
                tvCode.text = "群组号：${g.groupCode}"
                // isNotBlank treats a description of only spaces as empty, so the view is hidden
                // rather than showing blank text.
                if (g.description.isNotBlank()) {
                    tvDesc.visibility = View.VISIBLE
                    tvDesc.text = g.description
                } else {
                    tvDesc.visibility = View.GONE
                }

                // 复制群号
                btnCopy.setOnClickListener {
                    // The listener captures g from this pass, so it copies the code loaded here
                    // until a later load replaces the listener.
                    val cb = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    cb.setPrimaryClip(android.content.ClipData.newPlainText("group_code", g.groupCode))
                    android.widget.Toast.makeText(activity, "已复制群组号 ${g.groupCode}", android.widget.Toast.LENGTH_SHORT).show()
                }

                // 群消息免打扰（全员可操作）
                swMuted.setOnCheckedChangeListener(null)
                // The listener was detached just above, so setting the checked state from server
                // data does not fire a mute update. Only a real user toggle after the next line
                // reaches the server.
                swMuted.isChecked = g.muted
                // Launched on the activity's scope, not the dialog's. A toggle already sent keeps
                // running if the sheet is dismissed, and stops only when the activity is
                // destroyed.
                swMuted.setOnCheckedChangeListener { _, isChecked ->
                    activity.lifecycleScope.launch { updateGroupMuted(app, groupId, isChecked) }
                }

                // 入群审批开关（仅群主可见）
                if (isOwner) {
                    swRequireApproval.visibility = View.VISIBLE
                    // The same detach, set, reattach order as the mute switch, so restoring the
                    // stored approval value does not send a change back.
                    swRequireApproval.setOnCheckedChangeListener(null)
                    swRequireApproval.isChecked = g.requireApproval
                    swRequireApproval.setOnCheckedChangeListener { _, isChecked ->
                        activity.lifecycleScope.launch { updateRequireApproval(app, groupId, isChecked, activity) }
                    }
                } else {
                    // For non-owners the switch is only hidden. Any listener attached by an
                    // earlier owner pass stays on it.
                    swRequireApproval.visibility = View.GONE
                }

                // 入群申请列表（仅群主可见）
                requestsContainer.removeAllViews()
                // The request container is cleared above even for non-owners, so stale cards from
                // a previous pass never remain.
                if (isOwner) {
                    // Because this runs after the header is rendered, a failure here leaves the
                    // new header and switches in place, while the member list keeps its previous
                    // content.
                    val requests = app.api.listJoinRequests(groupId)
                    if (requests.isEmpty()) {
                        sectionRequests.visibility = View.GONE
                    } else {
                        sectionRequests.visibility = View.VISIBLE
                        // The title shows the list size. For example, three pending requests
                        // produce "(3)".
                        tvRequestsTitle.text = "待审批入群申请 (${requests.size})"
                        for (req in requests) {
                            // Pixel sizes are the dp value times the factor, truncated. With a
                            // factor of 2.75, 14dp gives 38.5, which becomes 38px.
                            val item = LinearLayout(activity).apply {
                                orientation = LinearLayout.VERTICAL
                                setBackgroundResource(R.drawable.bg_card_dark)
                                setPadding((14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt(), (12 * dp).toInt())
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply { bottomMargin = (8 * dp).toInt() }
                            }

                            item.addView(TextView(activity).apply {
                                text = "${req.nickname}  (ID: ${req.shortId})"
                                setTextColor(Color.parseColor("#F3F6FA"))
                                textSize = 14f
                                setTypeface(null, android.graphics.Typeface.BOLD)
                            })

                            // The note line is added only when the applicant left non-blank text,
                            // so cards without a note are one line shorter.
                            if (req.note.isNotBlank()) {
                                item.addView(TextView(activity).apply {
                                    text = "附言：${req.note}"
                                    setTextColor(Color.parseColor("#94A3B8"))
                                    textSize = 12f
                                    setPadding(0, (3 * dp).toInt(), 0, 0)
                                })
                            }

                            val btnRow = LinearLayout(activity).apply {
                                orientation = LinearLayout.HORIZONTAL
                                setPadding(0, (10 * dp).toInt(), 0, 0)
                            }
                            btnRow.addView(MaterialButton(activity).apply {
                                text = "同意入群"
                                textSize = 12f
                                cornerRadius = (10 * dp).toInt()
                                setBackgroundColor(Color.parseColor("#10B981"))
                                layoutParams = LinearLayout.LayoutParams(
                                    0, (38 * dp).toInt(), 1f
                                ).apply { marginEnd = (8 * dp).toInt() }
                                setOnClickListener {
                                    // Disabling the button at once stops a second tap from
                                    // launching a duplicate approval while the first is in flight.
                                    // Nothing in this method re-enables it.
                                    isEnabled = false
                                    // The helper gets every view this loader holds, plus dp and
                                    // the dialog, so it has what it needs to redraw the sheet.
                                    activity.lifecycleScope.launch { approveJoinRequest(app, groupId, req, activity, tvName, tvCode, tvDesc, btnCopy, swMuted, swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger, dp, dialog) }
                                }
                            })
                            // The three-argument constructor applies the outlined button style
                            // through its theme attribute, so this button is drawn differently
                            // from the filled approve button.
                            btnRow.addView(MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                                text = "拒绝"
                                textSize = 12f
                                cornerRadius = (10 * dp).toInt()
                                setTextColor(Color.parseColor("#EF4444"))
                                // Both buttons use zero width and weight 1, so they split the row
                                // equally. The approve button's end margin forms the 8dp gap.
                                layoutParams = LinearLayout.LayoutParams(
                                    0, (38 * dp).toInt(), 1f
                                )
                                // Disabled before the launch for the same duplicate-tap reason as
                                // the approve button.
                                setOnClickListener {
                                    isEnabled = false
                                    activity.lifecycleScope.launch { rejectJoinRequest(app, groupId, req, activity, tvName, tvCode, tvDesc, btnCopy, swMuted, swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger, dp, dialog) }
                                }
                            })
                            item.addView(btnRow)
                            requestsContainer.addView(item)
                        }
                    }
                } else {
                    sectionRequests.visibility = View.GONE
                }

                // 成员列表
                tvMembersTitle.text = "频道成员 (${detail.members.size}人 · ${g.onlineCount}人在线)"
                // Rows from any earlier pass are removed before the current member list is added.
                membersContainer.removeAllViews()
                for (member in detail.members) {
                    val row = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setBackgroundResource(R.drawable.bg_card_dark)
                        setPadding((12 * dp).toInt(), (10 * dp).toInt(), (12 * dp).toInt(), (10 * dp).toInt())
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = (6 * dp).toInt() }
                    }

                    // 头像圆圈
                    val avatarTv = TextView(activity).apply {
                        // take(1) returns an empty string for an empty nickname, which leaves an
                        // empty circle rather than throwing.
                        text = member.nickname.take(1)
                        gravity = Gravity.CENTER
                        setTextColor(Color.WHITE)
                        textSize = 13f
                        setTypeface(null, android.graphics.Typeface.BOLD)
                        background = android.graphics.drawable.GradientDrawable().apply {
                            shape = android.graphics.drawable.GradientDrawable.OVAL
                            // parseColor throws on a string it cannot parse, such as "blue1", and
                            // the catch then falls back to one fixed color. One bad value
                            // therefore does not abort the whole load.
                            setColor(try { Color.parseColor(member.avatarColor) } catch (_: Throwable) { Color.parseColor("#38BDF8") })
                        }
                        layoutParams = LinearLayout.LayoutParams((32 * dp).toInt(), (32 * dp).toInt())
                    }
                    row.addView(avatarTv)

                    // 昵称和状态
                    val infoCol = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        // Zero width with weight 1 lets the name column take the leftover space,
                        // which pushes an optional kick control to the row's end.
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = (10 * dp).toInt()
                        }
                    }
                    // Only the exact string "owner" adds the suffix. Any other role value shows
                    // the bare nickname.
                    val roleSuffix = if (member.role == "owner") " [群主]" else ""
                    infoCol.addView(TextView(activity).apply {
                        text = "${member.nickname}$roleSuffix"
                        setTextColor(Color.parseColor("#F3F6FA"))
                        textSize = 14f
                    })
                    infoCol.addView(TextView(activity).apply {
                        text = if (member.online) "● 在线待命" else "○ 离线"
                        setTextColor(Color.parseColor(if (member.online) "#10B981" else "#64748B"))
                        textSize = 11f
                    })
                    row.addView(infoCol)

                    // 踢出按钮（仅群主可见，对自己不显示）
                    if (isOwner && member.id != app.prefs.userId) {
                        // The kick control appears only when the viewer owns the group and the row
                        // is not the viewer's own id, so an owner can never target themselves from
                        // here.
                        row.addView(TextView(activity).apply {
                            text = "移出"
                            setTextColor(Color.parseColor("#EF4444"))
                            textSize = 12f
                            setPadding((10 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt())
                            setOnClickListener {
                                // The removal runs only from the positive button. Cancel just
                                // closes the alert.
                                AlertDialog.Builder(activity)
                                    .setTitle("移出成员")
                                    .setMessage("确定将「${member.nickname}」移出该群组吗？")
                                    .setPositiveButton("移出") { _, _ ->
                                        activity.lifecycleScope.launch { kickMember(app, groupId, member, activity, tvName, tvCode, tvDesc, btnCopy, swMuted, swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger, dp, dialog) }
                                    }
                                    .setNegativeButton("取消", null)
                                    .show()
                            }
                        })
                    }

                    membersContainer.addView(row)
                }

                // 解散 / 退出按钮
                btnDanger.text = if (isOwner) "解散该群组" else "退出该群组"
                // isOwner and g are captured at this point, so both the confirmation text and the
                // action chosen reflect the state from this load.
                btnDanger.setOnClickListener {
                    AlertDialog.Builder(activity)
                        .setTitle(if (isOwner) "确认解散群组" else "确认退出群组")
                        .setMessage(if (isOwner) "解散后所有聊天记录与语音将被永久清空，确定继续吗？" else "确定退出「${g.name}」吗？")
                        .setPositiveButton("确定") { _, _ -> activity.lifecycleScope.launch { confirmDisbandOrLeave(isOwner, app, groupId, dialog, activity) } }
                        .setNegativeButton("取消", null)
                        .show()
                }
            } catch (e: CancellationException) {
                // This catch must come before the Throwable catch below. Otherwise a coroutine
                // cancellation would be swallowed and reported as a load failure.
                throw e
            } catch (e: Throwable) {
                // If the exception has no message, the string template prints "null" after the
                // prefix.
                android.widget.Toast.makeText(activity, "加载群信息失败：${e.message}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
