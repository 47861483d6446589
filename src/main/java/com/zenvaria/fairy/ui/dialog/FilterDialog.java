package com.zenvaria.fairy.ui.dialog;

/**
 * Result of a filter choice: one selected position per filter row.
 */
public class FilterDialog {

    public interface FilterConfirmListener {
        void onFilterConfirmed(int[] position);
    }
}
