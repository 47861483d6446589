/*
 * Holds int constants in non-instantiable nested classes grouped by category, plus a Styleable
 * class of four int arrays, each followed by index constants for its positions. It overlaps
 * ResourceIds heavily: the Extra, Color2, Dimen, Drawable2, Integer, Layout2 and Menu groups carry
 * the same names and values. Attr, Id and Raw hold more entries, and in Attr and Id the same name
 * can carry a different value. Members are linked only by value, since array elements repeat Attr
 * constants. The int fields are compile-time constants that the compiler copies into callers, so
 * changing one needs those callers recompiled.
 */
package app.theme;

public final class ThemeResources {
    /**
     * The private constructor, repeated in each nested class, blocks instantiation, since every
     * member is static.
     */
    private ThemeResources() {
    }

    /**
     * Each of the four arrays has its own run of index constants. The index names are numbered
     * straight through the class, but every run starts again at 0, so a styleIndex is meaningful
     * only against the array just above it.
     */
    public static final class Styleable {
        private Styleable() {
        }

        /**
         * The elements equal Attr.attrId11 and Attr.attrId18.
         */
        public static final int[] styleableAttrs1 = {
                2130903220,
                2130903355,
        };

        /**
         * styleIndex2 = 1 reads styleableAttrs1[1], the value 2130903355, which is Attr.attrId18.
         */
        public static final int styleIndex1 = 0;
        public static final int styleIndex2 = 1;

        /**
         * There are seven entries: the first has no Attr constant in this class, and the other six
         * are Attr.attrId12 to attrId17, in order.
         */
        public static final int[] styleableAttrs2 = {
                16842931,
                2130903223,
                2130903224,
                2130903225,
                2130903267,
                2130903276,
                2130903277,
        };

        /**
         * styleIndex3 to styleIndex9 map to positions 0 to 6; for example, styleIndex9 = 6 gives
         * styleableAttrs2[6] = 2130903277, which is Attr.attrId17.
         */
        public static final int styleIndex3 = 0;
        public static final int styleIndex4 = 1;
        public static final int styleIndex5 = 2;
        public static final int styleIndex6 = 3;
        public static final int styleIndex7 = 4;
        public static final int styleIndex8 = 5;
        public static final int styleIndex9 = 6;

        /**
         * Same contents and order as ResourceIds.Styleable.styleableAttrs1. Here they match
         * Attr.attrId3 to attrId8, because this Attr class has an extra constant at the front.
         */
        public static final int[] styleableAttrs3 = {
                2130903175,
                2130903176,
                2130903177,
                2130903178,
                2130903179,
                2130903180,
        };

        /**
         * styleIndex13 = 3 selects 2130903178, which is Attr.attrId6 in this class but
         * Attr.attrId5 in ResourceIds.
         */
        public static final int styleIndex10 = 0;
        public static final int styleIndex11 = 1;
        public static final int styleIndex12 = 2;
        public static final int styleIndex13 = 3;
        public static final int styleIndex14 = 4;
        public static final int styleIndex15 = 5;

        /**
         * Same entries as ResourceIds.Styleable.styleableAttrs2; the last three are Attr.attrId2,
         * attrId9 and attrId10 here.
         */
        public static final int[] styleableAttrs4 = {
                16844082,
                16844083,
                16844095,
                2130903173,
                2130903181,
                2130903182,
        };

        /**
         * styleIndex19 = 3 selects 2130903173, which this class names Attr.attrId2 and ResourceIds
         * names Attr.attrId1.
         */
        public static final int styleIndex16 = 0;
        public static final int styleIndex17 = 1;
        public static final int styleIndex18 = 2;
        public static final int styleIndex19 = 3;
        public static final int styleIndex20 = 4;
        public static final int styleIndex21 = 5;
    }

    /**
     * Eighteen values in ascending order. Every value of ResourceIds.Attr appears here one name
     * later, because attrId1 here is extra, so same-named constants in the two Attr classes
     * differ.
     */
    public static final class Attr {
        private Attr() {
        }

