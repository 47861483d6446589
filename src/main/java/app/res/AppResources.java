/*
 * Holds int resource id constants grouped by kind into nested final classes. Each class, the outer
 * one included, has only a private constructor, so none can be instantiated from outside. The
 * values are fixed literals, and Styleable's arrays repeat values from Attr, so a change to an
 * Attr constant must be copied into those arrays by hand. Every group except Attr, Drawable2 and
 * Styleable has a same-named group in CompatResources with the same values under the same names.
 */
package app.res;

/**
 * App资源
 */
public final class AppResources {

    /**
     * 属性
     */
    public static final class Attr {
        /**
         * ATTR_B through ATTR_G reappear, in order, as the six entries of Styleable.STYLEABLE_A.
         * ATTR_A, ATTR_H and ATTR_I are the last three entries of Styleable.STYLEABLE_H.
         */
        public static final int ATTR_A = 0x7f030085;
        public static final int ATTR_B = 0x7f030087;
        public static final int ATTR_C = 0x7f030088;
        public static final int ATTR_D = 0x7f030089;
        public static final int ATTR_E = 0x7f03008a;
        public static final int ATTR_F = 0x7f03008b;
        public static final int ATTR_G = 0x7f03008c;
        public static final int ATTR_H = 0x7f03008d;
        public static final int ATTR_I = 0x7f03008e;

        private Attr() {
        }
    }

    /**
     * bool类型
     */
    public static final class Bool {
        public static final int BOOL_A = 0x7f040000;

        private Bool() {
        }
    }

    /**
     * 颜色
     */
    public static final class Color2 {
        public static final int COLOR2_A = 0x7f050052;
        public static final int COLOR2_B = 0x7f050053;
        public static final int COLOR2_C = 0x7f050064;
        public static final int COLOR2_D = 0x7f050066;

        private Color2() {
        }
    }

    /**
     * 字符串
     */
    public static final class Str {
        public static final int STR_A = 0x7f06004b;
        public static final int STR_B = 0x7f06004c;
        public static final int STR_C = 0x7f06004d;
        public static final int STR_D = 0x7f06004e;
        public static final int STR_E = 0x7f06004f;
        public static final int STR_F = 0x7f06005f;
        public static final int STR_G = 0x7f060060;
        public static final int STR_H = 0x7f060061;
        public static final int STR_I = 0x7f060062;
        public static final int STR_J = 0x7f060063;
        public static final int STR_K = 0x7f060064;
        public static final int STR_L = 0x7f060065;
        public static final int STR_M = 0x7f060066;
        public static final int STR_N = 0x7f060067;
        public static final int STR_O = 0x7f060068;
        public static final int STR_P = 0x7f060069;
        public static final int STR_Q = 0x7f06006a;
        public static final int STR_R = 0x7f06006b;
        public static final int STR_S = 0x7f06006c;
        public static final int STR_T = 0x7f06006d;

        private Str() {
        }
    }

    /**
     * Twelve consecutive values, identical letter for letter to CompatResources.Dimen.
     */
    public static final class Dimen {
        public static final int DIMEN_A = 0x7f0700cc;
        public static final int DIMEN_B = 0x7f0700cd;
        public static final int DIMEN_C = 0x7f0700ce;
        public static final int DIMEN_D = 0x7f0700cf;
        public static final int DIMEN_E = 0x7f0700d0;
        public static final int DIMEN_F = 0x7f0700d1;
        public static final int DIMEN_G = 0x7f0700d2;
        public static final int DIMEN_H = 0x7f0700d3;
        public static final int DIMEN_I = 0x7f0700d4;
        public static final int DIMEN_J = 0x7f0700d5;
        public static final int DIMEN_K = 0x7f0700d6;
        public static final int DIMEN_L = 0x7f0700d7;

        private Dimen() {
        }
    }

