/*
 * A second table of int resource id constants, grouped like AppResources, with a private
 * constructor on every class. Str, Id, Integer, Font, Dimen, Color2 and Bool hold AppResources'
 * values under the same names. Attr, Drawable2 and Styleable hold extra entries, so the same name
 * can carry a different value in the two tables. Styleable's arrays are built from Attr values,
 * with index constants giving positions in them.
 */
package app.res.compat;

public final class CompatResources {

    /**
     * ATTR_A has no counterpart in AppResources.Attr, so every following letter is one step later
     * than there. For example, ATTR_B here equals AppResources.Attr.ATTR_A, and ATTR_J here equals
     * AppResources.Attr.ATTR_I.
     */
    public static final class Attr {
        /**
         * ATTR_A is the only Attr value that appears in none of the Styleable arrays below.
         */
        public static final int ATTR_A = 0x7f030067;
        public static final int ATTR_B = 0x7f030085;
        public static final int ATTR_C = 0x7f030087;
        public static final int ATTR_D = 0x7f030088;
        public static final int ATTR_E = 0x7f030089;
        public static final int ATTR_F = 0x7f03008a;
        public static final int ATTR_G = 0x7f03008b;
        public static final int ATTR_H = 0x7f03008c;
        public static final int ATTR_I = 0x7f03008d;
        public static final int ATTR_J = 0x7f03008e;
        /**
         * ATTR_K and ATTR_R form Styleable.STYLEABLE_A, and ATTR_L to ATTR_Q are the last six
         * entries of Styleable.STYLEABLE_D.
         */
        public static final int ATTR_K = 0x7f0300b4;
        public static final int ATTR_L = 0x7f0300b7;
        public static final int ATTR_M = 0x7f0300b8;
        public static final int ATTR_N = 0x7f0300b9;
        public static final int ATTR_O = 0x7f0300e3;
        public static final int ATTR_P = 0x7f0300ec;
        public static final int ATTR_Q = 0x7f0300ed;
        public static final int ATTR_R = 0x7f03013b;

        private Attr() {
        }
    }

    /**
     * Same twenty values as AppResources.Str, letter for letter. The run jumps between STR_E and
     * STR_F, so a new constant cannot be derived by counting from a neighbor.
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
     * LAYOUT2_A to LAYOUT2_G match AppResources.Layout2, and LAYOUT2_H exists only here.
     */
    public static final class Layout2 {
        public static final int LAYOUT2_A = 0x7f0e00ee;
        public static final int LAYOUT2_B = 0x7f0e00ef;
        public static final int LAYOUT2_C = 0x7f0e00f1;
        public static final int LAYOUT2_D = 0x7f0e00f4;
        public static final int LAYOUT2_E = 0x7f0e00f6;
        public static final int LAYOUT2_F = 0x7f0e015f;
        public static final int LAYOUT2_G = 0x7f0e0160;
        public static final int LAYOUT2_H = 0x7f0e0161;

        private Layout2() {
        }
    }

    /**
     * Holds twenty-six lettered constants plus seven _CAPS constants in ascending order, and every
     * AppResources.Drawable2 value appears among them. Extra entries such as DRAWABLE2_H and
     * DRAWABLE2_J shift the letters, so AppResources.Drawable2.DRAWABLE2_U is DRAWABLE2_Z here.
     */
    public static final class Drawable2 {
        public static final int DRAWABLE2_A = 0x7f08000e;
        public static final int DRAWABLE2_B = 0x7f080010;
        public static final int DRAWABLE2_C = 0x7f080011;
        public static final int DRAWABLE2_D = 0x7f080017;
        public static final int DRAWABLE2_E = 0x7f080018;
        public static final int DRAWABLE2_F = 0x7f08006f;
        public static final int DRAWABLE2_G = 0x7f08007e;
        public static final int DRAWABLE2_H = 0x7f08007f;
        public static final int DRAWABLE2_I = 0x7f080088;
        public static final int DRAWABLE2_J = 0x7f080123;
        public static final int DRAWABLE2_K = 0x7f080133;
        public static final int DRAWABLE2_L = 0x7f080187;
        public static final int DRAWABLE2_M = 0x7f080188;
        public static final int DRAWABLE2_N = 0x7f08018b;
        public static final int DRAWABLE2_O = 0x7f08018d;
        public static final int DRAWABLE2_P = 0x7f080191;
        public static final int DRAWABLE2_Q = 0x7f080193;
        public static final int DRAWABLE2_R = 0x7f080194;
        public static final int DRAWABLE2_S = 0x7f0801ba;
        public static final int DRAWABLE2_T = 0x7f0801bb;
        public static final int DRAWABLE2_U = 0x7f0801bc;
        public static final int DRAWABLE2_V = 0x7f0801bd;
        public static final int DRAWABLE2_W = 0x7f0801be;
        public static final int DRAWABLE2_X = 0x7f080213;
        public static final int DRAWABLE2_Y = 0x7f080215;
        public static final int DRAWABLE2_Z = 0x7f080217;

