package com.meldavan.mafon;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bg1=0x7f020001;
        public static final int button_down=0x7f020002;
        public static final int button_up=0x7f020003;
        public static final int checkbox=0x7f020004;
        public static final int checkbox_off=0x7f020005;
        public static final int checkbox_off_pressed=0x7f020006;
        public static final int checkbox_on=0x7f020007;
        public static final int checkbox_on_pressed=0x7f020008;
        public static final int delete=0x7f020009;
        public static final int delete_on=0x7f02000a;
        public static final int delete_on_pressed=0x7f02000b;
        public static final int divider=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int icon=0x7f02000e;
        public static final int notification=0x7f02000f;
        public static final int play=0x7f020010;
        public static final int play_button=0x7f020011;
        public static final int play_button_highlighted=0x7f020012;
        public static final int playlist_bg=0x7f020013;
        public static final int tab_widget_item=0x7f020014;
        public static final int trach_icon=0x7f020015;
        public static final int trash=0x7f020016;
        public static final int trash_icon_highlighted=0x7f020017;
    }
    public static final class id {
        public static final int album=0x7f080002;
        public static final int artist=0x7f080003;
        public static final int button=0x7f080009;
        public static final int check=0x7f080001;
        public static final int check_all=0x7f08000b;
        public static final int clear_playlist=0x7f08000d;
        public static final int delete=0x7f08000f;
        public static final int list=0x7f080004;
        public static final int ok=0x7f080005;
        public static final int pitch=0x7f080007;
        public static final int play=0x7f08000e;
        public static final int playlist=0x7f08000c;
        public static final int rate=0x7f080008;
        public static final int realtabcontent=0x7f08000a;
        public static final int speed=0x7f080006;
        public static final int surface=0x7f080000;
        public static final int title=0x7f080010;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int album_row=0x7f030001;
        public static final int artist_row=0x7f030002;
        public static final int list_select_song=0x7f030003;
        public static final int main=0x7f030004;
        public static final int music_dialog=0x7f030005;
        public static final int playlist=0x7f030006;
        public static final int playlist_row=0x7f030007;
        public static final int row=0x7f030008;
        public static final int tab_indicator=0x7f030009;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
    }
    public static final class raw {
        public static final int button_pressed=0x7f040000;
        public static final int cassette_close=0x7f040001;
        public static final int cassette_eject=0x7f040002;
        public static final int play_without_tape=0x7f040003;
        public static final int talking=0x7f040004;
        public static final int tape_ffrw=0x7f040005;
        public static final int two_state_button_pressed=0x7f040006;
        public static final int two_state_button_pressed_selected=0x7f040007;
    }
    public static final class string {
        public static final int album=0x7f050004;
        public static final int app_name=0x7f050000;
        public static final int artist=0x7f050003;
        public static final int hello=0x7f050001;
        public static final int media_shared=0x7f050007;
        public static final int media_unavailible=0x7f050008;
        public static final int playlist=0x7f050006;
        public static final int select_all=0x7f050005;
        public static final int song=0x7f050002;
    }
    public static final class style {

        public static final int AppBaseTheme=0x7f060000;

        public static final int AppTheme=0x7f060001;
    }
}