    /**
     * 图片
     */
    public static final class Drawable2 {
        /**
         * Letters here do not line up with CompatResources.Drawable2 past DRAWABLE2_G. For
         * example, DRAWABLE2_H here is 0x7f080088, which CompatResources names DRAWABLE2_I, and
         * DRAWABLE2_V to DRAWABLE2_Z here are CompatResources' DRAWABLE2_B_CAPS to
         * DRAWABLE2_F_CAPS. Match constants across the two tables by value, not by name.
         */
        public static final int DRAWABLE2_A = 0x7f08000e;
        public static final int DRAWABLE2_B = 0x7f080010;
        public static final int DRAWABLE2_C = 0x7f080011;
        public static final int DRAWABLE2_D = 0x7f080017;
        public static final int DRAWABLE2_E = 0x7f080018;
        public static final int DRAWABLE2_F = 0x7f08006f;
        public static final int DRAWABLE2_G = 0x7f08007e;
        public static final int DRAWABLE2_H = 0x7f080088;
        public static final int DRAWABLE2_I = 0x7f080133;
        public static final int DRAWABLE2_J = 0x7f080187;
        public static final int DRAWABLE2_K = 0x7f080188;
        public static final int DRAWABLE2_L = 0x7f08018b;
        public static final int DRAWABLE2_M = 0x7f08018d;
        public static final int DRAWABLE2_N = 0x7f080193;
        public static final int DRAWABLE2_O = 0x7f080194;
        public static final int DRAWABLE2_P = 0x7f0801bb;
        public static final int DRAWABLE2_Q = 0x7f0801bc;
        public static final int DRAWABLE2_R = 0x7f0801bd;
        public static final int DRAWABLE2_S = 0x7f0801be;
        public static final int DRAWABLE2_T = 0x7f080215;
        public static final int DRAWABLE2_U = 0x7f080217;
        public static final int DRAWABLE2_V = 0x7f08025e;
        public static final int DRAWABLE2_W = 0x7f08025f;
        public static final int DRAWABLE2_X = 0x7f080260;
        public static final int DRAWABLE2_Y = 0x7f080263;
        public static final int DRAWABLE2_Z = 0x7f080264;

        private Drawable2() {
        }
    }

    /**
     * Font
     */
    public static final class Font {
        public static final int FONT_A = 0x7f090004;

        private Font() {
        }
    }

    /**
     * 整数类型
     */
    public static final class Integer {
        public static final int INTEGER_A = 0x7f0d053f;

        private Integer() {
        }
    }

    /**
     * id
     */
    public static final class Id {
        public static final int ID_A = 0x7f0a004a;
        public static final int ID_B = 0x7f0a004b;
        public static final  int ID_C = 0x7f0a0052;
        public static final int ID_D = 0x7f0a0053;
        public static final int ID_E = 0x7f0a0057;
        public static final int ID_F = 0x7f0a0058;

        private Id() {
        }
    }

    public static final class Layout2 {
        /**
         * These seven values are also CompatResources.Layout2's LAYOUT2_A to LAYOUT2_G, which adds
         * LAYOUT2_H as well.
         */
        public static final int LAYOUT2_A = 0x7f0e00ee;
        public static final int LAYOUT2_B = 0x7f0e00ef;
        public static final int LAYOUT2_C = 0x7f0e00f1;
        public static final int LAYOUT2_D = 0x7f0e00f4;
        public static final int LAYOUT2_E = 0x7f0e00f6;
        public static final int LAYOUT2_F = 0x7f0e015f;
        public static final int LAYOUT2_G = 0x7f0e0160;

        private Layout2() {
        }
    }

    /**
     * styleable
     */
    public static final class Styleable {
        /**
         * Entries equal Attr.ATTR_B to ATTR_G in order. STYLEABLE_B to STYLEABLE_G hold 0 to 5,
         * the valid positions in this array; for example, STYLEABLE_D = 2 selects 0x7f030089,
         * which is ATTR_D.
         */
        public static final int[] STYLEABLE_A = new int[]{
                0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b, 0x7f03008c
        };
        /**
         * The first three entries are not in Attr, and the last three are ATTR_A, ATTR_H and
         * ATTR_I. STYLEABLE_I to STYLEABLE_N hold 0 to 5 for it, so STYLEABLE_L = 3 selects
         * ATTR_A.
         */
        public static final int[] STYLEABLE_H = new int[]{
                0x01010532, 0x01010533, 0x0101053f, 0x7f030085, 0x7f03008d, 0x7f03008e
        };


        /**
         * These positions are tied to the literal order of STYLEABLE_A. Inserting or removing an
         * entry there shifts which value every later position names, so these numbers must be
         * renumbered with it.
         */
        public static final int STYLEABLE_B = 0;
        public static final int STYLEABLE_C = 1;
        public static final int STYLEABLE_D = 2;
        public static final int STYLEABLE_E = 3;
        public static final int STYLEABLE_F = 4;
        public static final int STYLEABLE_G = 5;
        /**
         * The same positional rule applies to STYLEABLE_H: position 5, STYLEABLE_N, is the last
         * valid one.
         */
        public static final int STYLEABLE_I = 0;
        public static final int STYLEABLE_J = 1;
        public static final int STYLEABLE_K = 2;
        public static final int STYLEABLE_L = 3;
        public static final int STYLEABLE_M = 4;
        public static final int STYLEABLE_N = 5;

        private Styleable() {
        }

    }

    /**
     * Only the nested classes carry constants, so the outer class is never instantiated.
     */
    private AppResources() {
    }
}
