/*
 * Fills a group-detail bottom sheet from one server snapshot, covering the header fields, copy and
 * primary buttons, the per-group nickname hint, the receive-mode buttons, owner-only controls,
 * pending join requests, member rows and the leave or disband button. Each run calls
 * getGroupDetail, and owners also get listJoinRequests. Every click handler closes over that
 * snapshot. Nickname and name edits relaunch loadGroupInfo with the same view references. The
 * approve, reject and kick helpers receive the full view set. A refresh therefore reassigns every
 * listener and rebuilds the two dynamic containers rather than creating new views.
 */
package work.qqqq.duijiangji.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import work.qqqq.duijiangji.WavePttApp

/** Loads the group detail into the sheet's views. */

internal suspend fun loadGroupInfo(
    app: WavePttApp, groupId: String,
    tvName: TextView, tvCode: TextView, tvDesc: TextView, btnCopy: MaterialButton,
    btnSetPrimary: MaterialButton, tvMyGroupNickHint: TextView, btnEditMyGroupNick: MaterialButton,
    btnModeIntercom: MaterialButton, btnModeNormal: MaterialButton,
    activity: AppCompatActivity, btnEditGroupName: TextView,
    swRequireApproval: com.google.android.material.materialswitch.MaterialSwitch,
    requestsContainer: LinearLayout, sectionRequests: LinearLayout, tvRequestsTitle: TextView,
    tvMembersTitle: TextView, membersContainer: LinearLayout, btnDanger: MaterialButton,
    tvPrimaryHint: TextView, tvModeDesc: TextView, dp: Float, dialog: BottomSheetDialog,
) {
    // One try covers both network calls and all view building, so a failure part-way leaves
    // earlier views already updated and later ones as they were before this run.
    try {
        val detail = app.api.getGroupDetail(groupId)
        val g = detail.group
        // Ownership compares the group's ownerId with the locally stored userId, and this single
        // flag gates renaming, the approval switch, join requests, kick links and the danger
        // button's wording.
        val isOwner = g.ownerId == app.prefs.userId
        tvName.text = g.name
        tvCode.text = "群组号：${g.groupCode}"
        // A blank or whitespace-only description hides the view instead of showing an empty line,
        // and the else branch is needed because the same view is reused on every reload.
        if (g.description.isNotBlank()) {
            tvDesc.visibility = View.VISIBLE; tvDesc.text = g.description
        } else {
            tvDesc.visibility = View.GONE
        }

        // Copy group code
        btnCopy.setOnClickListener {
            // The listener captures g from this load, so the copied code is the one fetched in
            // this run until the next reload replaces the listener.
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("group_code", g.groupCode))
            Toast.makeText(activity, "已复制群组号 ${g.groupCode}", Toast.LENGTH_SHORT).show()
        }

        // Render initial primary-toggle state
        Dialogs.renderPrimaryButton(btnSetPrimary, tvPrimaryHint, app.repo.primaryGroupId.value == groupId)
        // A tap marks the group primary and redraws the button as primary straight away. Nothing
        // in this handler ever redraws it as not primary.
        btnSetPrimary.setOnClickListener {
            app.repo.setPrimaryGroup(groupId)
            Dialogs.renderPrimaryButton(btnSetPrimary, tvPrimaryHint, true)
            Toast.makeText(activity, "已将「${g.name}」设为默认置顶群", Toast.LENGTH_SHORT).show()
        }

        // My group nickname (per-group)
        val myGroupNick = g.myGroupNickname?.trim().orEmpty()
        val defaultNick = app.prefs.nickname
        tvMyGroupNickHint.text = if (myGroupNick.isNotBlank()) {
            "当前本群昵称：$myGroupNick"
        } else {
            "未设置（使用默认网名：$defaultNick）"
        }
        btnEditMyGroupNick.setOnClickListener {
            Dialogs.showEditMyGroupNicknameSheet(
                activity, g.id, g.name, myGroupNick, defaultNick
            ) {
                // The edit sheet's completion callback reruns this whole load on the activity's
                // lifecycle scope with identical arguments, refreshing the hint and the captured
                // myGroupNick from the server.
                activity.lifecycleScope.launch {
                    loadGroupInfo(
                        app, groupId, tvName, tvCode, tvDesc, btnCopy, btnSetPrimary, tvMyGroupNickHint,
                        btnEditMyGroupNick, btnModeIntercom, btnModeNormal,
                        activity, btnEditGroupName, swRequireApproval, requestsContainer, sectionRequests,
                        tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger, tvPrimaryHint,
                        tvModeDesc, dp, dialog
                    )
                }
            }
        }

        // ── Receive-mode buttons ─────────────────────────────────
        Dialogs.renderModeButtons(tvModeDesc, btnModeIntercom, btnModeNormal, g.muted)
        // The buttons are redrawn before setGroupMode runs, so the UI changes without waiting for
        // the call. The boolean is the muted flag: intercom passes false and normal passes true,
        // matching g.muted in the initial render above.
        btnModeIntercom.setOnClickListener {
            Dialogs.renderModeButtons(tvModeDesc, btnModeIntercom, btnModeNormal, false)
            activity.lifecycleScope.launch { setGroupMode(app, groupId, activity, false) }
        }
        btnModeNormal.setOnClickListener {
            Dialogs.renderModeButtons(tvModeDesc, btnModeIntercom, btnModeNormal, true)
            activity.lifecycleScope.launch { setGroupMode(app, groupId, activity, true) }
        }

        // ── Owner controls: edit name + require approval ─────────
        if (isOwner) {
            // The accent colour is resolved once per load and applied only to the rename control
            // that owners see.
            val accentColor = ThemeHelper.accentColor(activity)
            btnEditGroupName.visibility = View.VISIBLE
            btnEditGroupName.setTextColor(accentColor)
            // The rename callback reloads the full sheet the same way as the nickname edit, so the
            // title and the captured g.name both come from fresh data.
            btnEditGroupName.setOnClickListener {
                Dialogs.showEditGroupNameSheet(activity, groupId, g.name) {
                    activity.lifecycleScope.launch {
                        loadGroupInfo(
                            app, groupId, tvName, tvCode, tvDesc, btnCopy, btnSetPrimary, tvMyGroupNickHint,
                            btnEditMyGroupNick, btnModeIntercom, btnModeNormal,
                            activity, btnEditGroupName, swRequireApproval, requestsContainer,
                            sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer,
                            btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog
                        )
                    }
                }
            }

            swRequireApproval.visibility = View.VISIBLE
            // The old listener is removed before isChecked is set from the server value, so this
            // programmatic change does not call setRequireApproval. Only user toggles after the
            // new listener is attached reach it.
            swRequireApproval.setOnCheckedChangeListener(null)
            swRequireApproval.isChecked = g.requireApproval
            swRequireApproval.setOnCheckedChangeListener { _, checked ->
                activity.lifecycleScope.launch { setRequireApproval(app, groupId, checked, activity) }
            }
        } else {
            // Both controls are hidden explicitly because they keep whatever visibility an earlier
            // fill gave them.
            btnEditGroupName.visibility = View.GONE
            swRequireApproval.visibility = View.GONE
        }

        // ── Join requests (owner) ────────────────────────────────
        requestsContainer.removeAllViews()
        if (isOwner) {
            // This second network call runs only for owners. If it throws, the member list below
            // is not rebuilt in this run.
            val reqs = app.api.listJoinRequests(groupId)
            if (reqs.isNotEmpty()) {
                sectionRequests.visibility = View.VISIBLE
                // The title count is the size of the fetched list, so three pending requests show
                // "(3)".
                tvRequestsTitle.text = "待审批入群申请 (${reqs.size})"
                for (req in reqs) {
                    val item = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundResource(work.qqqq.duijiangji.R.drawable.bg_card_dark)
                        // Sizes are dp multiplied by the density factor and truncated. With dp =
                        // 2.0 this gives 28 px of horizontal padding and 24 px of vertical
                        // padding.
                        val pad = (14 * dp).toInt(); setPadding(pad, (12 * dp).toInt(), pad, (12 * dp).toInt())
                        // Each card spans the container.
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            bottomMargin = (8 * dp).toInt()
                        }
                    }
                    item.addView(TextView(activity).apply {
                        text = req.nickname
                        setTextColor(ContextCompat.getColor(activity, work.qqqq.duijiangji.R.color.text_primary))
                        textSize = 14f
                        setTypeface(null, Typeface.BOLD)
                    })
                    // The note line is added only when the applicant wrote a non-blank note.
                    if (req.note.isNotBlank()) {
                        item.addView(TextView(activity).apply {
                            text = "附言：${req.note}"
                            setTextColor(ContextCompat.getColor(activity, work.qqqq.duijiangji.R.color.text_secondary))
                            textSize = 12f
                            setPadding(0, (3 * dp).toInt(), 0, 0)
                        })
                    }
                    val actions = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, (10 * dp).toInt(), 0, 0)
                    }
                    val btnApprove = MaterialButton(activity).apply {
                        text = "同意入群"; textSize = 12f; cornerRadius = (10 * dp).toInt()
                        setBackgroundColor(Color.parseColor("#10B981"))
                        // A width of 0 with weight 1 on both buttons splits the row evenly. The 8
                        // dp end margin here is the only gap between them.
                        layoutParams = LinearLayout.LayoutParams(0, (38 * dp).toInt(), 1f).apply {
                            marginEnd = (8 * dp).toInt()
                        }
                        setOnClickListener {
                            // The button disables itself before launching the request so repeated
                            // taps cannot send it twice, and nothing in this function enables it
                            // again.
                            isEnabled = false
                            activity.lifecycleScope.launch {
                                approveJoinRequest(
                                    app, groupId, req, activity, tvName, tvCode, tvDesc, btnCopy,
                                    btnSetPrimary, tvMyGroupNickHint, btnEditMyGroupNick, btnModeIntercom,
                                    btnModeNormal, btnEditGroupName, swRequireApproval, requestsContainer,
                                    sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer,
                                    btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog
                                )
                            }
                        }
                    }
                    // The three-argument constructor takes the outlined style as a theme
                    // attribute, so reject looks different from the filled approve button.
                    val btnReject = MaterialButton(
                        activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle
                    ).apply {
                        text = "拒绝"; textSize = 12f; cornerRadius = (10 * dp).toInt()
                        setTextColor(Color.parseColor("#EF4444"))
                        layoutParams = LinearLayout.LayoutParams(0, (38 * dp).toInt(), 1f)
                        setOnClickListener {
                            isEnabled = false
                            activity.lifecycleScope.launch {
                                rejectJoinRequest(
                                    app, groupId, req, activity, tvName, tvCode, tvDesc, btnCopy,
                                    btnSetPrimary, tvMyGroupNickHint, btnEditMyGroupNick, btnModeIntercom,
                                    btnModeNormal, btnEditGroupName, swRequireApproval, requestsContainer,
                                    sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer,
                                    btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog
                                )
                            }
                        }
                    }
                    actions.addView(btnApprove); actions.addView(btnReject)
                    item.addView(actions)
                    requestsContainer.addView(item)
                }
            } else {
                sectionRequests.visibility = View.GONE
            }
        } else {
            sectionRequests.visibility = View.GONE
        }

        // ── Members ──────────────────────────────────────────────
        tvMembersTitle.text = "群成员 (${detail.members.size}人 · ${g.onlineCount}人在线)"
        // The rows are rebuilt from scratch on each load, so kicked or newly approved members
        // appear correctly after a refresh.
        membersContainer.removeAllViews()
        for (m in detail.members) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(work.qqqq.duijiangji.R.drawable.bg_card_dark)
                val pad = (12 * dp).toInt(); setPadding(pad, (10 * dp).toInt(), pad, (10 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = (6 * dp).toInt()
                }
            }
            val avatarView = TextView(activity).apply {
                // Dialogs.avatarChar receives the nickname together with a fallback character.
                text = Dialogs.avatarChar(m.nickname, "友")
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE); textSize = 13f; setTypeface(null, Typeface.BOLD)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // runCatching swallows the exception from parseColor, so a malformed
                    // avatarColor falls back to the fixed default colour instead of aborting the
                    // whole load.
                    setColor(runCatching { Color.parseColor(m.avatarColor) }.getOrDefault(Color.parseColor("#38BDF8")))
                }
                layoutParams = LinearLayout.LayoutParams((32 * dp).toInt(), (32 * dp).toInt())
            }
            val info = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the name column take the leftover space, which
                // pushes any kick link to the row's end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = (10 * dp).toInt() }
            }
            // The role must equal "owner" exactly to get the tag, and any other value shows the
            // plain nickname.
            val roleTag = if (m.role == "owner") " [群主]" else ""
            info.addView(TextView(activity).apply {
                text = "${m.nickname}$roleTag"
                setTextColor(ContextCompat.getColor(activity, work.qqqq.duijiangji.R.color.text_primary)); textSize = 14f
            })
            info.addView(TextView(activity).apply {
                text = if (m.online) "● 在线待命" else "○ 离线"
                setTextColor(Color.parseColor(if (m.online) "#10B981" else "#64748B"))
                textSize = 11f
            })
            row.addView(avatarView); row.addView(info)

            // Owner can remove any other member
            if (isOwner && m.id != app.prefs.userId) {
                row.addView(TextView(activity).apply {
                    text = "移出"
                    setTextColor(Color.parseColor("#EF4444")); textSize = 12f
                    val pad = (10 * dp).toInt()
                    setPadding(pad, (6 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt())
                    setOnClickListener {
                        // The kick runs only from the dialog's positive button, and cancelling
                        // does nothing.
                        AlertDialog.Builder(activity).setTitle("移出成员")
                            .setMessage("确定将「${m.nickname}」移出该群组吗？")
                            .setPositiveButton("移出") { _, _ ->
                                activity.lifecycleScope.launch {
                                    kickMember(
                                        app, groupId, m, activity, tvName, tvCode, tvDesc, btnCopy,
                                        btnSetPrimary, tvMyGroupNickHint, btnEditMyGroupNick, btnModeIntercom,
                                        btnModeNormal, btnEditGroupName, swRequireApproval, requestsContainer,
                                        sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer,
                                        btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog
                                    )
                                }
                            }
                            .setNegativeButton("取消", null).show()
                    }
                })
            }
            membersContainer.addView(row)
        }

        // ── Owner disband / member leave ─────────────────────────
        btnDanger.text = if (isOwner) "解散该群组" else "退出该群组"
        // The listener captures isOwner and g from this load, so the dialog text and the action
        // chosen match the snapshot in use.
        btnDanger.setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(if (isOwner) "确认解散群组" else "确认退出群组")
                .setMessage(
                    if (isOwner) "解散后所有聊天记录与语音将被永久清空，确定继续吗？"
                    else "确定退出「${g.name}」吗？"
                )
                .setPositiveButton("确定") { _, _ ->
                    activity.lifecycleScope.launch {
                        // Unlike the other actions, this call receives the sheet dialog itself and
                        // none of the views.
                        leaveOrDisbandGroup(app, isOwner, groupId, dialog, activity)
                    }
                }
                .setNegativeButton("取消", null).show()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any other failure in fetching or building ends in a short toast carrying the exception
        // message rather than propagating out of the coroutine.
        Toast.makeText(activity, "加载群信息失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
