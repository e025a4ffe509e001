package cz.obranix.embedded.res;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.ImageIconAppendException;

public class R {
    static Class resClass;

    public static class I {
        public ImageIcon imageIconFromResource(String name, String extension) throws ImageIconAppendException {
            final java.net.URL resource = (resClass == null ? (resClass = R.class) : resClass).getResource("/resources/" + name + "." + extension);
            return new ImageIcon(resource);
        }
    }

    /** Loads the "_small" variants of the icons for the compact panel. */
    public static class uI extends I {
        public ImageIcon imageIconFromResource(String name, String extension) throws ImageIconAppendException {
            final java.net.URL resource = (resClass == null ? (resClass = R.class) : resClass).getResource("/resources/" + name + "_small." + extension);
            return new ImageIcon(resource);
        }
    }

    public static class F {
        public Font lw_bt = Font.F16;
        public Font lw_status = Font.F16;
        public Font lw_hint = Font.F12;
        public Font lw_key = Font.F24;
        public Font lw_printall = Font.F16;
        public Font tm_printall_count = Font.F24;
        public Font tm_button = Font.F16,
                tm_pricelist = Font.F16;
        public Font iw_status = Font.F24;
        public Font pw_label = Font.F24;
        public Font cs_status = Font.F16;
    }
    /** Smaller fonts for the compact panel. */
    public static class uF extends F {
        public uF() {
            super();
            lw_status = Font.F12;
            lw_printall = Font.F12;
            tm_printall_count = Font.F16;
            tm_button = Font.F12;
            tm_pricelist = Font.F12;

            iw_status = Font.F16;

            pw_label = Font.F16;

            cs_status = Font.F16;
        }
    }

    public static class D {
        public int F16_HEIGHT = 18;
        public int F24_HEIGHT = 26;

        public int WINDOW_HEIGHT = 444, WINDOW_WIDTH = 800;

        public int lw_LINE_HEIGHT = 58, lw_KEY_WIDTH = 120, lw_KEYBOARD_X = 410, lw_LOGIN_BUTTON_WIDTH = 340, lw_LOGO_HEIGHT_OFF = 100, lw_OFFSET_X = 50;

        public int lw_OFFSET = 1;
        public int lw_maxKeyLength = 34;

        public int lw_printall_label_y = 20, lw_printall_label_w = 200, lw_printall_label_h = F16_HEIGHT;

        public int lw_pinpass_label_x = 20, lw_pinpass_label_y = 20, lw_pinpass_label_w = 280, lw_pinpass_icon_x = 299, lw_pinpass_icon_y = 20;

        public int lw_guest_label_x = 5, lw_guest_label_w = 100;

        public int lw_hint_y = 40;

        public int lw_keyboard_icon_w = 36;

        public int lw_logo_w = 340, lw_logo_h = 90;

        public int lw_status_y = 20, lw_status_w = 400;

        public int lw_keyboard_w = 360;

        public int dw_SMALL_ICON_W = 32;

        public int dw_star_x = 20, dw_star_y = 20, dw_star_w = 10;

        public int dw_label_x = 35, dw_rcvstatus_x = 550;

        public int dw_label_w = 200, dw_rcv_label_w = 50;

        public int dw_value_y = 9, dw_value_label_y = 13;

        public int dw_selectall_x = 300, dw_selectall_w = 80;

        public int dw_label_offset_x = 5, dw_check_offset_x = 2;

        public int dw_search_w = 250, dw_search_h = 40;

        public int dw_textline_x = 280;

        public int dw_text_value_x = 300, dw_text_maxchar = 45;

        public int tm_BUTTON_WIDTH = 266, tm_BUTTON_HEIGHT = 120, tm_HEADER_HEIGHT = WINDOW_HEIGHT - 3 * tm_BUTTON_HEIGHT, tm_PANEL_HEIGHT = WINDOW_HEIGHT - tm_HEADER_HEIGHT, tm_ICON_SIZE = 60, tm_PAGINATOR_WIDTH = tm_ICON_SIZE;

        public int tm_header_offset_x = 2;

        public int tm_header_name_padding_x = 10, tm_header_name_w = 400, tm_header_name_single_h = F24_HEIGHT, tm_header_name_double_h = F16_HEIGHT;

        public int tm_button_icon_y = 15, tm_button_padding = 2;

        public int tm_label_x = 10, tm_label_y = 96, tm_label_h = F16_HEIGHT;

        public int tm_prinall_price_y = 80, tm_prinall_count_x = 5, tm_prinall_count_y = 20, tm_prinall_count_h = 20, tm_prinall_count_w = 50;

        public int tm_pricelist_rh = 57;

        public int tm_paginator_padding_x = 1, tm_paginator_padding_y = 2;

        public int pw_BUTTON_WIDTH = 100, pw_LINE_HEIGHT = 74, pw_ICON_SIZE = 60;

        public int pw_label_x = 35, pw_label_y = 35;

        public int pw_container_count = 5;
        public int pw_container_offset_ok = 5, pw_container_offset_pgup = 2, pw_container_offset_pgdown = 4, pw_container_offset_pglabel = 3;
        public int pw_pagelabel_w = 200;

        public int cs_button_continue_x = 2, cs_button_y = 100, cs_button_h = 120, cs_button_continue_w = 400, cs_button_icon_w = 80;

        public int cs_label_x = 10;

        public int cs_cont_label_y = 80, cs_cont_label_w = 80, cs_cont_label_h = 80;

