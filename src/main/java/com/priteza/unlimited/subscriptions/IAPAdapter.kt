/*
 * Binds each SkuDetails in items to a row inflated from row_inapp_product, showing its title,
 * description and price. The row count always equals the size of items.
 */
package com.priteza.unlimited.subscriptions

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.priteza.unlimited.R

//Adapter that lists subscription products (SKU details)

class IAPAdapter(val items: ArrayList<SkuDetails>, val context: Context) :
    RecyclerView.Adapter<ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.row_inapp_product,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvItemName?.text = items[position].title
        holder.tvItemDescription?.text = items[position].description
        // Title and description are skipped when their views are null, but the price view is
        // asserted with !!, so the row layout must contain it.
        holder.tvItemPrice!!.text = items[position].price
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
