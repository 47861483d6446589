/*
 * Holds integer ID constants in static nested holders, one per kind named by the holder, and in
 * Styleable, int arrays of attribute IDs with index constants for positions in them. Every value
 * is a literal: the arrays repeat AttrIds numbers instead of referencing those fields, so changing
 * an attribute value means editing both places. Each holder, like the outer class, has only static
 * members and a private constructor, so fields are read directly and no instance is made.
 */
package app.res3;

public final class ResourceIds {

  private ResourceIds() {
  }

  /**
   * Values span 2130903143 to 2130903355 and are not declared in numeric order; attrIdUpper, the
   * largest, comes first. Apart from attrId1, each value here reappears as a literal in a
   * Styleable array.
   */
  public static final class AttrIds {

    public static final int attrIdUpper = 2130903355;

    public static final int attrId1 = 2130903143;

    public static final int attrId2 = 2130903164;

    public static final int attrId3 = 2130903165;

    public static final int attrId4 = 2130903166;

    public static final int attr_id5 = 2130903167;

    public static final int attr_id6 = 2130903168;

    /**
     * Sits in styleArray4 with id_attr_14 and id_attr_15, not in styleArray3 with the run that
     * follows it.
     */
    public static final int attr_id_7 = 2130903173;

    /**
     * attr_id8 through id_attr_13 are the six consecutive values 2130903175 to 2130903180 that
     * make up styleArray3 in this order.
     */
    public static final int attr_id8 = 2130903175;

    public static final int attr_id9 = 2130903176;

    public static final int id_attr_10 = 2130903177;

    public static final int id_attr_11 = 2130903178;

    public static final int id_attr_12 = 2130903179;

    public static final int id_attr_13 = 2130903180;

    public static final int id_attr_14 = 2130903181;

    public static final int id_attr_15 = 2130903182;

    /**
     * First entry of styleArray1, ahead of attrIdUpper; mtb_positive_mask, by contrast, sits in
     * styleArray5.
     */
    public static final int mtb_negative_mask = 2130903220;

    public static final int mtb_positive_mask = 2130903222;

    /**
     * mtb_corporation_layout through mtb_progress_value_min fill positions 1 to 6 of styleArray2
     * in this order.
     */
    public static final int mtb_corporation_layout = 2130903223;

    public static final int mtb_vertical_layout = 2130903224;

    public static final int mtb_background = 2130903225;

    public static final int mtb_point_stroke_color = 2130903267;

    public static final int mtb_progress = 2130903276;

    public static final int mtb_progress_value_min = 2130903277;

    /**
     * This and the two selection attributes below are the last three entries of styleArray5.
     */
    public static final int mtb_seekbar_text_vertical_position = 2130903334;

    public static final int mtb_selection_backgound_show = 2130903347;

    public static final int mtb_selection_background_color = 2130903353;

    private AttrIds() {
    }
  }

  /**
   * Holds a single value; the other integer ID lives in IntegerIds2, with a much larger value.
   */
  public static final class IntegerIds {

    public static final int integerId1 = 2130968576;

    private IntegerIds() {
    }
  }

  public static final class ColorIds {

    public static final int colorId1 = 2131034194;

    public static final int colorId2 = 2131034195;

    public static final int colorId3 = 2131034212;

    public static final int colorId4 = 2131034214;

    private ColorIds() {
    }
  }

  /**
   * Values run 2131099723 to 2131099757 with gaps after dimenId5 and after dimenId8; from dimenId9
   * on they are consecutive, even where the naming style changes.
   */
  public static final class DimenIds {

    public static final int dimenId1 = 2131099723;

    public static final int dimenId2 = 2131099724;

    public static final int dimenId3 = 2131099725;

    public static final int dimenId4 = 2131099726;

    public static final int dimenId5 = 2131099727;

    public static final int dimenId6 = 2131099730;

    public static final int dimenId7 = 2131099731;

    public static final int dimenId8 = 2131099732;

    public static final int dimenId9 = 2131099740;

    public static final int dimenId10 = 2131099741;

    public static final int dimenId11 = 2131099742;

    public static final int dimenId12 = 2131099743;

