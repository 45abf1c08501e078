/*
 * Supplies one header row that contains a horizontal list of top wavers. onCreateViewHolder
 * inflates header_top_posts and gives its rvTopWavers a horizontal LinearLayoutManager.
 * onBindViewHolder then hands that list the TopWaversAdapter passed to the constructor, through
 * ConcatViewHolder.bind.
 */
package com.priteza.unlimited.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priteza.unlimited.R

class BaseGridConcatAdapter(
    private val context: Context,
    private val topWaversAdapter: TopWaversAdapter,
) : RecyclerView.Adapter<BaseConcatHolder<*>>() {

    /**
     * viewType is ignored, since every holder created here is a ConcatViewHolder, which matches
     * the single row reported by getItemCount.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseConcatHolder<*> {
        val view = LayoutInflater.from(context).inflate(
            R.layout.header_top_posts,
            parent,
            false
        )
        val rvTopWavers = view.findViewById<RecyclerView>(R.id.rvTopWavers)
        rvTopWavers.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        return ConcatViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseConcatHolder<*>, position: Int) {
        when (holder) {
            is ConcatViewHolder ->  {
                holder.bind(topWaversAdapter)
            }
            else -> throw IllegalArgumentException("No viewholder to show this data, did you forgot to add it to the onBindViewHolder?")
        }
    }

    override fun getItemCount(): Int {
        // There is always exactly one row, at position 0.
        return 1
    }

    inner class ConcatViewHolder(itemView: View) : BaseConcatHolder<TopWaversAdapter>(itemView) {
        override fun bind(adapter: TopWaversAdapter) {
            itemView.findViewById<RecyclerView>(R.id.rvTopWavers).adapter = adapter
        }
    }
}
