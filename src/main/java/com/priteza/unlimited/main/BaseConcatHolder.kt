/*
 * Base class for view holders that bind themselves from an adapter of type T.
 */
package com.priteza.unlimited.main

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseConcatHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(adapter: T)
}