    public static final int id_dimen_13 = 2131099744;

    public static final int dimenId14 = 2131099745;

    public static final int dimenId15 = 2131099746;

    public static final int dimenId16 = 2131099747;

    public static final int dimenId17 = 2131099748;

    public static final int dimenId18 = 2131099749;

    public static final int dimenId19 = 2131099750;

    public static final int dimenId20 = 2131099751;

    public static final int dimenId21 = 2131099752;

    public static final int dimenId22 = 2131099753;

    public static final int DIMEN_ID_23 = 2131099754;

    public static final int DIMEN_ID_24 = 2131099755;

    public static final int DIMEN_ID_25 = 2131099756;

    public static final int DIMEN_ID_26 = 2131099757;

    private DimenIds() {
    }
  }

  /**
   * Twelve consecutive values, 2131165388 to 2131165399, declared in ascending order.
   */
  public static final class ViewIds {

    public static final int viewId1 = 2131165388;

    public static final int id_view_2 = 2131165389;

    public static final int id_view_3 = 2131165390;

    public static final int id_view_4 = 2131165391;

    public static final int id_view_5 = 2131165392;

    public static final int viewId6 = 2131165393;

    public static final int viewId7 = 2131165394;

    public static final int viewId8 = 2131165395;

    public static final int viewId9 = 2131165396;

    public static final int viewId10 = 2131165397;

    public static final int viewId11 = 2131165398;

    public static final int viewId12 = 2131165399;

    private ViewIds() {
    }
  }

  /**
   * Declaration order is not numeric: the drawable_id_upper entries come first yet hold the
   * largest values, 2131231255 to 2131231337, while the rest run from 2131230734 to 2131231253.
   */
  public static final class DrawableIds {

    public static final int drawable_id_upper_1 = 2131231255;

    public static final int drawable_id_upper_2 = 2131231312;

    public static final int drawable_id_upper_3 = 2131231326;

    public static final int drawable_id_upper_4 = 2131231327;

    public static final int drawable_id_upper_5 = 2131231328;

    public static final int drawable_id_upper_6 = 2131231331;

    public static final int drawable_id_upper_7 = 2131231332;

    public static final int drawable_id_upper_8 = 2131231337;

    public static final int drawableId1 = 2131230734;

    public static final int drawableId2 = 2131230736;

    public static final int drawable_id_3 = 2131230737;

    public static final int drawableId4 = 2131230743;

    public static final int drawableId5 = 2131230744;

    public static final int drawableId6 = 2131230831;

    public static final int drawable_id_7 = 2131230846;

    public static final int id_drawable_8 = 2131230847;

    public static final int drawableId9 = 2131230856;

    public static final int drawableId10 = 2131231011;

    public static final int drawable_id_11 = 2131231027;

    public static final int id_drawable_12 = 2131231111;

    public static final int id_drawable_13 = 2131231112;

    public static final int id_drawable_14 = 2131231115;

    public static final int drawable_id_15 = 2131231117;

    public static final int id_drawable_16 = 2131231118;

    public static final int drawable_id_17 = 2131231121;

    public static final int id_drawable_18 = 2131231123;

    public static final int id_drawable_19 = 2131231124;

    public static final int id_drawable_20 = 2131231162;

    public static final int id_drawable_21 = 2131231163;

    public static final int id_drawable_22 = 2131231164;

    public static final int id_drawable_23 = 2131231165;

    public static final int id_drawable_24 = 2131231166;

    public static final int id_drawable_25 = 2131231251;

    public static final int id_drawable_26 = 2131231253;

    private DrawableIds() {
    }
  }

  public static final class BoolIds {

    public static final int boolId1 = 2131296260;

    private BoolIds() {
    }
  }

  public static final class IdIds {

    public static final int idId1 = 2131361866;

    public static final int id__id_2 = 2131361867;

    public static final int idId3 = 2131361874;

    public static final int idId4 = 2131361875;

    public static final int idId5 = 2131361879;

    public static final int ID_ID_6 = 2131361880;

    private IdIds() {
    }
  }

  public static final class IntegerIds2 {

    public static final int integerId2 = 2131559743;

