/*
 * Single-method listener interface that hands one result of type T to its implementor.
 */
package cn.wandersnail.commons.basic.interfaces;

/**
 * 用于通知结果
 */
public interface Callback<T> {
    void onCallback(T result);
}
