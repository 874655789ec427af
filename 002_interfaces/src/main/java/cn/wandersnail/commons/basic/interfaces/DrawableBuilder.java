/*
 * Single-method factory contract for producing an Android Drawable, declared non-null.
 */
package cn.wandersnail.commons.basic.interfaces;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public interface DrawableBuilder {

    @NonNull
    Drawable build();
}
