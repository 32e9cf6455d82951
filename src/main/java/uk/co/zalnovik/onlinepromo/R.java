package uk.co.zalnovik.onlinepromo;

public final class R {
    public static final class anim {
        public static final int dialog_anim_in=0x7f040000;
        public static final int dialog_anim_out=0x7f040001;
        public static final int interp_in=0x7f040002;
        public static final int interp_out=0x7f040003;
    }
    public static final class drawable {
        public static final int allgames=0x7f020001;
        public static final int allgames2=0x7f020002;
        public static final int allgames3=0x7f020003;
        public static final int backgammon=0x7f020008;
        public static final int checkers=0x7f020067;
        public static final int chess=0x7f020069;
        public static final int euchre=0x7f020097;
        public static final int fourinaline=0x7f020098;
        public static final int ginrummy=0x7f02009a;
        public static final int go=0x7f02009c;
        public static final int hearts=0x7f02009d;
        public static final int ic_action_search=0x7f0200ba;
        public static final int ic_launcher=0x7f0200bb;
        public static final int moveit=0x7f0200db;
        public static final int popup=0x7f02016c;
        public static final int popup_button=0x7f02016d;
        public static final int popup_x=0x7f02016e;
        public static final int reversi=0x7f020170;
        public static final int solitaire=0x7f020173;
        public static final int spades=0x7f020175;
        public static final int stickyblocks=0x7f020194;
        public static final int sudoku=0x7f020196;
        public static final int tictactoe=0x7f020198;
    }
    public static final class id {
        public static final int Text=0x7f080040;
        public static final int RootView=0x7f08003e;
        public static final int YesButton=0x7f080041;
        public static final int close=0x7f08003f;
        public static final int icon=0x7f080042;
        public static final int image=0x7f080043;
    }
    public static final class layout {
        public static final int dialog=0x7f030002;
        public static final int dialog_button=0x7f030003;
        public static final int dialog_icon=0x7f030004;
        public static final int dialog_iconbutton=0x7f030005;
        public static final int dialog_image=0x7f030006;
    }
    public static final class string {
        public static final int app_name_promo=0x7f070000;
        public static final int no=0x7f070002;
        public static final int yes=0x7f070001;
    }
    public static final class style {
        public static final int AppTheme=0x7f060001;
        public static final int ButtonStyle=0x7f060000;
        public static final int MyAnimation_Window=0x7f060003;
        public static final int OnlinePromo_Dialog=0x7f060002;
    }
}