        /**
         * No Styleable array in this class contains this value.
         */
        public static final int attrId1 = 2130903143;
        public static final int attrId2 = 2130903173;
        public static final int attrId3 = 2130903175;
        public static final int attrId4 = 2130903176;
        public static final int attrId5 = 2130903177;
        public static final int attrId6 = 2130903178;
        public static final int attrId7 = 2130903179;
        public static final int attrId8 = 2130903180;
        public static final int attrId9 = 2130903181;
        public static final int attrId10 = 2130903182;
        public static final int attrId11 = 2130903220;
        public static final int attrId12 = 2130903223;
        public static final int attrId13 = 2130903224;
        public static final int attrId14 = 2130903225;
        public static final int attrId15 = 2130903267;
        public static final int attrId16 = 2130903276;
        public static final int attrId17 = 2130903277;
        public static final int attrId18 = 2130903355;
    }

    /**
     * Holds the same single value as ResourceIds.Extra.extraId1.
     */
    public static final class Extra {
        private Extra() {
        }

        public static final int extraId1 = 2130968576;
    }

    /**
     * Names and values match ResourceIds.Color2 one for one; editing one class without the other
     * makes them disagree.
     */
    public static final class Color2 {
        private Color2() {
        }

        public static final int colorId1 = 2131034194;
        public static final int colorId2 = 2131034195;
        public static final int colorId3 = 2131034196;
        public static final int colorId4 = 2131034202;
        public static final int colorId5 = 2131034212;
        public static final int colorId6 = 2131034213;
        public static final int colorId7 = 2131034214;
    }

    /**
     * There are two consecutive runs, dimenId1 to dimenId5 and dimenId6 to dimenId20, separated by
     * a gap of 16.
     */
    public static final class Dimen {
        private Dimen() {
        }

        public static final int dimenId1 = 2131099723;
        public static final int dimenId2 = 2131099724;
        public static final int dimenId3 = 2131099725;
        public static final int dimenId4 = 2131099726;
        public static final int dimenId5 = 2131099727;
        public static final int dimenId6 = 2131099743;
        public static final int dimenId7 = 2131099744;
        public static final int dimenId8 = 2131099745;
        public static final int dimenId9 = 2131099746;
        public static final int dimenId10 = 2131099747;
        public static final int dimenId11 = 2131099748;
        public static final int dimenId12 = 2131099749;
        public static final int dimenId13 = 2131099750;
        public static final int dimenId14 = 2131099751;
        public static final int dimenId15 = 2131099752;
        public static final int dimenId16 = 2131099753;
        public static final int dimenId17 = 2131099754;
        public static final int dimenId18 = 2131099755;
        public static final int dimenId19 = 2131099756;
        public static final int dimenId20 = 2131099757;
    }

    /**
     * Twelve consecutive values, shared unchanged with ResourceIds.Drawable2.
     */
    public static final class Drawable2 {
        private Drawable2() {
        }

        public static final int drawableId1 = 2131165388;
        public static final int drawableId2 = 2131165389;
        public static final int drawableId3 = 2131165390;
        public static final int drawableId4 = 2131165391;
        public static final int drawableId5 = 2131165392;
        public static final int drawableId6 = 2131165393;
        public static final int drawableId7 = 2131165394;
        public static final int drawableId8 = 2131165395;
        public static final int drawableId9 = 2131165396;
        public static final int drawableId10 = 2131165397;
        public static final int drawableId11 = 2131165398;
        public static final int drawableId12 = 2131165399;
    }

    /**
     * Declaration order is not value order. viewId1 through altViewId5 ascend, then altViewId6 to
     * altViewId11 start lower again, and altViewId12 sits between viewId26 and altViewId1. Every
     * value of ResourceIds.Id appears here, plus seven more, often under another name.
     */
    public static final class Id {
        private Id() {
        }

