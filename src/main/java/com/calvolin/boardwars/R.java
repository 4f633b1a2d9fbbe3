package com.calvolin.boardwars;

public final class R {

    public static final class mipmap {
        public static final int app_icon = 0x7f040000;
        public static final int app_icon_round = 0x7f040001;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int game_view_content_description = 0x7f060001;
    }

    public static final class style {
        public static final int BaseUnityTheme = 0x7f070000;
        public static final int UnityThemeSelector = 0x7f070001;
        public static final int UnityThemeSelector_Translucent = 0x7f070002;
    }

    public static final class raw {
        public static final int tokens = 0x7f050000;
    }

    public static final class layout {
        public static final int list_item_message_recv = 0x7f030000;
        public static final int list_item_message_send = 0x7f030001;
    }

    public static final class id {
        public static final int btnSend = 0x7f020000;
        public static final int editText = 0x7f020001;
        public static final int txt_msg = 0x7f020002;
        public static final int txt_name = 0x7f020003;
        public static final int unitySurfaceView = 0x7f020004;
    }

    public static final class drawable {
        public static final int chat_background = 0x7f010000;
        public static final int chat_icon_button = 0x7f010001;
        public static final int chat_icon_button_rotated = 0x7f010002;
        public static final int edit_txt_boader = 0x7f010003;
        public static final int ic_grade_black_15dp = 0x7f010004;
        public static final int recv_text_boader = 0x7f010005;
        public static final int send_icon = 0x7f010006;
        public static final int send_text_boader = 0x7f010007;
    }
}
