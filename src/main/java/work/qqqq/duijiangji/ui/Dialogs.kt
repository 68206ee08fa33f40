/*
 * Shows the app's dialogs and bottom sheets: editing the nickname, creating, searching and joining
 * groups, viewing and managing one group, and changing push-to-talk settings. Each entry point
 * inflates or builds its views, wires listeners, and launches coroutines on the activity's
 * lifecycleScope for the server calls on app.api, so that work ends when the activity is
 * destroyed. Successful calls update local state through app.repo and app.prefs, then notify the
 * caller through a callback before the sheet is dismissed. Failures are caught with runCatching
 * and either shown as a toast or hint text, or dropped. The settings sheet also drives
 * KeyCaptureBus and PttForegroundService and reads system permission states for its checklist.
 */
package work.qqqq.duijiangji.ui

import android.Manifest
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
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
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.data.CreateGroupRequest
import work.qqqq.duijiangji.data.GroupSummary
import work.qqqq.duijiangji.data.JoinRequest
import work.qqqq.duijiangji.data.UpdateGroupRequest
import work.qqqq.duijiangji.data.UpdateUserRequest
import work.qqqq.duijiangji.service.KeyCaptureBus
import work.qqqq.duijiangji.service.PttAccessibilityService
import work.qqqq.duijiangji.service.PttForegroundService

// ─── Dialog & bottom-sheet helpers ───────────────────────────────────────────

object Dialogs {

