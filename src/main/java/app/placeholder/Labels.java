package app.placeholder;

/**
 * PlaceHolder
 */
public class Labels {

    /**
     * 占位字符常量
     */
    public static class Placeholders {

        /** Place Holder A */
        public static final String PLACEHOLDER_A = "";

        /** Place Holder B */
        public static final String PLACEHOLDER_B = "";

        /** Place Holder C */
        public static final String PLACEHOLDER_C = "";

        /** Place Holder D */
        public static final String PLACEHOLDER_D = "";

        /** Place Holder E */
        public static final String PLACEHOLDER_E = "";
    }
}
