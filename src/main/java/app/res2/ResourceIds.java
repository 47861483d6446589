/*
 * Holds int constants in nested holder classes, one per category, plus a Styleable class of int
 * arrays. Each array is followed by index constants for its positions. Members are linked only by
 * value: array elements either repeat Attr constants or are numbers with no constant here, and
 * each styleIndex is a position in the array declared just above it. There is no state or
 * behavior, so callers read fields directly. Because the int fields are static final with constant
 * initializers, the compiler copies their values into calling classes, and changing one means
 * recompiling those callers.
 */
package app.res2;

public final class ResourceIds {
    /**
     * The private constructor blocks instantiation, and each nested class repeats the pattern,
     * since every member is static.
     */
    private ResourceIds() {
    }

    /**
     * attrId2 to attrId7 are exactly the elements of Styleable.styleableAttrs1, in order, and
     * attrId1, attrId8 and attrId9 are the last three of styleableAttrs2, so changing a value here
     * without the arrays breaks that match.
     */
    public static final class Attr {
        private Attr() {
        }

        public static final int attrId1 = 2130903173;
        public static final int attrId2 = 2130903175;
        public static final int attrId3 = 2130903176;
        public static final int attrId4 = 2130903177;
        public static final int attrId5 = 2130903178;
        public static final int attrId6 = 2130903179;
        public static final int attrId7 = 2130903180;
        public static final int attrId8 = 2130903181;
        public static final int attrId9 = 2130903182;
    }

    /**
     * Holds one constant, equal to ThemeResources.Extra.extraId1.
     */
    public static final class Extra {
        private Extra() {
        }

        public static final int extraId1 = 2130968576;
    }

    /**
     * Names are sequential but values are not: colorId3 and colorId4 differ by 6, so no constant
     * can be derived by adding an offset to another.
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
     * There are two runs of consecutive values, dimenId1 to dimenId5 and dimenId6 to dimenId20,
     * with a jump of 16 between 2131099727 and 2131099743.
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
     * Twelve consecutive values, drawableId1 through drawableId12.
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
     * Values ascend in declaration order from viewId1 through altViewId5. The same names in
     * ThemeResources.Id can hold different values: viewId9 is 2131230849 here but 2131230847
     * there, so the import decides which number a caller gets.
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
        public static final int viewId9 = 2131230849;
        public static final int viewId10 = 2131230856;
        public static final int viewId11 = 2131231012;
        public static final int viewId12 = 2131231027;
        public static final int viewId13 = 2131231111;
        public static final int viewId14 = 2131231112;
        public static final int viewId15 = 2131231115;
        public static final int viewId16 = 2131231117;
        public static final int viewId17 = 2131231123;
        public static final int viewId18 = 2131231124;
        public static final int viewId19 = 2131231147;
        public static final int viewId20 = 2131231163;
        public static final int viewId21 = 2131231164;
        public static final int viewId22 = 2131231165;
        public static final int viewId23 = 2131231166;
        public static final int viewId24 = 2131231253;
        public static final int viewId25 = 2131231255;
        public static final int viewId26 = 2131231313;
        public static final int altViewId1 = 2131231326;
        public static final int altViewId2 = 2131231327;
        public static final int altViewId3 = 2131231328;
        public static final int altViewId4 = 2131231331;
        public static final int altViewId5 = 2131231332;
    }

    /**
     * Inside ResourceIds this nested class hides java.lang.Integer, so code in this file that
     * needs the boxed type must write java.lang.Integer in full.
     */
    public static final class Integer {
        private Integer() {
        }

        public static final int integerId1 = 2131296258;
        public static final int integerId2 = 2131296260;
    }

    /**
     * Fifteen consecutive values, layoutId1 through layoutId15.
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
     * Holds a single constant, equal by value to ThemeResources.Menu.menuId1.
     */
    public static final class Menu {
        private Menu() {
        }

        public static final int menuId1 = 2131559743;
    }

    /**
     * rawId1 to rawId10 are consecutive, and rawId11 and rawId12 continue from 2131624287;
     * ThemeResources.Raw has a rawId13 that this class lacks.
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
    }

    /**
     * final fixes only each array reference, not its elements, so the styleIndex constants stay
     * correct only while the element order stays as written.
     */
    public static final class Styleable {
        private Styleable() {
        }

        /**
         * Same values, in the same order, as Attr.attrId2 through Attr.attrId7.
         */
        public static final int[] styleableAttrs1 = {
                2130903175,
                2130903176,
                2130903177,
                2130903178,
                2130903179,
                2130903180,
        };

        /**
         * These are positions 0 to 5 in styleableAttrs1; for example, styleIndex4 = 3 picks
         * styleableAttrs1[3], which is 2130903178, the value of Attr.attrId5.
         */
        public static final int styleIndex1 = 0;
        public static final int styleIndex2 = 1;
        public static final int styleIndex3 = 2;
        public static final int styleIndex4 = 3;
        public static final int styleIndex5 = 4;
        public static final int styleIndex6 = 5;

        /**
         * The first three entries have no Attr constant in this class, and the last three equal
         * Attr.attrId1, attrId8 and attrId9.
         */
        public static final int[] styleableAttrs2 = {
                16844082,
                16844083,
                16844095,
                2130903173,
                2130903181,
                2130903182,
        };

        /**
         * The names continue from styleIndex6, but the values restart at 0, so styleIndex10 = 3
         * picks styleableAttrs2[3], which is 2130903173, Attr.attrId1.
         */
        public static final int styleIndex7 = 0;
        public static final int styleIndex8 = 1;
        public static final int styleIndex9 = 2;
        public static final int styleIndex10 = 3;
        public static final int styleIndex11 = 4;
        public static final int styleIndex12 = 5;
    }
}
