/*
 * Shows a list of Post objects as rows, each with its rating rounded up to two decimals and, for
 * photo posts, an image. Row taps reach the registered ItemClickListener only when a user is
 * signed in; otherwise a dialog offers to open onboarding. The adapter keeps the list it is given
 * rather than a copy, so later changes to that list appear once the caller notifies the adapter.
 */
package com.priteza.unlimited.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.priteza.unlimited.R;
import com.priteza.unlimited.model.Post;
import com.priteza.unlimited.onboarding.OnboardingActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class TopWaversAdapter extends RecyclerView.Adapter<TopWaversAdapter.TopPostsViewHolder> {

    private List<Post> mWavers;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * CEILING rounds toward positive infinity, so 4.231 becomes "4.24" and 4.2 becomes "4.20". The
     * leading # drops a zero integer part, so 0.5 becomes ".50".
     */
    DecimalFormat df = new DecimalFormat("#.00");
    private Context context;

    // data is passed into the constructor
    TopWaversAdapter(Context context, List<Post> waves) {
        this.mInflater = LayoutInflater.from(context);
        this.mWavers = waves;
        this.context = context;

        // always round ratings up
        df.setRoundingMode(RoundingMode.CEILING);

    }

    // inflates the row layout from xml when needed
    @Override
    public TopPostsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_top_wavers, parent, false);
        return new TopPostsViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(TopPostsViewHolder holder, int position) {

        String rating = df.format(mWavers.get(position).getRating());
        holder.myTextView.setText(rating);

        final Post currentPost = mWavers.get(position);

        // Only posts of type "photo" get an image request; a post whose type is null would throw
        // here.
        if (currentPost.getType().equals("photo")) {

            Glide.with(context)
                    .load(currentPost.getImageUrl())
                    .thumbnail(0.1f)
                    .centerCrop()
                    .into(holder.topWaverPhoto);
        }

    }



    // total number of rows
    @Override
    public int getItemCount() {
        return mWavers.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class TopPostsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        CircleImageView topWaverPhoto;


        TopPostsViewHolder(View itemView) {
            super(itemView);
            topWaverPhoto = itemView.findViewById(R.id.imageViewIcon);
            myTextView = itemView.findViewById(R.id.tvAnimalName);

            itemView.setOnClickListener(this);
        }

        /**
         * getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being removed
         * or rebound, and that value is passed on unchanged.
         */
        @Override
        public void onClick(View view) {

            if (FirebaseAuth.getInstance().getCurrentUser() != null) {


                if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
            } else {

                // The dialog is built with the constructor's context, which has to be an Activity
                // for the dialog to show.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Log in or create an account to view this post")
                        .setTitle("Account Required")
                        .setCancelable(false)
                        .setNegativeButton("Not Now",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(context, OnboardingActivity.class);
                                        context.startActivity(intent);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();

                // it tells user need to be logged in to view the post
            }
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // Until this is called, taps by signed-in users do nothing, because onClick skips a null
        // listener.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
