package com.valronix.waver.tools

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.priteza.unlimited.R
import com.priteza.unlimited.tools.WaverMenuItem

import java.util.ArrayList

/**
 * Each row uses row_tool, whose title and icon views are cached per row.
 */
class MenuAdapter : ArrayAdapter<WaverMenuItem> {

	constructor(items: ArrayList<WaverMenuItem>, ctx: Context) : super(ctx, R.layout.row_tool, items)

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var convertView = convertView
		// Get the data item for this position
		val tool = getItem(position)
		// Check if an existing view is being reused, otherwise inflate the view
		val viewHolder: ToolViewHolder // view lookup cache stored in tag

		if (convertView == null) {
			viewHolder = ToolViewHolder()
			val inflater = LayoutInflater.from(context)
			convertView = inflater.inflate(R.layout.row_tool, parent, false)
			viewHolder.title = convertView!!.findViewById(R.id.tvToolName)
			viewHolder.image = convertView.findViewById(R.id.ivToolIcon)

		} else {
			// A reused row carries the holder stored in its tag below, so its views are not looked
			// up again.
			viewHolder = convertView.tag as ToolViewHolder
		}

		// Populate the data into the template view using the data object
		viewHolder.title!!.text = tool!!.title
		// The item's image field is used as a drawable resource id.
		viewHolder.image!!.setImageResource(tool.image)


		// Return the completed view to render on screen
		convertView!!.tag = viewHolder

		return convertView
	}

	private class ToolViewHolder {
		internal var title: TextView? = null
		internal var image: ImageView? = null
	}
}
