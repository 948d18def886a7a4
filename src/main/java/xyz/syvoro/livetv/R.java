package xyz.syvoro.livetv;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main     = 2131558428;
        public static int activity_whatson  = 2131558430;
        public static int activity_player   = 2131558429;
        public static int item_channel      = 2131558448;
        public static int item_show         = 2131558450;
        public static int item_genre_header = 2131558449;
    }

    public static final class id {
        private id() {}
        public static int tabAll      = 2131362133;
        public static int tabFavs     = 2131362135;
        public static int tabCats     = 2131362134;
        public static int tabNow      = 2131362137;
        public static int tabSoon     = 2131362139;
        public static int tabRegions  = 2131362138;
        public static int status      = 2131362126;
        public static int header      = 2131361983;
        public static int search      = 2131362097;
        public static int btnWhatsOn  = 2131361874;
        public static int list        = 2131361999;
        public static int name        = 2131362073;
        public static int star        = 2131362123;
        public static int player      = 2131362084;
        public static int playerStatus = 2131362085;
        public static int title       = 2131362162;
        public static int time        = 2131362161;
        public static int channel     = 2131361900;
        public static int liveTag     = 2131362002;
        public static int epg         = 2131361922;
        public static int badge       = 2131361869;
        public static int group       = 2131361981;
        public static int castButton  = 2131361883;
    }

    public static final class style {
        private style() {}
        public static int Theme_LiveTV            = 2131755330;
        public static int Theme_LiveTV_Fullscreen = 2131755331;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131231006;
    }

    public static final class color {
        private color() {}
        public static int bg_dark       = 2131099682;
        public static int bg_darker     = 2131099683;
        public static int card          = 2131099694;
        public static int accent        = 2131099673;
        public static int star_on       = 2131099791;

        public static int text_primary  = 2131099799;
        public static int text_dim      = 2131099798;
    }
}
