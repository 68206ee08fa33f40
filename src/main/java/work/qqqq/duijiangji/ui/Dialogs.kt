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
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.qqqq.duijiangji.BuildConfig
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.data.AppVersionInfo
import work.qqqq.duijiangji.data.GroupSummary
import work.qqqq.duijiangji.databinding.SheetGroupInfoBinding
import work.qqqq.duijiangji.databinding.SheetPermissionsBinding
import work.qqqq.duijiangji.databinding.SheetSettingsBinding
import work.qqqq.duijiangji.databinding.SheetSetupGuideBinding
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
                    editNicknameAction(app, newName, activity)
                    app.prefs.nickname = newName
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Bottom sheet that creates a group from a name, a description and the approval switch. On
     * success the group list is refreshed, the server's new group is selected in app.repo and the
     * sheet closes before onCreated receives it.
     */
    fun showCreateGroupSheet(activity: AppCompatActivity, onCreated: (GroupSummary) -> Unit) {
        val app = WavePttApp.instance
        val dlg = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_create_group, null)
        dlg.setContentView(view)

        val etName = view.findViewById<TextInputEditText>(R.id.etGroupName)
        val etDesc = view.findViewById<TextInputEditText>(R.id.etGroupDesc)
        val btnSubmit = view.findViewById<MaterialButton>(R.id.btnSubmitCreate)

        view.findViewById<View>(R.id.btnCloseSheet).setOnClickListener { dlg.dismiss() }
        btnSubmit.setOnClickListener(CreateGroupClickListener(etName, activity, etDesc, view as LinearLayout, app, dlg, onCreated))
        dlg.show()
    }

    /**
     * The create sheet's submit button (CreateGroupClickListener): etName holds the name, etDesc
     * the description, sheet is the sheet with its approval switch, and v is the button itself.
     */
    fun onCreateClick(
        etName: TextInputEditText, activity: AppCompatActivity, etDesc: TextView, sheet: LinearLayout,
        app: WavePttApp, dlg: BottomSheetDialog, onCreated: (GroupSummary) -> Unit, v: View,
    ) {
        val btnSubmit = v as MaterialButton
        val swApprove = sheet.findViewById<MaterialSwitch>(R.id.swRequireApproval)
        val name = etName.text?.toString()?.trim() ?: ""
        val desc = etDesc.text?.toString()?.trim() ?: ""
        // An empty or whitespace-only name is rejected before any request is sent, so the
        // button is never disabled for an invalid form.
        if (name.isBlank()) {
            Toast.makeText(activity, "请输入群组名称", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button while the request runs stops a second tap from sending a second
        // create request. Only the failure path re-enables it, because on success the sheet is
        // dismissed.
        btnSubmit.isEnabled = false
        btnSubmit.text = "正在创建..."
        activity.lifecycleScope.launch {
            createGroupSheetAction(app, name, desc, swApprove, dlg, activity, onCreated, btnSubmit)
        }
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

        val onSearch = InputSubmitClickListener(etQuery, activity, tvHint, container, app, dlg, onJoined)
        view.findViewById<View>(R.id.btnCloseSheet).setOnClickListener { dlg.dismiss() }
        btnSearch.setOnClickListener(onSearch)
        // Only IME_ACTION_SEARCH is consumed. Other editor actions return false so their default
        // handling still runs.
        etQuery.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) { onSearch.onClick(btnSearch); true } else false
        }
        dlg.show()
    }

    /**
     * Runs from both the Search button and the keyboard's search action. Old rows are cleared
     * before the request and again when its results arrive, so the rows of an earlier search
     * still in flight never mix with a new one. lifecycleScope
     * dispatches on the main thread, which is why the hint and rows are changed directly
     * inside the coroutine.
     * InputSubmitClickListener carries the sheet's views and callback here.
     */
    fun onInputSubmitClick(
        etQuery: TextInputEditText, activity: AppCompatActivity, tvHint: TextView, container: LinearLayout,
        app: WavePttApp, dlg: BottomSheetDialog, onJoined: (String) -> Unit, view: View,
    ) {
        val q = etQuery.text?.toString()?.trim() ?: ""
        if (q.isBlank()) { Toast.makeText(activity, "请输入群号或群名称", Toast.LENGTH_SHORT).show(); return }
        tvHint.text = "正在搜索..."
        container.removeAllViews()
        activity.lifecycleScope.launch {
            runCatching {
                val results = app.api.searchGroups(q)
                container.removeAllViews()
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
                                    promptJoinNote(activity, r.name, JoinWithNoteAction(activity, r, btn, dlg, onJoined))
                                } else {
                                    submitJoin(activity, r.id, "", btn, DismissOnJoinedCallback(dlg, onJoined, r))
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
     * disabled at once so repeated taps cannot send the request again. Status "joined" refreshes
     * and selects the group and reports true. Any other status is taken as waiting for approval: the button is
     * relabelled, stays disabled, and false is reported. A failed call re-enables the button and
     * shows the error message, and onDone is not called at all.
     */
    internal fun submitJoin(activity: AppCompatActivity, groupId: String, note: String, btn: MaterialButton, onDone: (Boolean) -> Unit) {
        val app = WavePttApp.instance
        btn.isEnabled = false
        activity.lifecycleScope.launch { submitJoinRequest(app, groupId, note, activity, onDone, btn) }
    }

    /**
     * Bottom sheet for one group (sheet_group_info). showGroupInfoSheetLoadData fills it from one
     * server snapshot through loadGroupInfo; every action there reloads it the same way.
     */
    fun showGroupInfoSheet(activity: AppCompatActivity, groupId: String) {
        val app = WavePttApp.instance
        val dlg = BottomSheetDialog(activity)
        val b = SheetGroupInfoBinding.inflate(LayoutInflater.from(activity))
        dlg.setContentView(b.root)
        b.btnCloseSheet.setOnClickListener { dlg.dismiss() }
        showGroupInfoSheetLoadData(
            activity, app, groupId, b.tvInfoGroupName, b.tvInfoGroupCode, b.tvInfoGroupDesc, b.btnCopyCode,
            b.btnSetPrimary, b.tvMyGroupNickHint, b.btnEditMyGroupNick, b.btnModeIntercom, b.btnModeNormal,
            b.btnEditGroupName, b.swOwnerRequireApproval, b.requestsContainer, b.sectionRequests,
            b.tvRequestsTitle, b.tvMembersTitle, b.membersContainer, b.btnDangerGroupAction, b.tvPrimaryHint,
            b.tvModeDesc, activity.resources.displayMetrics.density, dlg,
        )
        dlg.show()
    }

    /** (Re)loads the group sheet's views; it only launches, so callers never wait for it. */
    fun showGroupInfoSheetLoadData(
        activity: AppCompatActivity, app: WavePttApp, groupId: String,
        tvName: TextView, tvCode: TextView, tvDesc: TextView, btnCopy: MaterialButton,
        btnSetPrimary: MaterialButton, tvMyGroupNickHint: TextView, btnEditMyGroupNick: MaterialButton,
        btnModeIntercom: MaterialButton, btnModeNormal: MaterialButton, btnEditGroupName: TextView,
        swRequireApproval: MaterialSwitch, requestsContainer: LinearLayout, sectionRequests: LinearLayout,
        tvRequestsTitle: TextView, tvMembersTitle: TextView, membersContainer: LinearLayout,
        btnDanger: MaterialButton, tvPrimaryHint: TextView, tvModeDesc: TextView, dp: Float,
        dialog: BottomSheetDialog,
    ) {
        activity.lifecycleScope.launch {
            loadGroupInfo(
                app, groupId, tvName, tvCode, tvDesc, btnCopy, btnSetPrimary, tvMyGroupNickHint,
                btnEditMyGroupNick, btnModeIntercom, btnModeNormal, activity, btnEditGroupName,
                swRequireApproval, requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle,
                membersContainer, btnDanger, tvPrimaryHint, tvModeDesc, dp, dialog,
            )
        }
    }

    fun loadData(
        activity: AppCompatActivity, app: WavePttApp, groupId: String,
        tvName: TextView, tvCode: TextView, tvDesc: TextView, btnCopy: MaterialButton,
        btnSetPrimary: MaterialButton, tvMyGroupNickHint: TextView, btnEditMyGroupNick: MaterialButton,
        btnModeIntercom: MaterialButton, btnModeNormal: MaterialButton, btnEditGroupName: TextView,
        swRequireApproval: MaterialSwitch, requestsContainer: LinearLayout, sectionRequests: LinearLayout,
        tvRequestsTitle: TextView, tvMembersTitle: TextView, membersContainer: LinearLayout,
        btnDanger: MaterialButton, tvPrimaryHint: TextView, tvModeDesc: TextView, dp: Float,
        dialog: BottomSheetDialog,
    ) = showGroupInfoSheetLoadData(
        activity, app, groupId, tvName, tvCode, tvDesc, btnCopy, btnSetPrimary, tvMyGroupNickHint,
        btnEditMyGroupNick, btnModeIntercom, btnModeNormal, btnEditGroupName, swRequireApproval,
        requestsContainer, sectionRequests, tvRequestsTitle, tvMembersTitle, membersContainer, btnDanger,
        tvPrimaryHint, tvModeDesc, dp, dialog,
    )

    /** First character of the trimmed name, or fallback for a blank name. */
    fun avatarChar(name: String, fallback: String): String =
        name.trim().firstOrNull()?.toString() ?: fallback

    fun renderPrimaryButton(btn: MaterialButton, hint: TextView, isPrimary: Boolean) {
        btn.text = if (isPrimary) "★ 已是默认置顶群" else "设为默认置顶群"
        btn.isEnabled = !isPrimary
        hint.text = if (isPrimary) "打开应用时自动进入本群" else "设为默认后，打开应用时自动进入本群"
    }

    /** muted = normal mode (notify only); otherwise intercom mode (auto-play). */
    fun renderModeButtons(tvModeDesc: TextView, btnIntercom: MaterialButton, btnNormal: MaterialButton, muted: Boolean) {
        btnIntercom.alpha = if (muted) 0.45f else 1f
        btnNormal.alpha = if (muted) 1f else 0.45f
        tvModeDesc.text = if (muted) "普通模式：收到语音仅消息提醒，不自动外放" else "对讲模式：收到语音直接自动外放播报"
    }

    /** Sheet with one input: blank clears the group nickname (the server then uses the default). */
    fun showEditMyGroupNicknameSheet(
        activity: AppCompatActivity, groupId: String, groupName: String, current: String,
        defaultNick: String, onDone: () -> Unit,
    ) {
        val app = WavePttApp.instance
        showInputSheet(activity, "我在「$groupName」的昵称", current, "留空则使用默认网名：$defaultNick", "保存") { nick, dlg, _ ->
            runCatching { app.api.updateMyGroupNickname(groupId, nick) }
                .onSuccess {
                    Toast.makeText(activity, if (it.isBlank()) "已恢复默认网名" else "本群昵称已设为「$it」", Toast.LENGTH_SHORT).show()
                    dlg.dismiss(); onDone()
                }
                .onFailure { Toast.makeText(activity, "修改失败：${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }

    /** Sheet with one input for the owner's rename; its save button is a ConfirmClickListener. */
    fun showEditGroupNameSheet(activity: AppCompatActivity, groupId: String, currentName: String, onRenamed: () -> Unit) {
        val app = WavePttApp.instance
        val dlg = showInputSheet(activity, "修改群名", currentName, "输入新的群名称", "保存新群名", null)
        dlg.findViewById<MaterialButton>(android.R.id.button1)!!
            .setOnClickListener(ConfirmClickListener(activity, app, groupId, dlg, onRenamed))
    }

    /**
     * The rename sheet's save button (ConfirmClickListener): the new name is read from the sheet's
     * input, a blank one is refused before any request.
     */
    fun onConfirmClick(activity: AppCompatActivity, app: WavePttApp, groupId: String, dialog: BottomSheetDialog, onRenamed: () -> Unit, view: View) {
        val name = dialog.findViewById<TextView>(android.R.id.edit)?.text?.toString()?.trim().orEmpty()
        if (name.isBlank()) {
            Toast.makeText(activity, "群名不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val btn = view as MaterialButton
        btn.isEnabled = false
        activity.lifecycleScope.launch { renameGroupAction(app, groupId, name, activity, dialog, onRenamed, btn) }
    }

    /**
     * Shows a sheet with one input (android.R.id.edit) and one button (android.R.id.button1). With
     * onSubmit the button passes it the trimmed input; without, the caller wires the button.
     */
    private fun showInputSheet(
        activity: AppCompatActivity, title: String, value: String, hint: String, action: String,
        onSubmit: (suspend (String, BottomSheetDialog, MaterialButton) -> Unit)?,
    ): BottomSheetDialog {
        val dlg = BottomSheetDialog(activity)
        val dp = activity.resources.displayMetrics.density
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
        }
        box.addView(TextView(activity).apply { text = title; textSize = 16f })
        val input = TextInputEditText(activity).apply { id = android.R.id.edit; setText(value); this.hint = hint; setSingleLine(true) }
        box.addView(input)
        val btn = MaterialButton(activity).apply { id = android.R.id.button1; text = action }
        if (onSubmit != null) btn.setOnClickListener {
            btn.isEnabled = false
            activity.lifecycleScope.launch {
                onSubmit(input.text?.toString()?.trim().orEmpty(), dlg, btn)
                btn.isEnabled = true
            }
        }
        box.addView(btn)
        dlg.setContentView(box)
        dlg.show()
        return dlg
    }

    /** Shows the bound key through AppPrefs.keyCodeLabel; called again after every rebinding. */
    fun updateKeyLabel(tvBoundKey: TextView, prefs: AppPrefs) {
        tvBoundKey.text = "当前绑定按键：${AppPrefs.keyCodeLabel(prefs.hardwareKeyCode)}"
    }

    /**
     * Binds keyCode as the talk key and marks its bind button. Binding a key also enables the
     * hardware key. If the switch was off, setting isChecked fires its listener, which stores the
     * same pref and runs the refresh and callback once more. In that case both run twice.
     */
    fun selectHardwareKey(
        prefs: AppPrefs, swHwEnabled: MaterialSwitch, activity: AppCompatActivity, onSettingsChanged: () -> Unit,
        tvBoundKey: TextView, btnVolDown: MaterialButton, btnVolUp: MaterialButton, btnPower: MaterialButton,
        btnCustom: MaterialButton, accent: Int, inactiveText: Int, strokeColor: Int, keyCode: Int, message: String,
    ) {
        prefs.hardwareKeyCode = keyCode
        prefs.hardwareKeyEnabled = true
        swHwEnabled.isChecked = true
        updateKeyLabel(tvBoundKey, prefs)
        markKeyButton(keyCode, btnVolDown, btnVolUp, btnPower, btnCustom, accent, inactiveText, strokeColor)
        PttForegroundService.refreshKeepAlive(activity)
        onSettingsChanged()
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The settings sheet's volume down, volume up and power buttons (BindKeyClickListener):
     * the clicked button names the key, and the sheet's other bind buttons are found beside it.
     */
    fun onBindKeyClick(prefs: AppPrefs, swHwEnabled: MaterialSwitch, activity: AppCompatActivity, onChanged: () -> Unit, tvBoundKey: TextView, v: View) {
        val keyCode = when (v.id) {
            R.id.btnBindVolUp -> KeyEvent.KEYCODE_VOLUME_UP
            R.id.btnBindPower -> KeyEvent.KEYCODE_POWER
            else -> KeyEvent.KEYCODE_VOLUME_DOWN
        }
        val root = v.rootView
        selectHardwareKey(
            prefs, swHwEnabled, activity, onChanged, tvBoundKey,
            root.findViewById(R.id.btnBindVolDown), root.findViewById(R.id.btnBindVolUp),
            root.findViewById(R.id.btnBindPower), root.findViewById(R.id.btnBindCustom),
            ThemeHelper.accentColor(activity), ContextCompat.getColor(activity, R.color.text_secondary),
            ContextCompat.getColor(activity, R.color.stroke_subtle), keyCode, "已绑定：${AppPrefs.keyCodeLabel(keyCode)}",
        )
    }

    /** Volume down, volume up and power have their own button; any other key marks the custom one. */
    private fun markKeyButton(
        keyCode: Int, btnVolDown: MaterialButton, btnVolUp: MaterialButton, btnPower: MaterialButton,
        btnCustom: MaterialButton, accent: Int, inactiveText: Int, strokeColor: Int,
    ) {
        val selected = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> btnVolDown
            KeyEvent.KEYCODE_VOLUME_UP -> btnVolUp
            KeyEvent.KEYCODE_POWER -> btnPower
            else -> btnCustom
        }
        markSelected(selected, listOf(btnVolDown, btnVolUp, btnPower, btnCustom), accent, inactiveText, strokeColor)
    }

    private fun markSelected(selected: MaterialButton?, all: Collection<MaterialButton>, accent: Int, inactiveText: Int, strokeColor: Int) {
        for (btn in all) {
            btn.setTextColor(if (btn === selected) accent else inactiveText)
            btn.strokeColor = android.content.res.ColorStateList.valueOf(if (btn === selected) accent else strokeColor)
        }
    }

    /** Sheet for a newer version: its notes and a download button that opens download_url. */
    fun showUpdateAvailableSheet(activity: AppCompatActivity, curVerName: String, info: AppVersionInfo) {
        val dlg = BottomSheetDialog(activity)
        val dp = activity.resources.displayMetrics.density
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
        }
        box.addView(TextView(activity).apply {
            text = "发现新版本 v${info.versionName}"; textSize = 17f; setTypeface(null, android.graphics.Typeface.BOLD)
        })
        box.addView(TextView(activity).apply {
            text = "当前版本 v$curVerName" + if (info.updatedAt.isNotBlank()) " · 更新于 ${info.updatedAt}" else ""
            textSize = 12f; setPadding(0, (4 * dp).toInt(), 0, (10 * dp).toInt())
        })
        if (info.releaseNotes.isNotBlank()) box.addView(TextView(activity).apply { text = info.releaseNotes; textSize = 14f })
        box.addView(MaterialButton(activity).apply {
            text = "立即下载更新"
            setOnClickListener {
                runCatching {
                    activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(info.downloadUrl)))
                }.onFailure { Toast.makeText(activity, "无法打开下载链接", Toast.LENGTH_SHORT).show() }
                dlg.dismiss()
            }
        })
        dlg.setContentView(box)
        dlg.show()
    }

    /**
     * Permissions sheet: required rows (microphone, notifications) and optional ones (the
     * accessibility key listener, battery optimisation), each with its state and a button to the
     * system screen; the guide button opens the setup guide.
     */
    fun showPermissionsSheet(activity: AppCompatActivity) {
        val dlg = BottomSheetDialog(activity)
        val b = SheetPermissionsBinding.inflate(LayoutInflater.from(activity))
        dlg.setContentView(b.root)
        b.btnCloseSheet.setOnClickListener { dlg.dismiss() }
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val pm = activity.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
        addCheckRow(
            activity, b.requiredPermsContainer, "麦克风录音权限", "按住说话时录制语音",
            granted(Manifest.permission.RECORD_AUDIO), "去授权", AppDetailsAction(dlg, activity),
        )
        addCheckRow(
            activity, b.requiredPermsContainer, "消息通知权限", "后台收到语音、入群申请时通知你",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS), "去开启",
            PermissionsSheetSettingsAction(activity, dlg),
        )
        addCheckRow(
            activity, b.optionalPermsContainer, "无障碍实体按键监听", "锁屏或其他界面按住实体键即可对讲",
            PttAccessibilityService.isEnabledInSettings(activity), "去开启", AccessibilityAction(dlg, activity),
        )
        addCheckRow(
            activity, b.optionalPermsContainer, "忽略电池优化", "防止锁屏休眠断开对讲长连接",
            pm.isIgnoringBatteryOptimizations(activity.packageName), "一键放行", BatteryOptimizationAction(dlg, activity),
        )
        b.btnOpenSetupGuide.setOnClickListener { dlg.dismiss(); showSetupGuideSheet(activity) }
        dlg.show()
    }

    /** Setup guide: one button per system screen the app needs (Open*Settings). */
    fun showSetupGuideSheet(activity: AppCompatActivity) {
        val dlg = BottomSheetDialog(activity)
        val b = SheetSetupGuideBinding.inflate(LayoutInflater.from(activity))
        dlg.setContentView(b.root)
        b.btnCloseSheet.setOnClickListener { dlg.dismiss() }
        val actions = mapOf(
            b.btnGuideAccessibility to OpenAccessibilitySettings(activity, dlg),
            b.btnGuideBatteryOpt to OpenBatteryOptSettings(activity, dlg),
            b.btnGuideBgRun to OpenBackgroundRunSettings(activity, dlg),
            b.btnGuideAppDetails to OpenAppDetailsSettings(activity, dlg),
            b.btnGuideNotifSettings to PermissionsSheetSettingsAction(activity, dlg),
        )
        for ((btn, action) in actions) btn.setOnClickListener { action() }
        dlg.show()
    }

    /**
     * The generic accessibility settings list opens here because the user must switch the
     * service on there; the toast tells them which entry to look for.
     */
    fun openAccessibilitySettings(activity: AppCompatActivity) {
        activity.startActivity(android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
        Toast.makeText(activity, "请在无障碍设置中找到「波频对讲」并开启", Toast.LENGTH_LONG).show()
    }

    /**
     * The per-package request dialog is tried first. If starting it throws, for example when no
     * activity handles that intent, the general battery optimisation list opens instead.
     */
    fun openBatteryOptSettings(activity: AppCompatActivity) {
        try {
            activity.startActivity(android.content.Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:${activity.packageName}")
            ))
        } catch (_: Throwable) {
            activity.startActivity(android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    /**
     * Opens this app's details page, where the user can grant the permissions by hand; fallback
     * says it stands in for a screen this system does not have.
     */
    fun openAppDetailsSettings(activity: AppCompatActivity, fallback: Boolean) {
        activity.startActivity(android.content.Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.fromParts("package", activity.packageName, null)
        ))
        if (fallback) Toast.makeText(activity, "未找到对应的系统设置，已打开应用详情", Toast.LENGTH_LONG).show()
    }

    /** Background data for this app (data saver), else the app's details page. */
    fun openBackgroundRunSettings(activity: AppCompatActivity) {
        runCatching {
            activity.startActivity(android.content.Intent(
                android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                android.net.Uri.parse("package:${activity.packageName}")
            ))
        }.onFailure { openAppDetailsSettings(activity, true) }
    }

    /** This app's notification settings, else the app's details page. */
    fun openNotificationSettings(activity: AppCompatActivity) {
        runCatching {
            activity.startActivity(android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName))
        }.onFailure { openAppDetailsSettings(activity, true) }
    }

    /**
     * Adds one checklist row (settings checklist, permissions sheet). The title is prefixed with a
     * check mark or an exclamation mark and colored by ok. The button shows a fixed done label when
     * ok and btnLabel otherwise. It stays clickable either way, so onAction can still open the
     * settings page for an item that is already done.
     */
    private fun addCheckRow(
        activity: AppCompatActivity, container: LinearLayout,
        title: String, desc: String, ok: Boolean, btnLabel: String, onAction: () -> Unit,
    ) {
        val dp = activity.resources.displayMetrics.density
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
        container.addView(row)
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
        val b = SheetSettingsBinding.inflate(LayoutInflater.from(activity))
        val view = b.root
        dlg.setContentView(view)

        val swHwKey = view.findViewById<MaterialSwitch>(R.id.swHwKeyEnabled)
        val tvBoundKey = view.findViewById<TextView>(R.id.tvCurrentBoundKey)
        val btnVolDown = view.findViewById<MaterialButton>(R.id.btnBindVolDown)
        val btnVolUp = view.findViewById<MaterialButton>(R.id.btnBindVolUp)
        val btnPower = b.btnBindPower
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

        // The bind buttons mark the bound key in the accent colour, the others in the inactive ones.
        val accent = ThemeHelper.accentColor(activity)
        val inactiveText = ContextCompat.getColor(activity, R.color.text_secondary)
        val strokeColor = ContextCompat.getColor(activity, R.color.stroke_subtle)
        updateKeyLabel(tvBoundKey, prefs)
        markKeyButton(prefs.hardwareKeyCode, btnVolDown, btnVolUp, btnPower, btnCustom, accent, inactiveText, strokeColor)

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

        // Volume down, volume up and power bind through onBindKeyClick (see selectHardwareKey).
        val bindKey = BindKeyClickListener(prefs, swHwKey, activity, onSettingsChanged, tvBoundKey)
        btnVolDown.setOnClickListener(bindKey)
        btnVolUp.setOnClickListener(bindKey)
        btnPower.setOnClickListener(bindKey)
        btnCustom.setOnClickListener {
            // dialog is declared before startCapture so the capture callback can dismiss it. It is
            // assigned right after, so the callback sees null only if it runs before that
            // assignment.
            val dialog = AtomicReference<AlertDialog?>()
            // The capture callback (HardwareKeyCapture) binds the key the same way the other bind
            // buttons do, then closes the prompt.
            KeyCaptureBus.startCapture(HardwareKeyCapture(
                activity, dialog, prefs, swHwKey, onSettingsChanged, tvBoundKey,
                btnVolDown, btnVolUp, btnPower, btnCustom, accent, inactiveText, strokeColor,
            ))
            dialog.set(AlertDialog.Builder(activity)
                .setTitle("请按下要绑定的实体按键")
                .setMessage("例如：音量键、耳机线控键、三防机侧边 PTT 键、相机键等。\n\n请直接按一下目标实体键…")
                .setNegativeButton("取消") { _, _ -> KeyCaptureBus.stopCapture() }
                .setOnDismissListener { KeyCaptureBus.stopCapture() }
                .create())
            // Only ACTION_DOWN events reach deliverKey, so one press gives one delivery. Back,
            // Home and Power return false and keep their normal handling, which lets Back close
            // the prompt. Every other key is handed to KeyCaptureBus.deliverKey and consumed so
            // the dialog does not process it further.
            dialog.get()!!.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
                    || keyCode == KeyEvent.KEYCODE_POWER) return@setOnKeyListener false
                KeyCaptureBus.deliverKey(keyCode)
                true
            }
            dialog.get()!!.show()
        }

        // Theme: day, night or by the clock. ThemeHelper.applyTheme switches AppCompat's night
        // mode, which re-themes the activity when the mode it resolves to changes: the sheet
        // closes first then.
        val themeButtons = mapOf(
            ThemeHelper.MODE_DAY to b.btnThemeDay, ThemeHelper.MODE_NIGHT to b.btnThemeNight,
            ThemeHelper.MODE_AUTO_TIME to b.btnThemeAuto,
        )
        fun renderTheme() {
            b.tvThemeDesc.text = "主题：${ThemeHelper.label(prefs.themeMode)}"
            markSelected(themeButtons[prefs.themeMode], themeButtons.values, accent, inactiveText, strokeColor)
        }
        renderTheme()
        for ((mode, btn) in themeButtons) btn.setOnClickListener {
            prefs.themeMode = mode
            renderTheme()
            val before = AppCompatDelegate.getDefaultNightMode()
            ThemeHelper.applyTheme(prefs)
            if (AppCompatDelegate.getDefaultNightMode() != before) dlg.dismiss()
        }

        // Accent colour: one swatch per palette, the current one ticked. The palette is a theme
        // style set when the activity is created, so a new choice closes the sheet and recreates it.
        val dp = activity.resources.displayMetrics.density
        val palette = ThemeHelper.currentPalette(prefs)
        b.tvAccentLabel.text = "强调色：${palette.label}"
        for (p in ThemeHelper.palettes) {
            b.accentSwatchesContainer.addView(TextView(activity).apply {
                text = if (p.key == palette.key) "✓" else ""
                contentDescription = p.label
                gravity = android.view.Gravity.CENTER
                setTextColor(android.graphics.Color.WHITE)
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(android.graphics.Color.parseColor(p.hex))
                }
                layoutParams = LinearLayout.LayoutParams((32 * dp).toInt(), (32 * dp).toInt()).apply { marginEnd = (10 * dp).toInt() }
                setOnClickListener {
                    prefs.accentTheme = p.key
                    dlg.dismiss()
                    activity.recreate()
                }
            })
        }

        // Auto-play repeat count (1-3) and volume boost (1-10); AppPrefs keeps both in range and
        // the playback queue reads them for each message.
        val repeatButtons = listOf(b.btnRepeat1, b.btnRepeat2, b.btnRepeat3)
        fun renderRepeat() {
            b.tvRepeatLabel.text = "自动播报次数：${prefs.autoPlayRepeatCount} 次"
            markSelected(repeatButtons[prefs.autoPlayRepeatCount - 1], repeatButtons, accent, inactiveText, strokeColor)
        }
        renderRepeat()
        repeatButtons.forEachIndexed { i, btn -> btn.setOnClickListener { prefs.autoPlayRepeatCount = i + 1; renderRepeat() } }
        b.sliderVolumeBoost.value = prefs.volumeBoostMultiplier.toFloat()
        b.tvVolumeBoostLabel.text = "播放音量放大：${prefs.volumeBoostMultiplier} 倍"
        b.sliderVolumeBoost.addOnChangeListener { _, value, _ ->
            prefs.volumeBoostMultiplier = value.toInt()
            b.tvVolumeBoostLabel.text = "播放音量放大：${prefs.volumeBoostMultiplier} 倍"
        }

        // Check for update: the button waits on the server; a newer version swaps this sheet
        // for the update sheet (checkForUpdate).
        b.btnCheckUpdate.text = "检查更新（当前 v${BuildConfig.VERSION_NAME}）"
        b.btnCheckUpdate.setOnClickListener {
            b.btnCheckUpdate.isEnabled = false
            b.btnCheckUpdate.text = "正在检查更新…"
            activity.lifecycleScope.launch {
                checkForUpdate(WavePttApp.instance, b.btnCheckUpdate, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, dlg, activity)
            }
        }
        b.btnGoPermissions.setOnClickListener { dlg.dismiss(); showPermissionsSheet(activity) }
        b.btnCloseSheet.setOnClickListener { dlg.dismiss() }

        // Build checklist
        checklistContainer.removeAllViews()
        val hasMic = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        // Below API 33, notifications need no runtime permission, so they count as granted.
        val hasNotif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        val pm = activity.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
        // isIgnoringBatteryOptimizations reports whether this package is exempt from battery
        // optimisation.
        val hasBatteryIgnored = pm.isIgnoringBatteryOptimizations(activity.packageName)
        val hasAccessibility = PttAccessibilityService.isEnabledInSettings(activity)

        addCheckRow(
            activity, checklistContainer,
            "无障碍实体按键监听（锁屏核心）",
            "开启后，在锁屏或任何界面按住设定实体键即可直接对讲，且不改变系统音量",
            hasAccessibility, "去开启", OpenAccessibilitySettings(activity, dlg),
        )
        addCheckRow(
            activity, checklistContainer,
            "忽略电池优化（后台防杀核心）",
            "防止系统锁屏休眠断开对讲长连接，确保消息即时播报",
            hasBatteryIgnored, "一键放行", OpenBatteryOptSettings(activity, dlg),
        )
        // Microphone and notification permissions share one row, which counts as done only when
        // both are granted.
        addCheckRow(
            activity, checklistContainer,
            "麦克风与消息通知权限",
            if (hasMic && hasNotif) "麦克风与通知权限均已授权" else "请确保允许录音和通知权限",
            hasMic && hasNotif, "应用设置", OpenAppDetailsSettings(activity, dlg),
        )

        dlg.show()
    }

    // ─── Group call sheet ────────────────────────────────────────────────────

    /**
     * Group call sheet (sheet_group_call) for one group. Before joining it shows who is in the call
     * and "join or start"; in the call it has mute, speaker, the call volume (-12..+24 dB) and its
     * reset, hang up and minimise, and a tap on a participant mutes them for this user only.
     * groupCallStateJob redraws it on every call change and groupCallTickJob every second (the
     * elapsed time); both end when the sheet is dismissed. Minimise only closes the sheet.
     */
    fun showGroupCallSheet(activity: AppCompatActivity, groupId: String) {
        val app = WavePttApp.instance
        val dlg = BottomSheetDialog(activity)
        val b = work.qqqq.duijiangji.databinding.SheetGroupCallBinding.inflate(LayoutInflater.from(activity))
        dlg.setContentView(b.root)
        val dp = activity.resources.displayMetrics.density
        val groupName = app.repo.groups.value.firstOrNull { it.id == groupId }?.name.orEmpty()
        b.tvCallSheetTitle.text = "群通话 · $groupName"

        b.btnJoinOrStartCall.setOnClickListener { app.callManager.joinCall(groupId, groupName) }
        b.btnCallMuteWrap.setOnClickListener { app.callManager.toggleMute() }
        b.btnCallSpeakerWrap.setOnClickListener { app.callManager.toggleSpeaker() }
        b.btnCallHangupWrap.setOnClickListener {
            app.callManager.leaveCall(notifyUser = true)
            dlg.dismiss()
        }
        b.btnCallMinimize.setOnClickListener { dlg.dismiss() }
        // Only the user's own moves are applied; renderSheet setting the value is not.
        b.sliderCallVolume.addOnChangeListener { _, value, fromUser ->
            if (fromUser) app.callManager.setCallVolumeDb(value.toInt())
        }
        b.btnCallVolumeReset.setOnClickListener { app.callManager.setCallVolumeDb(0) }

        val jobs = listOf(
            activity.lifecycleScope.launch {
                groupCallStateJob(app, groupId, b.tvCallSheetSub, b.btnCallMinimize, b.tvCallPrivacyHint, b.callPreJoinControls, b.callActiveControls, b.callVolumeCard, b.tvCallMuteMemberHint, b.sliderCallVolume, b.tvCallVolumeValue, b.btnCallVolumeReset, b.ivCallMute, b.tvCallMuteLabel, activity, b.btnCallMuteBg, b.ivCallSpeaker, b.tvCallSpeakerLabel, b.btnCallSpeakerBg, b.btnJoinOrStartCall, b.callParticipantsContainer, dp)
            },
            activity.lifecycleScope.launch {
                groupCallTickJob(app, groupId, b.tvCallSheetSub, b.btnCallMinimize, b.tvCallPrivacyHint, b.callPreJoinControls, b.callActiveControls, b.callVolumeCard, b.tvCallMuteMemberHint, b.sliderCallVolume, b.tvCallVolumeValue, b.btnCallVolumeReset, b.ivCallMute, b.tvCallMuteLabel, activity, b.btnCallMuteBg, b.ivCallSpeaker, b.tvCallSpeakerLabel, b.btnCallSpeakerBg, b.btnJoinOrStartCall, b.callParticipantsContainer, dp)
            },
        )
        dlg.setOnDismissListener { jobs.forEach { it.cancel() } }
        dlg.show()
    }

    /**
     * Draws the call sheet from this group's live call (repo.groupCallsByGroup) and the user's own
     * call state (repo.myCallState): the status line with the count and elapsed time, pre-join or
     * in-call controls, the mute and speaker buttons, the volume and one row per participant with
     * speaking and muted marks. Rows are taps to mute that participant locally while in the call.
     */
    fun renderSheet(
        app: WavePttApp, groupId: String, tvSub: TextView, btnMinimize: TextView, tvPrivacyHint: TextView,
        preJoinControls: LinearLayout, activeControls: LinearLayout, callVolumeCard: LinearLayout,
        tvMuteMemberHint: TextView, sliderCallVolume: com.google.android.material.slider.Slider,
        tvCallVolumeValue: TextView, btnCallVolumeReset: TextView, ivMute: android.widget.ImageView,
        tvMuteLabel: TextView, activity: AppCompatActivity, btnMuteBg: android.widget.FrameLayout,
        ivSpeaker: android.widget.ImageView, tvSpeakerLabel: TextView, btnSpeakerBg: android.widget.FrameLayout,
        btnJoinOrStart: MaterialButton, participantsContainer: LinearLayout, dp: Float,
    ) {
        val call = app.repo.groupCallsByGroup.value[groupId]
        val me = app.repo.myCallState.value
        val inCall = me.groupId == groupId
        val parts = call?.safeParticipants.orEmpty()
        // Elapsed time counts from the user's own join while in the call, else from the call's start.
        val since = if (inCall) me.joinedAtMs else call?.startedAt ?: 0L
        val secs = ((System.currentTimeMillis() - since) / 1000).coerceAtLeast(0)
        val elapsed = "%02d:%02d".format(secs / 60, secs % 60)
        tvSub.text = when {
            inCall && !me.connected -> "正在连接通话…"
            inCall -> "通话中 · ${parts.size}人 · $elapsed"
            call != null -> "${parts.joinToString("、", transform = ParticipantNicknameFunction)} 正在通话 · 已进行 $elapsed"
            else -> "本群暂无进行中的通话"
        }
        btnMinimize.visibility = if (inCall) View.VISIBLE else View.GONE
        preJoinControls.visibility = if (inCall) View.GONE else View.VISIBLE
        activeControls.visibility = if (inCall) View.VISIBLE else View.GONE
        callVolumeCard.visibility = if (inCall) View.VISIBLE else View.GONE
        tvMuteMemberHint.visibility = if (inCall && parts.size > 1) View.VISIBLE else View.GONE
        tvPrivacyHint.text = "仅加入通话的成员能听到彼此，未加入听不到通话"
        btnJoinOrStart.text = if (call != null) "加入通话（${parts.size}人）" else "发起群通话"

        if (sliderCallVolume.value != me.volumeDb.toFloat()) sliderCallVolume.value = me.volumeDb.toFloat()
        tvCallVolumeValue.text = "通话音量 ${if (me.volumeDb > 0) "+" else ""}${me.volumeDb} dB"
        btnCallVolumeReset.alpha = if (me.volumeDb == 0) 0.4f else 1f

        ivMute.setImageResource(if (me.muted) R.drawable.ic_mic_off else R.drawable.ic_mic_on)
        tvMuteLabel.text = if (me.muted) "已静音" else "静音"
        btnMuteBg.setBackgroundResource(if (me.muted) R.drawable.bg_badge_red else R.drawable.bg_pill_dark)
        ivSpeaker.setImageResource(if (me.speakerOn) R.drawable.ic_volume_on else R.drawable.ic_earpiece)
        tvSpeakerLabel.text = if (me.speakerOn) "扬声器" else "听筒"
        btnSpeakerBg.setBackgroundResource(if (me.speakerOn) R.drawable.bg_circle_orange else R.drawable.bg_pill_dark)

        participantsContainer.removeAllViews()
        for (p in parts) {
            val self = p.userId == app.prefs.userId
            val marks = listOfNotNull(
                "说话中".takeIf { p.speaking },
                "已闭麦".takeIf { p.muted },
                "已对其静音".takeIf { p.userId in me.locallyMutedUserIds },
            )
            participantsContainer.addView(TextView(activity).apply {
                text = "● ${ParticipantNicknameFunction(p)}${if (self) "（我）" else ""}" + marks.joinToString("") { " · $it" }
                setTextColor(if (p.speaking) 0xFF10B981.toInt() else ContextCompat.getColor(activity, R.color.text_primary))
                textSize = 14f
                setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
                if (inCall && !self) setOnClickListener { app.callManager.toggleLocalMuteUser(p.userId) }
            })
        }
    }
}
