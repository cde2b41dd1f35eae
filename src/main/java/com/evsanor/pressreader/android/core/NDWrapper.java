package com.evsanor.pressreader.android.core;

/**
 * Mutable holder for one value. Anonymous classes and parser listeners can only capture final
 * locals, so they share results through the public {@link #value} field of a final wrapper.
 */
public class NDWrapper<T> {

    public T value;

    /**
     * value starts as null.
     */
    public NDWrapper() {
    }

    public NDWrapper(T value) {
        this.value = value;
    }
}
