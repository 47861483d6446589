package com.zenvaria.fairy.control.view.seizerecyclerview;

/**
 * Where a holder is bound: the item's position in its adapter.
 */
public class BindInfo {

    private final int position;

    public BindInfo(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
