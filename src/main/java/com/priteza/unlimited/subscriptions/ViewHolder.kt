/*
 * Finds the three text views once, when the row is created, so each bind can reuse them. Each is
 * nullable, so a layout lacking one of these ids yields null rather than failing here.
 */
package com.priteza.unlimited.subscriptions

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priteza.unlimited.R

// Row of IAPAdapter: the product's name, description and price
class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvItemName: TextView? = view.findViewById(R.id.tvItemName)
    val tvItemDescription: TextView? = view.findViewById(R.id.tvItemDescription)
    val tvItemPrice: TextView? = view.findViewById(R.id.tvItemPrice)
}
