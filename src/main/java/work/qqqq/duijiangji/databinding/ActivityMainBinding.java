/*
 * Gives typed, non-null access to every view in the activity_main layout that the screen's code
 * works with, so those views are read as fields rather than looked up by id each time. Both
 * inflate overloads load the layout and hand its root to bind. bind finds each required id below
 * the root, casts the root itself to DrawerLayout, and builds an instance only when every lookup
 * succeeds. An instance holds nothing but these final references, each set once. A layout lacking
 * any required id makes bind throw instead of returning a partial binding.
 */
package work.qqqq.duijiangji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import work.qqqq.duijiangji.R;
import work.qqqq.duijiangji.ui.PttButtonView;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * that route is what guarantees every field is non-null.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind fills it by casting the view it was given, so whatever view is
     * bound must be a DrawerLayout.
     */
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final TextView btnCallBannerAction;

    @NonNull
    public final TextView btnCallBannerHangup;

    @NonNull
    public final MaterialButton btnDrawerCreate;

    @NonNull
    public final MaterialButton btnDrawerPermissions;

    @NonNull
    public final MaterialButton btnDrawerSearch;

    @NonNull
    public final MaterialButton btnDrawerSettings;

    @NonNull
    public final MaterialButton btnEmptyCreate;

    @NonNull
    public final MaterialButton btnEmptySearch;

    @NonNull
    public final FrameLayout btnGroupCall;

    @NonNull
    public final FrameLayout btnGroupInfo;

    @NonNull
    public final FrameLayout btnMenu;

    @NonNull
    public final LinearLayout btnScheduleVoice;

    @NonNull
    public final FrameLayout btnSettings;

    @NonNull
    public final ImageView btnSpeakerToggle;

    @NonNull
    public final TextView btnStopPlayback;

    @NonNull
    public final LinearLayout callBanner;

    @NonNull
    public final LinearLayout channelHeaderClick;

    /**
     * Typed as plain View, so any view class under this id binds without a cast failure; the same
     * holds for menuBadgeDot.
     */
    @NonNull
    public final View connectionDot;

    /**
     * Always the same object as rootView and getRoot, because bind passes the one cast root for
     * both constructor parameters; it is never found by id lookup.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final LinearLayout drawerProfileCard;

    @NonNull
    public final LinearLayout emptyGroupState;

    @NonNull
    public final LinearLayout emptyMessagesHint;

    @NonNull
    public final LinearLayout hwKeyStatusChip;

    @NonNull
    public final View hwKeyStatusDot;

    @NonNull
    public final ImageView ivGroupCall;

    @NonNull
    public final LinearLayout liveBanner;

    @NonNull
    public final View menuBadgeDot;

    /**
     * Declared as the app's PttButtonView, so the view under pttButton in the layout must be that
     * class or a subclass of it.
     */
    @NonNull
    public final PttButtonView pttButton;

    @NonNull
    public final LinearLayout pttConsole;

    @NonNull
    public final RecyclerView rvDrawerGroups;

    @NonNull
    public final RecyclerView rvMessages;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final TextView tvCallBannerText;

    @NonNull
    public final TextView tvChannelName;

    @NonNull
    public final TextView tvChannelSub;

    @NonNull
    public final TextView tvGroupCallBadge;

    @NonNull
    public final TextView tvGroupCallLabel;

    @NonNull
    public final TextView tvGroupPendingBadge;

    @NonNull
    public final TextView tvHwKeyStatus;

    @NonNull
    public final TextView tvLiveBannerText;

    @NonNull
    public final TextView tvMyAvatar;

    @NonNull
    public final TextView tvMyNickname;

    @NonNull
    public final TextView tvMyShortId;

    @NonNull
    public final TextView tvPttTimer;

    /**
     * Stores each argument as given, with no checks or copies; the non-null guarantee rests on
     * bind, which reaches this call only after every lookup has returned a view.
     */
    private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull TextView btnCallBannerAction,
            @NonNull TextView btnCallBannerHangup, @NonNull MaterialButton btnDrawerCreate,
            @NonNull MaterialButton btnDrawerPermissions, @NonNull MaterialButton btnDrawerSearch,
            @NonNull MaterialButton btnDrawerSettings, @NonNull MaterialButton btnEmptyCreate,
            @NonNull MaterialButton btnEmptySearch, @NonNull FrameLayout btnGroupCall,
            @NonNull FrameLayout btnGroupInfo, @NonNull FrameLayout btnMenu, @NonNull LinearLayout btnScheduleVoice,
            @NonNull FrameLayout btnSettings, @NonNull ImageView btnSpeakerToggle, @NonNull TextView btnStopPlayback, @NonNull LinearLayout callBanner,
            @NonNull LinearLayout channelHeaderClick, @NonNull View connectionDot,
            @NonNull DrawerLayout drawerLayout, @NonNull LinearLayout drawerProfileCard,
            @NonNull LinearLayout emptyGroupState, @NonNull LinearLayout emptyMessagesHint,
            @NonNull LinearLayout hwKeyStatusChip, @NonNull View hwKeyStatusDot, @NonNull ImageView ivGroupCall, @NonNull LinearLayout liveBanner, @NonNull View menuBadgeDot,
            @NonNull PttButtonView pttButton, @NonNull LinearLayout pttConsole, @NonNull RecyclerView rvDrawerGroups,
            @NonNull RecyclerView rvMessages, @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull TextView tvCallBannerText, @NonNull TextView tvChannelName, @NonNull TextView tvChannelSub,
            @NonNull TextView tvGroupCallBadge, @NonNull TextView tvGroupCallLabel,
            @NonNull TextView tvGroupPendingBadge, @NonNull TextView tvHwKeyStatus, @NonNull TextView tvLiveBannerText, @NonNull TextView tvMyAvatar,
            @NonNull TextView tvMyNickname, @NonNull TextView tvMyShortId, @NonNull TextView tvPttTimer) {
        this.rootView = rootView;
        this.btnCallBannerAction = btnCallBannerAction;
        this.btnCallBannerHangup = btnCallBannerHangup;
        this.btnDrawerCreate = btnDrawerCreate;
        this.btnDrawerPermissions = btnDrawerPermissions;
        this.btnDrawerSearch = btnDrawerSearch;
        this.btnDrawerSettings = btnDrawerSettings;
        this.btnEmptyCreate = btnEmptyCreate;
        this.btnEmptySearch = btnEmptySearch;
        this.btnGroupCall = btnGroupCall;
        this.btnGroupInfo = btnGroupInfo;
        this.btnMenu = btnMenu;
        this.btnScheduleVoice = btnScheduleVoice;
        this.btnSettings = btnSettings;
        this.btnSpeakerToggle = btnSpeakerToggle;
        this.btnStopPlayback = btnStopPlayback;
        this.callBanner = callBanner;
        this.channelHeaderClick = channelHeaderClick;
        this.connectionDot = connectionDot;
        this.drawerLayout = drawerLayout;
        this.drawerProfileCard = drawerProfileCard;
        this.emptyGroupState = emptyGroupState;
        this.emptyMessagesHint = emptyMessagesHint;
        this.hwKeyStatusChip = hwKeyStatusChip;
        this.hwKeyStatusDot = hwKeyStatusDot;
        this.ivGroupCall = ivGroupCall;
        this.liveBanner = liveBanner;
        this.menuBadgeDot = menuBadgeDot;
        this.pttButton = pttButton;
        this.pttConsole = pttConsole;
        this.rvDrawerGroups = rvDrawerGroups;
        this.rvMessages = rvMessages;
        this.swipeRefresh = swipeRefresh;
        this.tvCallBannerText = tvCallBannerText;
        this.tvChannelName = tvChannelName;
        this.tvChannelSub = tvChannelSub;
        this.tvGroupCallBadge = tvGroupCallBadge;
        this.tvGroupCallLabel = tvGroupCallLabel;
        this.tvGroupPendingBadge = tvGroupPendingBadge;
        this.tvHwKeyStatus = tvHwKeyStatus;
        this.tvLiveBannerText = tvLiveBannerText;
        this.tvMyAvatar = tvMyAvatar;
        this.tvMyNickname = tvMyNickname;
        this.tvMyShortId = tvMyShortId;
        this.tvPttTimer = tvPttTimer;
    }

    /**
     * Returns the root typed as DrawerLayout rather than View, so callers can use drawer methods
     * without a cast; it is the same object as drawerLayout.
     */
    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the root's own layout attributes are not
     * turned into layout params for any container; the caller must attach getRoot() itself.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must not be null, because parent.addView is called on it
     * directly and would throw NullPointerException.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always passes false here, even when attaching is wanted: the inflater then returns the
        // inflated root rather than the parent, while a non-null parent still supplies layout
        // params for the root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Adds root as the last child of parent, after inflation has already set its layout
            // params.
            parent.addView(root);
        }
        // Binding starts from root, not parent, so lookups search only this layout's views even
        // when parent holds others with the same ids.
        return bind(root);
    }

    /**
     * Works on any view tree already built from activity_main, so code that inflated the layout
     * some other way can still get a binding. Ids are looked up in alphabetical order, so when
     * several are absent, the error names the first of them in that order.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // On the first missing view, breaks out with its id for the error message.
        int id;
        // The only successful exit from this block is the return inside it, so the two statements
        // after the block run only when some lookup broke out with id set to the failing view.
        missingId: {
            id = R.id.btnCallBannerAction;
            // findChildViewById searches the subtrees of rootView's children but never rootView
            // itself. It returns null when nothing matches or when rootView is not a ViewGroup; in
            // that last case this first lookup already fails, and the error names
            // btnCallBannerAction.
            TextView btnCallBannerAction = ViewBindings.findChildViewById(rootView, id);
            if (btnCallBannerAction == null) {
                break missingId;
            }

            id = R.id.btnCallBannerHangup;
            TextView btnCallBannerHangup = ViewBindings.findChildViewById(rootView, id);
            if (btnCallBannerHangup == null) {
                break missingId;
            }

            id = R.id.btnDrawerCreate;
            MaterialButton btnDrawerCreate = ViewBindings.findChildViewById(rootView, id);
            if (btnDrawerCreate == null) {
                break missingId;
            }

            id = R.id.btnDrawerPermissions;
            MaterialButton btnDrawerPermissions = ViewBindings.findChildViewById(rootView, id);
            if (btnDrawerPermissions == null) {
                break missingId;
            }

            id = R.id.btnDrawerSearch;
            MaterialButton btnDrawerSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnDrawerSearch == null) {
                break missingId;
            }

            id = R.id.btnDrawerSettings;
            MaterialButton btnDrawerSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnDrawerSettings == null) {
                break missingId;
            }

            id = R.id.btnEmptyCreate;
            MaterialButton btnEmptyCreate = ViewBindings.findChildViewById(rootView, id);
            if (btnEmptyCreate == null) {
                break missingId;
            }

            id = R.id.btnEmptySearch;
            MaterialButton btnEmptySearch = ViewBindings.findChildViewById(rootView, id);
            if (btnEmptySearch == null) {
                break missingId;
            }

            id = R.id.btnGroupCall;
            FrameLayout btnGroupCall = ViewBindings.findChildViewById(rootView, id);
            if (btnGroupCall == null) {
                break missingId;
            }

            id = R.id.btnGroupInfo;
            FrameLayout btnGroupInfo = ViewBindings.findChildViewById(rootView, id);
            if (btnGroupInfo == null) {
                break missingId;
            }

            id = R.id.btnMenu;
            FrameLayout btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) {
                break missingId;
            }

            id = R.id.btnScheduleVoice;
            LinearLayout btnScheduleVoice = ViewBindings.findChildViewById(rootView, id);
            if (btnScheduleVoice == null) {
                break missingId;
            }

            id = R.id.btnSettings;
            FrameLayout btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btnSpeakerToggle;
            ImageView btnSpeakerToggle = ViewBindings.findChildViewById(rootView, id);
            if (btnSpeakerToggle == null) {
                break missingId;
            }

            id = R.id.btnStopPlayback;
            TextView btnStopPlayback = ViewBindings.findChildViewById(rootView, id);
            if (btnStopPlayback == null) {
                break missingId;
            }

            id = R.id.callBanner;
            LinearLayout callBanner = ViewBindings.findChildViewById(rootView, id);
            if (callBanner == null) {
                break missingId;
            }

            id = R.id.channelHeaderClick;
            LinearLayout channelHeaderClick = ViewBindings.findChildViewById(rootView, id);
            if (channelHeaderClick == null) {
                break missingId;
            }

            id = R.id.connectionDot;
            View connectionDot = ViewBindings.findChildViewById(rootView, id);
            if (connectionDot == null) {
                break missingId;
            }

            // The root gets no lookup because findChildViewById never matches the root itself, so
            // it is cast directly. A root that is not a DrawerLayout throws ClassCastException
            // here, not the missing-view error, and only after the eighteen lookups above have
            // all succeeded.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.drawerProfileCard;
            LinearLayout drawerProfileCard = ViewBindings.findChildViewById(rootView, id);
            if (drawerProfileCard == null) {
                break missingId;
            }

            id = R.id.emptyGroupState;
            LinearLayout emptyGroupState = ViewBindings.findChildViewById(rootView, id);
            if (emptyGroupState == null) {
                break missingId;
            }

            id = R.id.emptyMessagesHint;
            LinearLayout emptyMessagesHint = ViewBindings.findChildViewById(rootView, id);
            if (emptyMessagesHint == null) {
                break missingId;
            }

            id = R.id.hwKeyStatusChip;
            LinearLayout hwKeyStatusChip = ViewBindings.findChildViewById(rootView, id);
            if (hwKeyStatusChip == null) {
                break missingId;
            }

            id = R.id.hwKeyStatusDot;
            View hwKeyStatusDot = ViewBindings.findChildViewById(rootView, id);
            if (hwKeyStatusDot == null) {
                break missingId;
            }

            id = R.id.ivGroupCall;
            ImageView ivGroupCall = ViewBindings.findChildViewById(rootView, id);
            if (ivGroupCall == null) {
                break missingId;
            }

            id = R.id.liveBanner;
            LinearLayout liveBanner = ViewBindings.findChildViewById(rootView, id);
            if (liveBanner == null) {
                break missingId;
            }

            id = R.id.menuBadgeDot;
            View menuBadgeDot = ViewBindings.findChildViewById(rootView, id);
            if (menuBadgeDot == null) {
                break missingId;
            }

            id = R.id.pttButton;
            // The generic lookup result is cast to PttButtonView on assignment. A view of another
            // class under this id throws ClassCastException rather than breaking out, since the
            // null check only covers absence.
            PttButtonView pttButton = ViewBindings.findChildViewById(rootView, id);
            if (pttButton == null) {
                break missingId;
            }

            id = R.id.pttConsole;
            LinearLayout pttConsole = ViewBindings.findChildViewById(rootView, id);
            if (pttConsole == null) {
                break missingId;
            }

            id = R.id.rvDrawerGroups;
            RecyclerView rvDrawerGroups = ViewBindings.findChildViewById(rootView, id);
            if (rvDrawerGroups == null) {
                break missingId;
            }

            id = R.id.rvMessages;
            RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
            if (rvMessages == null) {
                break missingId;
            }

            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            id = R.id.tvCallBannerText;
            TextView tvCallBannerText = ViewBindings.findChildViewById(rootView, id);
            if (tvCallBannerText == null) {
                break missingId;
            }

            id = R.id.tvChannelName;
            TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
            if (tvChannelName == null) {
                break missingId;
            }

            id = R.id.tvChannelSub;
            TextView tvChannelSub = ViewBindings.findChildViewById(rootView, id);
            if (tvChannelSub == null) {
                break missingId;
            }

            id = R.id.tvGroupCallBadge;
            TextView tvGroupCallBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvGroupCallBadge == null) {
                break missingId;
            }

            id = R.id.tvGroupCallLabel;
            TextView tvGroupCallLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvGroupCallLabel == null) {
                break missingId;
            }

            id = R.id.tvGroupPendingBadge;
            TextView tvGroupPendingBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvGroupPendingBadge == null) {
                break missingId;
            }

            id = R.id.tvHwKeyStatus;
            TextView tvHwKeyStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvHwKeyStatus == null) {
                break missingId;
            }

            id = R.id.tvLiveBannerText;
            TextView tvLiveBannerText = ViewBindings.findChildViewById(rootView, id);
            if (tvLiveBannerText == null) {
                break missingId;
            }

            id = R.id.tvMyAvatar;
            TextView tvMyAvatar = ViewBindings.findChildViewById(rootView, id);
            if (tvMyAvatar == null) {
                break missingId;
            }

            id = R.id.tvMyNickname;
            TextView tvMyNickname = ViewBindings.findChildViewById(rootView, id);
            if (tvMyNickname == null) {
                break missingId;
            }

            id = R.id.tvMyShortId;
            TextView tvMyShortId = ViewBindings.findChildViewById(rootView, id);
            if (tvMyShortId == null) {
                break missingId;
            }

            id = R.id.tvPttTimer;
            TextView tvPttTimer = ViewBindings.findChildViewById(rootView, id);
            if (tvPttTimer == null) {
                break missingId;
            }

            // The root is passed twice, as rootView and as drawerLayout. Many parameters share a
            // type, among them fifteen TextViews, so the argument order must match the
            // constructor's parameter order exactly; a swap would still compile but wire fields to
            // the wrong views.
            return new ActivityMainBinding((DrawerLayout) rootView, btnCallBannerAction, btnCallBannerHangup,
                    btnDrawerCreate, btnDrawerPermissions, btnDrawerSearch, btnDrawerSettings, btnEmptyCreate,
                    btnEmptySearch, btnGroupCall, btnGroupInfo, btnMenu, btnScheduleVoice, btnSettings,
                    btnSpeakerToggle, btnStopPlayback, callBanner, channelHeaderClick, connectionDot, drawerLayout,
                    drawerProfileCard, emptyGroupState, emptyMessagesHint, hwKeyStatusChip, hwKeyStatusDot,
                    ivGroupCall, liveBanner, menuBadgeDot, pttButton, pttConsole, rvDrawerGroups, rvMessages,
                    swipeRefresh, tvCallBannerText, tvChannelName, tvChannelSub, tvGroupCallBadge, tvGroupCallLabel,
                    tvGroupPendingBadge, tvHwKeyStatus, tvLiveBannerText, tvMyAvatar, tvMyNickname, tvMyShortId,
                    tvPttTimer);
        }
        // getResourceName turns the int id into a full name of the form package:type/entry, for
        // example work.qqqq.duijiangji:id/tvPttTimer when only the last lookup failed. It throws
        // Resources.NotFoundException for an id these resources do not know.
        String missingId = rootView.getResources().getResourceName(id);
        // No partial binding ever escapes: the method either returns a fully filled instance or
        // throws this unchecked exception.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
