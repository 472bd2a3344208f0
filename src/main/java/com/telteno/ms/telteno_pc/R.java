package com.telteno.ms.telteno_pc;

public final class R {

    public static final class styleable {

        public static final int[] attrsCore = {
                16842804,
                2130903095,
                2130903187,
                2130903209,
                2130903281,
                2130903282,
        };
        public static final int[] attrsSingle = {
                2130903263,
        };
        public static final int[] attrsTriple = {
                2130903142,
                2130903143,
                2130903144,
        };
        public static final int[] attrsBorder = {
                16843087,
                2130903187,
                2130903249,
                2130903281,
                2130903282,
        };
        public static final int[] attrsCardinal = {
                2130903283,
                2130903284,
                2130903285
        };
        public static final int[] attrsExtended = {
                16842804,
                2130903187,
                2130903209,
                2130903281,
                2130903282,
                2130903290,
                2130903312
        };
        public static final int[] attrsSet = {
                2130903191,
                2130903192,
                2130903193,
        };
        public static final int[] attrsQuad = {
                2130903241,
                2130903242,
                2130903243,
                2130903244,
        };
    }

    public static final class attr {}

    public static final class color {}

    public static final class array {}

    public static final class dimen {}

    public static final class integer {}

    public static final class bool {}

    public static final class plurals {}

    public static final class string {}

    public static final class menu {}

    public static final class xml {}

    public static final class anim {}

    public static final class drawable {}

    public static final class layout {}

    public static final class style {}

    public static final class id {
        // same values as com.telteno.ms.R.id, pinned in res/values/public.xml
        public static final int grid_item_action_view_tag = 2131231744;
        public static final int image_view = 2131231745;
        public static final int item_text = 2131231746;
        public static final int exclamationmark = 2131231747;
        public static final int title = 2131231748;
        public static final int icon_holder = 2131231749;
        public static final int icon = 2131231750;
        public static final int status = 2131231751;
        public static final int label = 2131231752;
    }

    public static final class interpolator {}

    public static final class raw {}

    public static final class mipmap {}

}
