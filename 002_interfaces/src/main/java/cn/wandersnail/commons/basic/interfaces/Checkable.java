/*
 * Contract for objects holding a boolean checked state that callers can read and change.
 */
package cn.wandersnail.commons.basic.interfaces;

public interface Checkable<T> {

    boolean isChecked();

    /**
     * Returns a value of the implementor's type T rather than void.
     */
    T setChecked(boolean value);
}