    /**
     * Edits the nickname in an EditText dialog prefilled from prefs. Saving trims the input. A
     * blank result changes nothing, and because AlertDialog buttons dismiss by default, the dialog
     * closes either way. The server update runs inside runCatching, and prefs.nickname is written
     * afterwards whatever the call's outcome, so the local name always follows what was typed.
     */
    fun showEditNicknameDialog(activity: AppCompatActivity) {
        val app = WavePttApp.instance
        val input = android.widget.EditText(activity).apply {
            setText(app.prefs.nickname)
            hint = "输入你的呼号/昵称"
            setTextColor(android.graphics.Color.WHITE)
            setHintTextColor(android.graphics.Color.parseColor("#64748B"))
            // These padding values are raw pixels, not dp, so their visual size depends on the
            // screen density.
            setPadding(48, 36, 48, 36)
            setSingleLine(true)
        }
        AlertDialog.Builder(activity)
            .setTitle("修改对讲呼号")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val newName = input.text.toString().trim()
                if (newName.isBlank()) return@setPositiveButton
                activity.lifecycleScope.launch {
                    runCatching { app.api.updateUser(UpdateUserRequest(newName)) }
                    app.prefs.nickname = newName
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Bottom sheet that creates a group from a name, a description and the approval switch. On
     * success, the server's id, name and code are combined with the form values into a
     * GroupSummary that marks the creator as owner and sole member. The group is then selected in
     * app.repo and the sheet closes before onCreated receives the summary. No further fetch of the
     * group is made.
     */
    fun showCreateGroupSheet(activity: AppCompatActivity, onCreated: (GroupSummary) -> Unit) {
        val app = WavePttApp.instance
        val dlg = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_create_group, null)
        dlg.setContentView(view)

        val etName = view.findViewById<TextInputEditText>(R.id.etGroupName)
        val etDesc = view.findViewById<TextInputEditText>(R.id.etGroupDesc)
        val swApprove = view.findViewById<MaterialSwitch>(R.id.swRequireApproval)
        val btnSubmit = view.findViewById<MaterialButton>(R.id.btnSubmitCreate)

        btnSubmit.setOnClickListener {
            val name = etName.text?.toString()?.trim() ?: ""
            val desc = etDesc.text?.toString()?.trim() ?: ""
            // An empty or whitespace-only name is rejected before any request is sent, so the
            // button is never disabled for an invalid form.
            if (name.isBlank()) {
                Toast.makeText(activity, "请输入群组名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabling the button while the request runs stops a second tap from sending a second
            // create request. Only the failure path re-enables it, because on success the sheet is
            // dismissed.
            btnSubmit.isEnabled = false
            btnSubmit.text = "正在创建..."
            activity.lifecycleScope.launch {
                runCatching {
                    val res = app.api.createGroup(
                        CreateGroupRequest(name = name, description = desc, requireApproval = swApprove.isChecked)
                    )
                    // selectGroup runs before the dismissal and before onCreated, so the repo has
                    // already been told about the new group when the callback runs.
                    app.repo.selectGroup(res.groupId)
                    val summary = GroupSummary(
                        id = res.groupId, name = res.name, groupCode = res.groupCode,
                        isOwner = true, memberCount = 1,
                        description = desc, requireApproval = swApprove.isChecked
                    )
                    withContext(Dispatchers.Main) {
                        dlg.dismiss()
                        onCreated(summary)
                    }
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(activity, "创建失败: ${it.message}", Toast.LENGTH_LONG).show()
                        btnSubmit.isEnabled = true
                        // Resets the label to the confirm text so the user can retry with the same
                        // form values still filled in.
                        btnSubmit.text = "确认创建"
                    }
                }
            }
        }
        dlg.show()
    }

    /**
     * Search sheet for finding groups by code or name and joining them. Each search rebuilds the
     * result rows in code, and each row's button depends on membershipStatus. onJoined gets the
     * group id only after the user enters a group they already belong to, or after a join is
     * approved at once. A join that needs approval leaves the sheet open.
     */
    fun showSearchGroupSheet(activity: AppCompatActivity, onJoined: (String) -> Unit) {
        val app = WavePttApp.instance
        val dlg = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_search_group, null)
        dlg.setContentView(view)

        val etQuery = view.findViewById<TextInputEditText>(R.id.etSearchQuery)
        val btnSearch = view.findViewById<MaterialButton>(R.id.btnDoSearch)
        val tvHint = view.findViewById<TextView>(R.id.tvSearchHint)
        val container = view.findViewById<LinearLayout>(R.id.searchResultsContainer)

        // Runs from both the Search button and the keyboard's search action. Old rows are cleared
        // before the request, so an earlier result list never mixes with a new one. lifecycleScope
        // dispatches on the main thread, which is why the hint and rows are changed directly
        // inside the coroutine.
        fun doSearch() {
            val q = etQuery.text?.toString()?.trim() ?: ""
            if (q.isBlank()) { Toast.makeText(activity, "请输入群号或群名称", Toast.LENGTH_SHORT).show(); return }
            tvHint.text = "正在搜索..."
            container.removeAllViews()
            activity.lifecycleScope.launch {
                runCatching {
                    val results = app.api.searchGroups(q)
                    if (results.isEmpty()) {
                        tvHint.text = "未找到匹配「$q」的群组"
                        // Returning from launch ends the coroutine with no rows added, leaving
                        // only the not-found hint visible.
                        return@launch
                    }
                    tvHint.text = "找到 ${results.size} 个匹配频道"
                    // density converts dp to pixels, and toInt truncates. With density 2.75, a 14
                    // dp padding becomes 38.5 and then 38 px.
                    val dp = activity.resources.displayMetrics.density
                    for (r in results) {
                        // Build a result row programmatically
                        val row = android.widget.LinearLayout(activity).apply {
                            orientation = android.widget.LinearLayout.HORIZONTAL
                            gravity = android.view.Gravity.CENTER_VERTICAL
                            setBackgroundResource(R.drawable.bg_card_dark)
                            setPadding((14*dp).toInt(), (12*dp).toInt(), (14*dp).toInt(), (12*dp).toInt())
                            layoutParams = android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply { bottomMargin = (10*dp).toInt() }
                        }
                        val info = android.widget.LinearLayout(activity).apply {
                            orientation = android.widget.LinearLayout.VERTICAL
                            // Width 0 with weight 1 gives the text column all the space left after
                            // the button, so a long name wraps instead of pushing the button off
                            // the row.
                            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        }
                        info.addView(android.widget.TextView(activity).also {
                            it.text = "${r.name}  #${r.groupCode}"; it.setTextColor(0xFFF3F6FA.toInt())
                            it.textSize = 15f; it.setTypeface(null, android.graphics.Typeface.BOLD)
                        })
                        info.addView(android.widget.TextView(activity).also {
                            val approvalTag = if (r.requireApproval) "需群主审批" else "直接加入"
                            it.text = "群主：${r.ownerNickname} · ${r.memberCount}人 · $approvalTag"
                            it.setTextColor(0xFF94A3B8.toInt()); it.textSize = 12f
                            it.setPadding(0, (3*dp).toInt(), 0, 0)
                        })
                        row.addView(info)

                        val btn = MaterialButton(activity).apply {
                            cornerRadius = (10*dp).toInt()
                            textSize = 12f
                        }
                        // membershipStatus picks the action. "member" enters directly, "pending"
                        // shows a disabled button, and any other value, including an unknown one,
                        // is treated as not yet joined.
                        when (r.membershipStatus) {
                            "member" -> {
                                btn.text = "进入"
                                btn.setBackgroundColor(0xFF10B981.toInt())
                                btn.setOnClickListener {
                                    // Entering only selects the group locally. No server call is
                                    // made here, since the status already says the user is a
                                    // member.
                                    app.repo.selectGroup(r.id)
                                    dlg.dismiss()
                                    onJoined(r.id)
                                }
                            }
                            "pending" -> {
                                btn.text = "待审批"; btn.isEnabled = false
                                btn.setBackgroundColor(0xFF334155.toInt())
                            }
                            else -> {
                                btn.text = if (r.requireApproval) "申请加入" else "加入"
                                btn.setBackgroundColor(0xFFFF6B2B.toInt())
                                btn.setOnClickListener {
                                    // Groups that need approval first ask for an optional note,
                                    // and cancelling that prompt sends nothing. Open groups join
                                    // straight away with an empty note. In both cases the sheet
                                    // closes and onJoined fires only when submitJoin reports true.
                                    if (r.requireApproval) {
                                        promptJoinNote(activity, r.name) { note ->
                                            submitJoin(activity, r.id, note, btn) { ok ->
                                                if (ok) { dlg.dismiss(); onJoined(r.id) }
                                            }
                                        }
                                    } else {
                                        submitJoin(activity, r.id, "", btn) { ok ->
                                            if (ok) { dlg.dismiss(); onJoined(r.id) }
                                        }
                                    }
                                }
                            }
                        }
                        row.addView(btn)
                        container.addView(row)
                    }
                }.onFailure {
                    tvHint.text = "搜索失败：${it.message}"
                }
            }
        }

        btnSearch.setOnClickListener { doSearch() }
        // Only IME_ACTION_SEARCH is consumed. Other editor actions return false so their default
        // handling still runs.
        etQuery.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        dlg.show()
    }

    /**
     * Asks for an optional join note and passes the trimmed text, possibly empty, to onSubmit.
     * onSubmit runs only from the send button. Cancel or any other dismissal skips it, so no join
     * request is made.
     */
    private fun promptJoinNote(activity: AppCompatActivity, groupName: String, onSubmit: (String) -> Unit) {
        val input = android.widget.EditText(activity).apply {
            hint = "选填：告诉群主你是谁（如：我是小王）"
            setTextColor(android.graphics.Color.WHITE)
            setHintTextColor(android.graphics.Color.parseColor("#64748B"))
            setPadding(48, 36, 48, 36)
            setSingleLine(true)
        }
        AlertDialog.Builder(activity)
            .setTitle("申请加入「$groupName」")
            .setView(input)
            .setPositiveButton("发送申请") { _, _ -> onSubmit(input.text.toString().trim()) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Sends the join request for groupId and reports the outcome through onDone. The button is
     * disabled at once so repeated taps cannot send the request again. Status "approved" selects
     * the group and reports true. Any other status is taken as waiting for approval: the button is
     * relabelled, stays disabled, and false is reported. A failed call re-enables the button and
     * shows the error message, and onDone is not called at all.
     */
    private fun submitJoin(activity: AppCompatActivity, groupId: String, note: String, btn: MaterialButton, onDone: (Boolean) -> Unit) {
        val app = WavePttApp.instance
        btn.isEnabled = false
        activity.lifecycleScope.launch {
            runCatching {
                val res = app.api.joinGroup(groupId, JoinRequest(note = note))
                // Only the status string is carried out of runCatching; the rest of the response
                // is not used.
                res.status
            }.onSuccess { status ->
                withContext(Dispatchers.Main) {
                    if (status == "approved") {
                        app.repo.selectGroup(groupId)
                        Toast.makeText(activity, "加入成功！", Toast.LENGTH_SHORT).show()
                        onDone(true)
                    } else {
                        Toast.makeText(activity, "已发送申请，等待群主批准", Toast.LENGTH_LONG).show()
                        btn.text = "待审批"
                        onDone(false)
                    }
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    btn.isEnabled = true
                    Toast.makeText(activity, "加入失败：${it.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Bottom sheet for one group. loadData fills it from getGroupInfo, then adds either the owner
     * tools (approval switch, pending requests, disband, kick) or the leave action, plus a member
     * list. Approve, reject and kick call loadData again, which refetches and rebuilds every
     * section and replaces all listeners. The sheet therefore never needs partial updates.
     */
    fun showGroupInfoSheet(activity: AppCompatActivity, groupId: String) {
        val app = WavePttApp.instance
        val dlg = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_group_info, null)
        dlg.setContentView(view)

        val tvName = view.findViewById<TextView>(R.id.tvInfoGroupName)
        val tvCode = view.findViewById<TextView>(R.id.tvInfoGroupCode)
        val tvDesc = view.findViewById<TextView>(R.id.tvInfoGroupDesc)
        val btnCopy = view.findViewById<MaterialButton>(R.id.btnCopyCode)
        val swMute = view.findViewById<MaterialSwitch>(R.id.swGroupMuted)
        val swApprove = view.findViewById<MaterialSwitch>(R.id.swOwnerRequireApproval)
        val sectionRequests = view.findViewById<LinearLayout>(R.id.sectionRequests)
        val tvRequestsTitle = view.findViewById<TextView>(R.id.tvRequestsTitle)
        val requestsContainer = view.findViewById<LinearLayout>(R.id.requestsContainer)
        val tvMembersTitle = view.findViewById<TextView>(R.id.tvMembersTitle)
        val membersContainer = view.findViewById<LinearLayout>(R.id.membersContainer)
        val btnDanger = view.findViewById<MaterialButton>(R.id.btnDangerGroupAction)

        val dp = activity.resources.displayMetrics.density

        // (Re)loads group info, pending requests and members into the sheet
        fun loadData() {
            activity.lifecycleScope.launch {
                // If getGroupInfo fails, onSuccess is skipped and the sheet keeps whatever it
                // showed before, which is blank on the first load. No error message is shown.
                runCatching { app.api.getGroupInfo(groupId) }
                    .onSuccess { info ->
                        tvName.text = info.name
                        tvCode.text = "# ${info.groupCode}"
                        // ifBlank shows a placeholder when the description is empty or
                        // whitespace-only.
                        tvDesc.text = info.description.ifBlank { "暂无频道公告" }
                        // Clear listeners so that restoring the states does not trigger them
                        swMute.setOnCheckedChangeListener(null)
                        swApprove.setOnCheckedChangeListener(null)
                        swMute.isChecked = app.prefs.isGroupMuted(groupId)
                        swApprove.isChecked = info.requireApproval
                        // The mute state lives only in local prefs, keyed by group id; changing it
                        // makes no server call.
                        swMute.setOnCheckedChangeListener { _, checked ->
                            app.prefs.setGroupMuted(groupId, checked)
                        }

                        // Both branches set the danger button's text, color and listener on every
                        // run, replacing whatever an earlier load installed.
                        if (info.isOwner) {
                            // Approval toggle
                            swApprove.setOnCheckedChangeListener { _, checked ->
                                activity.lifecycleScope.launch {
                                    // Only owners get a listener on the approval switch. It sends
                                    // just the new requireApproval value, and the call's result is
                                    // not reflected back into the sheet.
                                    runCatching {
                                        app.api.updateGroup(groupId, UpdateGroupRequest(requireApproval = checked))
                                    }
                                }
                            }

                            // Pending requests
                            sectionRequests.visibility = View.VISIBLE
                            tvRequestsTitle.visibility = View.VISIBLE
                            // Pending requests are fetched after the group info, in the same
                            // coroutine. If this call fails, the container keeps the rows from the
                            // previous load.
                            runCatching { app.api.getPendingRequests(groupId) }
                                .onSuccess { list ->
                                    requestsContainer.removeAllViews()
                                    // An empty list shows a placeholder line instead of leaving
                                    // the section blank.
                                    if (list.isEmpty()) {
                                        val tv = TextView(activity).apply {
                                            text = "暂无待审批申请"
                                            setTextColor(0xFF64748B.toInt()); textSize = 12f
                                        }
                                        requestsContainer.addView(tv)
                                    } else {
                                        for (req in list) {
                                            val row = android.widget.LinearLayout(activity).apply {
                                                orientation = android.widget.LinearLayout.HORIZONTAL
                                                gravity = android.view.Gravity.CENTER_VERTICAL
                                                setBackgroundColor(0x22FF6B2B.toInt())
                                                setPadding((10*dp).toInt(), (8*dp).toInt(), (10*dp).toInt(), (8*dp).toInt())
                                                // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT
                                                // constants of LayoutParams.
                                                layoutParams = android.widget.LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = (6*dp).toInt() }
                                            }
                                            val reqInfo = android.widget.LinearLayout(activity).apply {
                                                orientation = android.widget.LinearLayout.VERTICAL
                                                layoutParams = android.widget.LinearLayout.LayoutParams(0, -2, 1f)
                                            }
                                            reqInfo.addView(android.widget.TextView(activity).apply {
                                                text = req.nickname; setTextColor(0xFFF3F6FA.toInt()); textSize = 13f
                                            })
                                            // The note line is added only when the applicant wrote
                                            // something non-blank, so rows without a note have
                                            // just the nickname.
                                            if (req.note.isNotBlank()) reqInfo.addView(android.widget.TextView(activity).apply {
                                                text = "申请理由：${req.note}"; setTextColor(0xFF94A3B8.toInt()); textSize = 11f
                                            })
                                            row.addView(reqInfo)
                                            val btnApprove = MaterialButton(activity).apply {
                                                text = "批准"; setBackgroundColor(0xFF10B981.toInt())
                                                cornerRadius = (8*dp).toInt(); textSize = 11f
                                                setOnClickListener {
                                                    activity.lifecycleScope.launch {
                                                        // After an approval or rejection succeeds, the whole
                                                        // sheet reloads, which drops the handled request and
                                                        // refreshes everything else. A failed call leaves
                                                        // the row as it was.
                                                        runCatching { app.api.approveRequest(groupId, req.id) }
                                                            .onSuccess { loadData() }
                                                    }
                                                }
                                            }
                                            val btnReject = MaterialButton(activity).apply {
                                                text = "拒绝"; setBackgroundColor(0xFFFF6B2B.toInt())
                                                cornerRadius = (8*dp).toInt(); textSize = 11f
                                                setOnClickListener {
                                                    activity.lifecycleScope.launch {
                                                        runCatching { app.api.rejectRequest(groupId, req.id) }
                                                            .onSuccess { loadData() }
                                                    }
                                                }
                                            }
                                            row.addView(btnApprove); row.addView(btnReject)
                                            requestsContainer.addView(row)
                                        }
                                    }
                                }

                            // Danger zone — 解散频道
                            btnDanger.visibility = View.VISIBLE
                            btnDanger.text = "解散频道"
                            btnDanger.setTextColor(0xFFFF6B2B.toInt())
                            btnDanger.setOnClickListener {
                                AlertDialog.Builder(activity)
                                    .setTitle("解散频道")
                                    .setMessage("解散后，所有成员将被移出此频道，频道将永久删除。确认解散？")
                                    .setPositiveButton("确认解散") { _, _ ->
                                        activity.lifecycleScope.launch {
                                            // Disbanding asks for confirmation first. After the
                                            // server deletes the group, it is removed from local
                                            // state and the sheet closes. On failure nothing
                                            // changes and the sheet stays open.
                                            runCatching { app.api.deleteGroup(groupId) }
                                                .onSuccess {
                                                    app.repo.removeGroupLocal(groupId)
                                                    dlg.dismiss()
                                                }
                                        }
                                    }
                                    .setNegativeButton("取消", null).show()
                            }
                        } else {
                            // Hiding the section also hides the requests title. Non-owners keep
                            // the approval switch without a listener after the reset above, so
                            // toggling it changes only the view.
                            sectionRequests.visibility = View.GONE

                            // Non-owner: leave group
                            btnDanger.visibility = View.VISIBLE
                            btnDanger.text = "退出频道"
                            btnDanger.setTextColor(0xFFFF6B2B.toInt())
                            btnDanger.setOnClickListener {
                                AlertDialog.Builder(activity)
                                    .setTitle("退出频道")
                                    .setMessage("确认退出此频道？")
                                    .setPositiveButton("退出") { _, _ ->
                                        activity.lifecycleScope.launch {
                                            // Leaving follows the same order as disbanding: the
                                            // server call first, then local removal and dismissal,
                                            // only on success.
                                            runCatching { app.api.leaveGroup(groupId) }
                                                .onSuccess {
                                                    app.repo.removeGroupLocal(groupId)
                                                    dlg.dismiss()
                                                }
                                        }
                                    }
                                    .setNegativeButton("取消", null).show()
                            }
                        }

                        // Members list
                        tvMembersTitle.visibility = View.VISIBLE
                        // reuses repo.contacts as a lightweight member list approximation
                        val contacts = app.repo.contacts.value
                        // Rows are rebuilt from the snapshot of repo.contacts read just above. It
                        // is read once per load and does not update while the sheet stays open.
                        membersContainer.removeAllViews()
                        if (contacts.isEmpty()) {
                            membersContainer.addView(android.widget.TextView(activity).apply {
                                text = "暂无成员数据"; setTextColor(0xFF64748B.toInt()); textSize = 12f
                            })
                        } else {
                            for (c in contacts) {
                                val row = android.widget.LinearLayout(activity).apply {
                                    orientation = android.widget.LinearLayout.HORIZONTAL
                                    gravity = android.view.Gravity.CENTER_VERTICAL
                                    setBackgroundColor(0xFF0C1118.toInt())
                                    setPadding((10*dp).toInt(), (8*dp).toInt(), (10*dp).toInt(), (8*dp).toInt())
                                    layoutParams = android.widget.LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = (6*dp).toInt() }
                                }
                                // Talking is checked before online, so a member who is both
                                // talking and online shows the talking color.
                                val presenceColor = when {
                                    c.isTalking -> 0xFFFF6B2B.toInt()
                                    c.isOnline  -> 0xFF10B981.toInt()
                                    else        -> 0xFF475569.toInt()
                                }
                                val dot = android.widget.ImageView(activity).apply {
                                    layoutParams = android.widget.LinearLayout.LayoutParams((8*dp).toInt(), (8*dp).toInt()).apply { rightMargin = (10*dp).toInt() }
                                    setBackgroundColor(presenceColor)
                                }
                                val name = android.widget.TextView(activity).apply {
                                    text = c.displayName; setTextColor(0xFFF3F6FA.toInt()); textSize = 13f
                                    layoutParams = android.widget.LinearLayout.LayoutParams(0, -2, 1f)
                                }
                                row.addView(dot); row.addView(name)
                                // Kick buttons are added only for owners. A kick also asks for
                                // confirmation and reloads the sheet on success.
                                if (info.isOwner) {
                                    val btnKick = MaterialButton(activity).apply {
                                        text = "踢出"; setBackgroundColor(0xFFFF6B2B.toInt())
                                        cornerRadius = (8*dp).toInt(); textSize = 11f
                                        setOnClickListener {
                                            AlertDialog.Builder(activity)
                                                .setTitle("踢出成员").setMessage("确认将「${c.displayName}」移出频道？")
                                                .setPositiveButton("确认") { _, _ ->
                                                    activity.lifecycleScope.launch {
                                                        runCatching { app.api.kickMember(groupId, c.userId) }
                                                            .onSuccess { loadData() }
                                                    }
                                                }.setNegativeButton("取消", null).show()
                                        }
                                    }
                                    row.addView(btnKick)
                                }
                                membersContainer.addView(row)
                            }
                        }
                    }

                // Copy code button
                btnCopy.setOnClickListener {
                    // The copy listener is set inside the coroutine after the info request
                    // finishes, so it is attached whether or not that request succeeded. It copies
                    // the shown code with the "# " prefix removed; for example, "# 1234" becomes
                    // "1234".
                    val cm = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("code", tvCode.text.toString().replace("# ", "")))
                    // Nothing resets this label, so it stays on the copied text for the life of
                    // the sheet.
                    btnCopy.text = "已复制 ✓"
                }
            }
        }

        // loadData only launches a coroutine, so the sheet is shown immediately and fills in when
        // the responses arrive.
        loadData()
        dlg.show()
    }

    /**
     * Settings sheet for the hardware push-to-talk key, keep-alive, playback feedback and a
     * permission checklist. Switch states are read from prefs before any listener is attached, so
     * initialising them writes nothing. Changes that touch background behaviour call
     * PttForegroundService.refreshKeepAlive and onSettingsChanged. The tone and vibration switches
     * only write prefs.
     */
    fun showSettingsSheet(activity: AppCompatActivity, onSettingsChanged: () -> Unit) {
        val prefs = WavePttApp.instance.prefs
        val dlg = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_settings, null)
        dlg.setContentView(view)

        val swHwKey = view.findViewById<MaterialSwitch>(R.id.swHwKeyEnabled)
        val tvBoundKey = view.findViewById<TextView>(R.id.tvCurrentBoundKey)
        val btnVolDown = view.findViewById<MaterialButton>(R.id.btnBindVolDown)
        val btnVolUp = view.findViewById<MaterialButton>(R.id.btnBindVolUp)
        val btnCustom = view.findViewById<MaterialButton>(R.id.btnBindCustom)
        val swKeepAlive = view.findViewById<MaterialSwitch>(R.id.swLockscreenKeepAlive)
        val swAutoPlay = view.findViewById<MaterialSwitch>(R.id.swAutoPlay)
        val swTones = view.findViewById<MaterialSwitch>(R.id.swTones)
        val swVibrate = view.findViewById<MaterialSwitch>(R.id.swVibrate)
        val checklistContainer = view.findViewById<LinearLayout>(R.id.checklistContainer)

        // Initialize switch states from prefs
        swHwKey.isChecked = prefs.hardwareKeyEnabled
        swKeepAlive.isChecked = prefs.lockscreenKeepAlive
        swAutoPlay.isChecked = prefs.autoPlayEnabled
        swTones.isChecked = prefs.tonesEnabled
        swVibrate.isChecked = prefs.vibrateEnabled

        // Shows the bound key through AppPrefs.keyCodeLabel. It is called again after every
        // rebinding so the label tracks prefs.hardwareKeyCode.
        fun updateKeyLabel() {
            tvBoundKey.text = "当前绑定按键：${AppPrefs.keyCodeLabel(prefs.hardwareKeyCode)}"
        }
        updateKeyLabel()

        // The hardware key, lockscreen keep-alive and auto-play switches each write their pref
        // before calling refreshKeepAlive and onSettingsChanged.
        swHwKey.setOnCheckedChangeListener { _, checked ->
            prefs.hardwareKeyEnabled = checked
            PttForegroundService.refreshKeepAlive(activity)
            onSettingsChanged()
        }
        swKeepAlive.setOnCheckedChangeListener { _, checked ->
            prefs.lockscreenKeepAlive = checked
            PttForegroundService.refreshKeepAlive(activity)
            onSettingsChanged()
        }
        swAutoPlay.setOnCheckedChangeListener { _, checked ->
            prefs.autoPlayEnabled = checked
            PttForegroundService.refreshKeepAlive(activity)
            onSettingsChanged()
        }
        // Tone and vibration changes trigger no refresh and no callback; the new value is only
        // stored.
        swTones.setOnCheckedChangeListener { _, checked ->
            prefs.tonesEnabled = checked
        }
        swVibrate.setOnCheckedChangeListener { _, checked ->
            prefs.vibrateEnabled = checked
        }

        // Binding a key also enables the hardware key. If the switch was off, setting isChecked
        // fires its listener, which stores the same pref and runs the refresh and callback once
        // more. In that case both run twice.
        btnVolDown.setOnClickListener {
            prefs.hardwareKeyCode = KeyEvent.KEYCODE_VOLUME_DOWN
            prefs.hardwareKeyEnabled = true
            swHwKey.isChecked = true
            updateKeyLabel()
            PttForegroundService.refreshKeepAlive(activity)
            onSettingsChanged()
            Toast.makeText(activity, "已绑定：音量减键", Toast.LENGTH_SHORT).show()
        }
        btnVolUp.setOnClickListener {
            prefs.hardwareKeyCode = KeyEvent.KEYCODE_VOLUME_UP
            prefs.hardwareKeyEnabled = true
            swHwKey.isChecked = true
            updateKeyLabel()
            PttForegroundService.refreshKeepAlive(activity)
            onSettingsChanged()
            Toast.makeText(activity, "已绑定：音量加键", Toast.LENGTH_SHORT).show()
        }
        btnCustom.setOnClickListener {
            // dialog is declared before startCapture so the capture callback can dismiss it. It is
            // assigned right after, so the callback sees null only if it runs before that
            // assignment.
            var dialog: AlertDialog? = null
            // The capture callback stores the key code and enables the hardware key the same way
            // the volume buttons do, then closes the prompt.
            KeyCaptureBus.startCapture { keyCode ->
                prefs.hardwareKeyCode = keyCode
                prefs.hardwareKeyEnabled = true
                swHwKey.isChecked = true
                updateKeyLabel()
                PttForegroundService.refreshKeepAlive(activity)
                onSettingsChanged()
                // Also dismiss the dialog if shown
                dialog?.dismiss()
            }
            dialog = AlertDialog.Builder(activity)
                .setTitle("请按下要绑定的实体按键")
                .setMessage("例如：音量键、耳机线控键、三防机侧边 PTT 键、相机键等。\n\n请直接按一下目标实体键…")
                .setNegativeButton("取消") { _, _ -> KeyCaptureBus.stopCapture() }
                .setOnDismissListener { KeyCaptureBus.stopCapture() }
                .create()
            // Only ACTION_DOWN events reach deliverKey, so one press gives one delivery. Back,
            // Home and Power return false and keep their normal handling, which lets Back close
            // the prompt. Every other key is handed to KeyCaptureBus.deliverKey and consumed so
            // the dialog does not process it further.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
                    || keyCode == KeyEvent.KEYCODE_POWER) return@setOnKeyListener false
                KeyCaptureBus.deliverKey(keyCode)
                true
            }
            dialog.show()
        }

        // Build checklist
        val dp = activity.resources.displayMetrics.density
        checklistContainer.removeAllViews()
        val hasMic = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        // Below API 33, notifications need no runtime permission, so they count as granted.
        val hasNotif = Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        val pm = activity.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
        // isIgnoringBatteryOptimizations reports whether this package is exempt from battery
        // optimisation.
        val hasBatteryIgnored = pm.isIgnoringBatteryOptimizations(activity.packageName)
        val hasAccessibility = PttAccessibilityService.isEnabledInSettings(activity)

        // Adds one checklist row. The title is prefixed with a check mark or an exclamation mark
        // and colored by ok. The button shows a fixed done label when ok and btnLabel otherwise.
        // It stays clickable either way, so onAction can still open the settings page for an item
        // that is already done.
        fun addCheckRow(title: String, desc: String, ok: Boolean, btnLabel: String, onAction: () -> Unit) {
            val row = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, (8*dp).toInt(), 0, (8*dp).toInt())
            }
            val txt = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            txt.addView(android.widget.TextView(activity).apply {
                this.text = (if (ok) "✓" else "!") + "  $title"
                setTextColor(if (ok) 0xFF10B981.toInt() else 0xFFF59E0B.toInt())
                textSize = 14f; setTypeface(null, android.graphics.Typeface.BOLD)
            })
            txt.addView(android.widget.TextView(activity).apply {
                this.text = desc; setTextColor(0xFF94A3B8.toInt()); textSize = 12f
                setPadding(0, (2*dp).toInt(), 0, 0)
            })
            row.addView(txt)
            // The three-argument constructor applies the outlined button style through the
            // Material theme attribute.
            row.addView(MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                this.text = if (ok) "已开启" else btnLabel
                textSize = 12f; cornerRadius = (10*dp).toInt()
                setTextColor(if (ok) 0xFF10B981.toInt() else 0xFFFF6B2B.toInt())
                setOnClickListener { onAction() }
            })
            checklistContainer.addView(row)
        }

        addCheckRow(
            "无障碍实体按键监听（锁屏核心）",
            "开启后，在锁屏或任何界面按住设定实体键即可直接对讲，且不改变系统音量",
            hasAccessibility, "去开启"
        ) {
            dlg.dismiss()
            // The generic accessibility settings list opens here because the user must switch the
            // service on there; the toast tells them which entry to look for.
            activity.startActivity(android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
            Toast.makeText(activity, "请在无障碍设置中找到「波频对讲」并开启", Toast.LENGTH_LONG).show()
        }
        addCheckRow(
            "忽略电池优化（后台防杀核心）",
            "防止系统锁屏休眠断开对讲长连接，确保消息即时播报",
            hasBatteryIgnored, "一键放行"
        ) {
            dlg.dismiss()
            // The per-package request dialog is tried first. If starting it throws, for example
            // when no activity handles that intent, the general battery optimisation list opens
            // instead.
            try {
                activity.startActivity(android.content.Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    android.net.Uri.parse("package:${activity.packageName}")
                ))
            } catch (_: Throwable) {
                activity.startActivity(android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
        // Microphone and notification permissions share one row, which counts as done only when
        // both are granted.
        addCheckRow(
            "麦克风与消息通知权限",
            if (hasMic && hasNotif) "麦克风与通知权限均已授权" else "请确保允许录音和通知权限",
            hasMic && hasNotif, "应用设置"
        ) {
            dlg.dismiss()
            // Opens this app's details page, where the user can grant the permissions by hand.
            activity.startActivity(android.content.Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", activity.packageName, null)
            ))
        }

        dlg.show()
    }
}