        /**
         * The _CAPS run continues the ascending values after DRAWABLE2_Z. DRAWABLE2_A_CAPS and
         * DRAWABLE2_G_CAPS have no counterpart in AppResources.
         */
        public static final int DRAWABLE2_A_CAPS = 0x7f080250;
        public static final int DRAWABLE2_B_CAPS = 0x7f08025e;
        public static final int DRAWABLE2_C_CAPS = 0x7f08025f;
        public static final int DRAWABLE2_D_CAPS = 0x7f080260;
        public static final int DRAWABLE2_E_CAPS = 0x7f080263;
        public static final int DRAWABLE2_F_CAPS = 0x7f080264;
        public static final int DRAWABLE2_G_CAPS = 0x7f080269;

        private Drawable2() {
        }
    }

    /**
     * Identical to AppResources.Id, as are Integer, Font, Dimen, Color2 and Bool below, so a
     * change in one table leaves the other out of step unless both are edited.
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

    public static final class Integer {
        public static final int INTEGER_A = 0x7f0d053f;

        private Integer() {
        }
    }

    public static final class Font {
        public static final int FONT_A = 0x7f090004;

        private Font() {
        }
    }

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

    public static final class Color2 {
        public static final int COLOR2_A = 0x7f050052;
        public static final int COLOR2_B = 0x7f050053;
        public  static final int COLOR2_C = 0x7f050064;
        public static final int COLOR2_D = 0x7f050066;

        private Color2() {
        }
    }

    public static final class Bool {
        public static final int BOOL_A = 0x7f040000;

        private Bool() {
        }
    }

    public static final class Styleable {

        /**
         * Same six values as AppResources.Styleable.STYLEABLE_A, which here are Attr.ATTR_C to
         * ATTR_H. STYLEABLE_M to STYLEABLE_R hold 0 to 5 for it, so STYLEABLE_O = 2 selects
         * ATTR_E.
         */
        public static final int[] STYLEABLE_L = new int[]{
                0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b, 0x7f03008c
        };

        public static final int STYLEABLE_M = 0;
        public static final int STYLEABLE_N = 1;
        public static final int STYLEABLE_O = 2;
        public static final int STYLEABLE_P = 3;
        public static final int STYLEABLE_Q = 4;
        public static final int STYLEABLE_R = 5;

        /**
         * Same entries as AppResources.Styleable.STYLEABLE_H. The first three are not in Attr, and
         * the rest are ATTR_B, ATTR_I and ATTR_J. STYLEABLE_T to STYLEABLE_Y index it, so
         * STYLEABLE_W = 3 selects ATTR_B.
         */
        public static final int[] STYLEABLE_S = new int[]{
                0x01010532,
                0x01010533,
                0x0101053f,
                0x7f030085,
                0x7f03008d,
                0x7f03008e
        };

        public static final int STYLEABLE_T = 0;
        public static final int STYLEABLE_U = 1;
        public static final int STYLEABLE_V = 2;
        public static final int STYLEABLE_W = 3;
        public static final int STYLEABLE_X = 4;
        public static final int STYLEABLE_Y = 5;

        /**
         * Two entries, Attr.ATTR_K and ATTR_R, at positions STYLEABLE_B = 0 and STYLEABLE_C = 1.
         * This STYLEABLE_A is a different array from AppResources.Styleable.STYLEABLE_A.
         */
        public static final int[] STYLEABLE_A = new int[]{
                0x7f0300b4, 0x7f03013b
        };

        public static final int STYLEABLE_B = 0;
        public static final int STYLEABLE_C = 1;

        /**
         * Seven entries: one value not in Attr, then ATTR_L, ATTR_M, ATTR_N, ATTR_O, ATTR_P and
         * ATTR_Q. STYLEABLE_E to STYLEABLE_K run 0 to 6, so STYLEABLE_K = 6 is the last valid
         * position and selects ATTR_Q.
         */
        public static final int[] STYLEABLE_D = new int[]{
                0x010100b3, 0x7f0300b7, 0x7f0300b8, 0x7f0300b9, 0x7f0300e3, 0x7f0300ec, 0x7f0300ed
        };

        /**
         * Each index constant follows its array and must match the array's literal order.
         * Inserting an entry means renumbering every later position.
         */
        public static final int STYLEABLE_E = 0;

        public static final int STYLEABLE_F = 1;

        public static final int STYLEABLE_G = 2;

        public static final int STYLEABLE_H = 3;

        public static final int STYLEABLE_I = 4;

        public static final int STYLEABLE_J = 5;

        public static final int STYLEABLE_K = 6;

        private Styleable() {
        }
    }

    /**
     * Only the nested classes carry constants, so the outer class is never instantiated.
     */
    private CompatResources() {
    }
}
