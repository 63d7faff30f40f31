package com.gu.option;

/**
 * Small working replacement for com.gu:option's UnitFunction, which is not served: a function
 * that returns nothing, as Option.foreach calls it.
 */
public interface UnitFunction<T> {
    void apply(T value);
}