        public static final int viewId1 = 2131230726;
        public static final int viewId2 = 2131230734;
        public static final int viewId3 = 2131230736;
        public static final int viewId4 = 2131230737;
        public static final int viewId5 = 2131230743;
        public static final int viewId6 = 2131230744;
        public static final int viewId7 = 2131230831;
        public static final int viewId8 = 2131230846;
        /**
         * 2131230847 is one of the values ResourceIds.Id lacks, and from here on the viewId names
         * no longer line up with that class.
         */
        public static final int viewId9 = 2131230847;
        public static final int viewId10 = 2131230849;
        public static final int viewId11 = 2131230856;
        public static final int viewId12 = 2131231011;
        public static final int viewId13 = 2131231012;
        public static final int viewId14 = 2131231027;
        public static final int viewId15 = 2131231111;
        public static final int viewId16 = 2131231112;
        public static final int viewId17 = 2131231115;
        public static final int viewId18 = 2131231117;
        public static final int viewId19 = 2131231121;
        public static final int viewId20 = 2131231123;
        public static final int viewId21 = 2131231124;
        public static final int viewId22 = 2131231147;
        public static final int viewId23 = 2131231162;
        public static final int viewId24 = 2131231163;
        public static final int viewId25 = 2131231164;
        public static final int viewId26 = 2131231165;
        public static final int altViewId1 = 2131231326;
        public static final int altViewId2 = 2131231327;
        public static final int altViewId3 = 2131231328;
        public static final int altViewId4 = 2131231331;
        public static final int altViewId5 = 2131231332;
        public static final int altViewId6 = 2131231251;
        public static final int altViewId7 = 2131231253;
        public static final int altViewId8 = 2131231255;
        public static final int altViewId9 = 2131231312;
        public static final int altViewId10 = 2131231313;
        public static final int altViewId11 = 2131231337;
        /**
         * Holds the same value as ResourceIds.Id.viewId23.
         */
        public static final int altViewId12 = 2131231166;
    }

    /**
     * Within ThemeResources this nested class hides java.lang.Integer, so the boxed type must be
     * written in full here.
     */
    public static final class Integer {
        private Integer() {
        }

        public static final int integerId1 = 2131296258;
        public static final int integerId2 = 2131296260;
    }

    /**
     * Fifteen consecutive values, identical to ResourceIds.Layout2.
     */
    public static final class Layout2 {
        private Layout2() {
        }

        public static final int layoutId1 = 2131361866;
        public static final int layoutId2 = 2131361867;
        public static final int layoutId3 = 2131361868;
        public static final int layoutId4 = 2131361869;
        public static final int layoutId5 = 2131361870;
        public static final int layoutId6 = 2131361871;
        public static final int layoutId7 = 2131361872;
        public static final int layoutId8 = 2131361873;
        public static final int layoutId9 = 2131361874;
        public static final int layoutId10 = 2131361875;
        public static final int layoutId11 = 2131361876;
        public static final int layoutId12 = 2131361877;
        public static final int layoutId13 = 2131361878;
        public static final int layoutId14 = 2131361879;
        public static final int layoutId15 = 2131361880;
    }

    /**
     * Holds a single value, the same as ResourceIds.Menu.menuId1.
     */
    public static final class Menu {
        private Menu() {
        }

        public static final int menuId1 = 2131559743;
    }

    /**
     * Ten consecutive values are followed by three consecutive ones from 2131624287.
     */
    public static final class Raw {
        private Raw() {
        }

        public static final int rawId1 = 2131624174;
        public static final int rawId2 = 2131624175;
        public static final int rawId3 = 2131624176;
        public static final int rawId4 = 2131624177;
        public static final int rawId5 = 2131624178;
        public static final int rawId6 = 2131624179;
        public static final int rawId7 = 2131624180;
        public static final int rawId8 = 2131624181;
        public static final int rawId9 = 2131624182;
        public static final int rawId10 = 2131624183;
        public static final int rawId11 = 2131624287;
        public static final int rawId12 = 2131624288;
        /**
         * This is the one Raw value that ResourceIds.Raw lacks.
         */
        public static final int rawId13 = 2131624289;
    }
}
