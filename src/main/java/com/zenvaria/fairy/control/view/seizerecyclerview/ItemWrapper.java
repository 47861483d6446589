package com.zenvaria.fairy.control.view.seizerecyclerview;

/**
 * A row item that carries the data object it was made from.
 */
public class ItemWrapper<T> {

    private final T demand;

    public ItemWrapper(T demand) {
        this.demand = demand;
    }

    public T getDemand() {
        return demand;
    }
}
