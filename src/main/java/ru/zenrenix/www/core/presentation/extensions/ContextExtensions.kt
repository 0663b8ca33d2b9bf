package ru.zenrenix.www.core.presentation.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * A drawable resource that may be a vector, or null when there is none.
 */
fun Context.getDrawableFromVector(@DrawableRes id: Int): Drawable? =
    AppCompatResources.getDrawable(this, id)
