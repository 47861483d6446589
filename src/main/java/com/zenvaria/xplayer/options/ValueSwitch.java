package com.zenvaria.xplayer.options;

/**
 * Holds a value that falls back to the initial one each time it is read.
 */
public class ValueSwitch<T> {
    private T current;
    private final T initial;

    public ValueSwitch(T current, T initial) {
        this.current = current;
        this.initial = initial;
    }

    /**
     * Returns the pending value and restores the initial one, so a value passed to setCurrent is
     * seen by one read only.
     */
    public T getAndReset() {
        T value = current;
        current = initial;
        return value;
    }

    public T getInitial() {
        return initial;
    }

    public void setCurrent(T newValue) {
        current = newValue;
    }

}
