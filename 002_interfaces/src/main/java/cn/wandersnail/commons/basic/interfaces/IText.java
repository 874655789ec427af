/*
 * Single-method contract for supplying text as a String, declared non-null.
 */
package cn.wandersnail.commons.basic.interfaces;

import androidx.annotation.NonNull;

/**
 * 提供文本的接口
 */
public interface IText {
    @NonNull
    String getText();
}
