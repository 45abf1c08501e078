package com.priteza.unlimited.profile;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priteza.unlimited.R;

import java.util.List;

/**
 * Grid adapter over drawable resource ids. It keeps the caller's list itself, so add and remove
 * change what the activity's click handler indexes as well.
 */
public class StickerRecyclerAdapter extends RecyclerView.Adapter<StickerRecyclerAdapter.ViewHolder> {

    private List<Integer> values;
    private Context context;

    /**
     * position must be in 0..size. The notify call keeps the grid in step with the list.
     */
    public void add(int position, int item) {
        values.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public StickerRecyclerAdapter(android.content.Context context, List<Integer> myDataset) {
        values = myDataset;
        this.context = context;
    }

    @NonNull
    @Override
    public StickerRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sticker, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Integer draw = values.get(position);
        // - replace the contents of the view with that element
        BitmapDrawable image = (BitmapDrawable) ContextCompat.getDrawable(context, draw);
        holder.sticker.setImageDrawable(image);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return values.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public ImageView sticker;
        public ViewHolder(View v) {
            super(v);
            layout = v;
            // row_sticker must contain ivStickerPreview, otherwise sticker is null and binding
            // throws.
            sticker = layout.findViewById(R.id.ivStickerPreview);
        }
    }
}
