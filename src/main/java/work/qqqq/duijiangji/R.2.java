package work.qqqq.duijiangji;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg_canvas          = 0x7f05002c;
        public static int bg_card            = 0x7f05002d;
        public static int bg_card_elevated   = 0x7f05002e;
        public static int bg_bubble_other    = 0x7f05002a;
        public static int bg_bubble_self     = 0x7f05002b;
        public static int bg_surface         = 0x7f05002f;
        public static int text_primary       = 0x7f050316;
        public static int text_secondary     = 0x7f050317;
        public static int text_muted         = 0x7f050315;
        public static int accent_orange      = 0x7f05001f;
        public static int accent_orange_dim  = 0x7f050020;
        public static int accent_orange_pressed = 0x7f050021;
        public static int accent_green      = 0x7f05001b;
        public static int accent_green_dim   = 0x7f05001c;
        public static int accent_cyan        = 0x7f05001a;
        public static int accent_red         = 0x7f050022;
        public static int accent_red_dim     = 0x7f050023;
        public static int accent_amber       = 0x7f050019;
        public static int stroke_subtle     = 0x7f05030e;
        public static int stroke_self       = 0x7f05030d;
        public static int white             = 0x7f05031a;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_bubble_other    = 0x7f07007b;
        public static int bg_bubble_self     = 0x7f07007c;
        public static int bg_card_dark       = 0x7f07007d;
        public static int bg_pill_dark       = 0x7f070080;
        public static int bg_banner_live     = 0x7f07007a;
        public static int bg_circle_orange   = 0x7f07007e;
        public static int bg_badge_red        = 0x7f070079;
        public static int bg_dot_green       = 0x7f07007f;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_group           = 0x7f070097;
        public static int ic_menu            = 0x7f07009d;
        public static int ic_radio_notif     = 0x7f0700a3;
        public static int ic_settings        = 0x7f0700a5;
        public static int ic_stop            = 0x7f0700a6;
        public static int ic_play            = 0x7f0700a2;
        public static int ic_volume_on       = 0x7f0700a8;
        public static int ic_volume_off      = 0x7f0700a7;
    }

    public static final class id {
        private id() {}
        public static int drawerLayout       = 0x7f0800bc;
        public static int drawerProfileCard  = 0x7f0800bd;
        public static int tvMyAvatar         = 0x7f080227;
        public static int tvMyNickname       = 0x7f080228;
        public static int tvMyShortId        = 0x7f080229;
        public static int btnDrawerCreate    = 0x7f080069;
        public static int btnDrawerSearch    = 0x7f08006a;
        public static int rvDrawerGroups     = 0x7f08019c;
        public static int btnDrawerSettings  = 0x7f08006b;
        public static int emptyGroupState    = 0x7f0800c8;
        public static int btnEmptyCreate      = 0x7f08006c;
        public static int btnEmptySearch     = 0x7f08006d;
        public static int tvChannelName      = 0x7f080219;
        public static int tvChannelSub       = 0x7f08021a;
        public static int channelHeaderClick = 0x7f080083;
        public static int btnMenu            = 0x7f08006f;
        public static int swipeRefresh       = 0x7f0801e6;
        public static int rvMessages         = 0x7f08019d;
        public static int emptyMessagesHint = 0x7f0800c9;
        public static int btnStopPlayback    = 0x7f080073;
        public static int voiceBar           = 0x7f080241;
        public static int tvTranscript       = 0x7f080232;
        public static int pttButton          = 0x7f08018e;
        public static int liveBanner         = 0x7f080115;
        public static int tvLiveBannerText   = 0x7f080225;
        public static int tvHwKeyStatus      = 0x7f080221;
        public static int hwKeyStatusChip    = 0x7f0800f7;
        public static int hwKeyStatusDot     = 0x7f0800f8;
        public static int pttConsole         = 0x7f08018f;
        public static int btnGroupInfo       = 0x7f08006e;
        public static int tvGroupCode        = 0x7f08021d;
        public static int btnSpeakerToggle   = 0x7f080072;
        public static int btnSettings        = 0x7f080071;
        public static int btnPlayBg          = 0x7f080070;
        public static int groupRowRoot       = 0x7f0800ec;
        public static int tvAvatar           = 0x7f080218;
        public static int tvGroupName        = 0x7f08021e;
        public static int tvGroupPendingBadge = 0x7f08021f;
        public static int tvGroupPreview     = 0x7f080220;
        public static int connectionDot      = 0x7f080091;
        public static int tvTime             = 0x7f080231;
        public static int etSearchQuery      = 0x7f0800d2;
        public static int btnDoSearch        = 0x7f080068;
        public static int searchResultsContainer = 0x7f0801a8;
        public static int tvSearchHint       = 0x7f08022e;
        public static int etGroupName        = 0x7f0800d1;
        public static int etGroupDesc        = 0x7f0800d0;
        public static int btnSubmitCreate    = 0x7f080074;
        public static int tvInfoGroupName    = 0x7f080224;
        public static int tvInfoGroupDesc    = 0x7f080223;
        public static int tvInfoGroupCode    = 0x7f080222;
        public static int btnCopyCode        = 0x7f080066;
        public static int tvPendingBadge     = 0x7f08022a;
        public static int sectionRequests    = 0x7f0801b3;
        public static int tvRequestsTitle    = 0x7f08022d;
        public static int requestsContainer  = 0x7f080194;
        public static int tvMembersTitle    = 0x7f080226;
        public static int membersContainer   = 0x7f080132;
        public static int btnDangerGroupAction = 0x7f080067;
        public static int checklistContainer = 0x7f080086;
        public static int swRequireApproval  = 0x7f0801e3;
        public static int swTones            = 0x7f0801e4;
        public static int swVibrate          = 0x7f0801e5;
        public static int swAutoPlay         = 0x7f0801de;
        public static int tvPlayingBadge     = 0x7f08022b;
        public static int swOwnerRequireApproval = 0x7f0801e2;
        public static int swGroupMuted      = 0x7f0801df;
        public static int swHwKeyEnabled     = 0x7f0801e0;
        public static int tvCurrentBoundKey = 0x7f08021b;
        public static int btnBindVolUp       = 0x7f080065;
        public static int btnBindVolDown    = 0x7f080064;
        public static int btnBindCustom      = 0x7f080063;
        public static int tvPttTimer        = 0x7f08022c;
        public static int ivPlayIcon        = 0x7f080108;
        public static int tvDuration        = 0x7f08021c;
        public static int tvSenderName      = 0x7f08022f;
        public static int tvSystemMsg       = 0x7f080230;
        public static int swLockscreenKeepAlive = 0x7f0801e1;
        public static int menuBadgeDot      = 0x7f080133;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main          = 0x7f0b001c;
        public static int item_drawer_group      = 0x7f0b002f;
        public static int item_message_other     = 0x7f0b0030;
        public static int item_message_self      = 0x7f0b0031;
        public static int item_message_system   = 0x7f0b0032;
        public static int sheet_search_group     = 0x7f0b007a;
        public static int sheet_create_group    = 0x7f0b0078;
        public static int sheet_group_info       = 0x7f0b0079;
        public static int sheet_settings         = 0x7f0b007b;
    }

    public static final class string {
        private string() {}
        public static int app_name          = 0x7f0f001e;
        public static int accessibility_service_label = 0x7f0f001c;
        public static int accessibility_service_desc  = 0x7f0f001b;
    }

    public static final class style {
        private style() {}
        public static int Theme_WavePTT         = 0x7f100279;
        public static int ThemeOverlay_WavePTT_BottomSheet = 0x7f1002ec;
        public static int Widget_WavePTT_BottomSheet   = 0x7f10046d;
    }

    public static final class xml {
        private xml() {}
        public static int ptt_accessibility_config = 0x7f120000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher      = 0x7f0d0000;
    }
}