    private IntegerIds2() {
    }
  }

  /**
   * Two clusters: five values from 2131624174 to 2131624182, then three consecutive ones from
   * 2131624287.
   */
  public static final class StringIds {

    public static final int stringId1 = 2131624174;

    public static final int stringId2 = 2131624175;

    public static final int id_string_3 = 2131624177;

    public static final int stringId4 = 2131624180;

    public static final int STRING_ID_5 = 2131624182;

    public static final int STRING_ID_6 = 2131624287;

    public static final int string_id_7 = 2131624288;

    public static final int id_string_8 = 2131624289;

    private StringIds() {
    }
  }

  // Attribute arrays and the indexes of their entries.
  public static final class Styleable {

    /**
     * With styleIndex3 to styleIndex11 these make eleven positions, 0 to 10, as many as
     * styleArray5 has entries; an index is valid only below the length of the array it is used
     * with.
     */
    public static final int styleIndex1 = 0;

    public static final int styleIndex2 = 1;

    /**
     * staleMode1, staleMode2 and styleMode3 to styleMode6 are six positions, 0 to 5, matching the
     * six entries of styleArray3 and of styleArray4.
     */
    public static final int staleMode1 = 0;

    public static final int staleMode2 = 1;

    public static final int styleMode3 = 2;

    public static final int styleMode4 = 3;

    public static final int styleMode5 = 4;

    public static final int styleMode6 = 5;

    /**
     * Two positions, 0 and 1, as many as styleArray1 holds.
     */
    public static final int styleValue1 = 0;

    public static final int styleValue2 = 1;

    /**
     * Every Styleable array lists its values in ascending order; inserting an ID out of place
     * shifts later entries and leaves index constants pointing at different attributes.
     */
    public static final int[] styleArray1 = new int[] {
        2130903220, 2130903355,
    };

    /**
     * styleValue3 to styleValue9 are seven positions, 0 to 6, as many as styleArray2 has entries.
     */
    public static final int styleValue3 = 0;

    public static final int styleValue4 = 1;

    public static final int styleValue5 = 2;

    public static final int styleValue6 = 3;

    public static final int styleValue7 = 4;

    public static final int styleValue8 = 5;

    public static final int styleValue9 = 6;

    public static final int[] styleArray2 = new int[] {
        16842931, 2130903223, 2130903224, 2130903225,
        2130903267, 2130903276, 2130903277,
    };

    public static final int styleIndex3 = 2;

    public static final int styleIndex4 = 3;

    public static final int styleIndex5 = 4;

    public static final int styleIndex6 = 5;

    public static final int styleIndex7 = 6;

    public static final int styleIndex8 = 7;

    public static final int styleIndex9 = 8;

    public static final int styleIndex10 = 9;

    public static final int styleIndex11 = 10;

    /**
     * Six positions, 0 to 5, which fit styleArray3 and styleArray4 alike.
     */
    public static final int styleFlag1 = 0;

    public static final int styleFlag2 = 1;

    public static final int styleFlag3 = 2;

    public static final int styleFlag4 = 3;

    public static final int styleFlag5 = 4;

    public static final int styleFlag6 = 5;

    /**
     * Like styleArray1, holds only values that AttrIds declares; the other three arrays open with
     * smaller values that have no constant in this file.
     */
    public static final int[] styleArray3 = new int[] {
        2130903175, 2130903176, 2130903177,
        2130903178, 2130903179, 2130903180,
    };

    /**
     * Positions 0 to 2 hold values with no constant here; positions 3 to 5 are attr_id_7,
     * id_attr_14 and id_attr_15.
     */
    public static final int[] styleArray4 = new int[] {
        16844082, 16844083, 16844095,
        2130903173, 2130903181, 2130903182,
    };

    /**
     * Two values with no constant here, then attrId2 to attr_id6, mtb_positive_mask and the three
     * seekbar and selection attributes.
     */
    public static final int[] styleArray5 = new int[] {
        16842948, 16842993, 2130903164, 2130903165,
        2130903166, 2130903167, 2130903168, 2130903222,
        2130903334, 2130903347, 2130903353,
    };

    private Styleable() {
    }
  }
}