        public int cs_count_label_y = 80, cs_count_label_w = 80, cs_count_label_h = 80;

        public int am_BUTTON_WIDTH = 280, am_BUTTON_HEIGHT = 64, am_LABEL_WIDTH = 64, am_OFFSET = 20;

        public int pp_HEIGHT = 210, pp_WIDTH = 500;
        public int pp_x = 150, pp_y = 100, pp_button_w = 200, pp_button_w_small = 150;

        public int iw_text_x = 40;
        public int iw_text_y = 180;
        public int iw_text_h = 70;

        public int jw_job_icons_off = 10;
        public int jw_job_icons_width = 32;
        public int jw_selectall_x = 300;
    }

    /** Dimensions for the compact 480x256 panel. */
    public static class uD extends D {
        public uD() {
            super();
            WINDOW_HEIGHT = 256;
            WINDOW_WIDTH = 480;

            lw_LINE_HEIGHT = 36;
            lw_KEY_WIDTH = 70;
            lw_KEYBOARD_X = WINDOW_WIDTH - 230;
            lw_LOGIN_BUTTON_WIDTH = 230;
            lw_LOGO_HEIGHT_OFF = 52;
            lw_OFFSET_X = 5;

            lw_OFFSET = 1;

            lw_maxKeyLength = 28;

            lw_printall_label_y = 10;
            lw_printall_label_w = 180;
            lw_printall_label_h = 16;

            lw_pinpass_label_x = 5;
            lw_pinpass_label_y = 10;
            lw_pinpass_label_w = 180;
            lw_pinpass_icon_x = 200;
            lw_pinpass_icon_y = 5;

            lw_guest_label_x = 5;
            lw_guest_label_w = 100;

            lw_hint_y = 20;
            lw_keyboard_icon_w = 20;
            lw_logo_w = 192;
            lw_logo_h = 52;
            lw_status_y = 20;
            lw_status_w = 400;
            lw_keyboard_w = 220;

            tm_PAGINATOR_WIDTH = 40;
            tm_BUTTON_HEIGHT = 66;
            tm_BUTTON_WIDTH = 160;
            tm_HEADER_HEIGHT = 56;
            tm_ICON_SIZE = 36;
            tm_HEADER_HEIGHT = WINDOW_HEIGHT - 3 * tm_BUTTON_HEIGHT;
            tm_PANEL_HEIGHT = WINDOW_HEIGHT - tm_HEADER_HEIGHT;
            tm_header_name_w = 300;
            tm_header_name_double_h = 14;
            tm_button_icon_y = 3;
            tm_button_padding = 1;
            tm_label_x = 5;
            tm_label_y = 48;
            tm_label_h = 14;
            tm_paginator_padding_x = 1;
            tm_paginator_padding_y = 1;
            tm_prinall_price_y = 45;
            tm_prinall_count_y = 10;

            dw_SMALL_ICON_W = 20;
            dw_star_x = 20;
            dw_star_y = 20;
            dw_star_w = 10;
            dw_label_x = 35;
            dw_rcvstatus_x = 280;
            dw_label_w = 200;
            dw_value_y = 5;
            dw_value_label_y = 5;
            dw_selectall_x = 250;
            dw_selectall_w = 60;
            dw_label_offset_x = 5;
            dw_check_offset_x = 2;
            dw_search_w = 250;
            dw_search_h = 40;
            dw_textline_x = 200;
            dw_text_value_x = 200;
            dw_text_maxchar = 23;

            pw_BUTTON_WIDTH = 60;
            pw_LINE_HEIGHT = 50;
            pw_ICON_SIZE = 36;

            pw_container_count = 4;
            pw_container_offset_ok = 4;
            pw_container_offset_pgup = 1;
            pw_container_offset_pgdown = 3;
            pw_container_offset_pglabel = 2;

            cs_button_y = 80;
            cs_button_h = 100;
            cs_button_icon_w = 60;


            pp_HEIGHT = 210;
            pp_WIDTH = 400;
            pp_x = 40;
            pp_y = 30;
            pp_button_w = 175;
            pp_button_w_small = 113;

            jw_job_icons_off = 5;
            jw_job_icons_width = 20;

            jw_selectall_x = 190;
        }
    }

    public static class C {
        public AttributeColor blackOnWhite = new QuickColor(Color.BLACK, Color.WHITE);
        public AttributeColor whiteLabelColor = new QuickColor(Color.WHITE, Color.MAGENTA);
        public AttributeColor blackLabelColor = new QuickColor(Color.BLACK, Color.MAGENTA);
        public AttributeColor whiteOnBlack = new QuickColor(Color.WHITE, Color.BLACK);
        public AttributeColor redLabelColor = new QuickColor(Color.RED, Color.MAGENTA);
        public AttributeColor redOnBlackColor = new QuickColor(Color.RED, Color.BLACK);
        public AttributeColor redOnWhiteLabel = new QuickColor(Color.RED, Color.WHITE);
        public AttributeColor whiteBoxColor = new QuickColor(Color.BLACK, Color.WHITE);
        public AttributeColor greyButtonBlackText = new QuickColor(Color.GRAY, Color.yellow);
        public AttributeColor menuButtonColor = new QuickColor(Color.BLACK, Color.WHITE);
    }

    public static D d = new D();
    public static I i = new I();
    public static F f = new F();
    public static C c = new C();
}
