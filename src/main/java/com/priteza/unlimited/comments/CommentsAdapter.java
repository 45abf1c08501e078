package com.priteza.unlimited.comments;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.priteza.unlimited.R;

import java.util.List;

/**
 * Binds Comment items to rows. The view holder is cached in each row's tag, and type decides
 * whether sub lines are drawn.
 */
public class CommentsAdapter extends ArrayAdapter<Comment> {

    private int type;
    private Context context;

    public CommentsAdapter(Context context, List<Comment> comments, int type) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, comments);
        this.context = context;
        this.type = type;
    }

    public class CommentViewHolder {
        ImageView ivProfilePhoto;
        TextView tvComment;
        TextView tvUsername;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Comment comment = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        CommentViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new CommentViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.activity_comments_row, parent, false);
            viewHolder.ivProfilePhoto = convertView.findViewById(R.id.profile_photo_iv);
            viewHolder.tvUsername = convertView.findViewById(R.id.username_tv);
            viewHolder.tvComment = convertView.findViewById(R.id.comment_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }

        // default
        viewHolder.ivProfilePhoto.setImageDrawable(null);

        // profile photo
        if (comment.profileImageUrl != null && !comment.profileImageUrl.isEmpty()) {
            // The photo comes from profileImageUrl. A null or empty value hides the image view
            // entirely.
            viewHolder.ivProfilePhoto.setVisibility(View.VISIBLE);
            Picasso.get().load(comment.profileImageUrl).into(viewHolder.ivProfilePhoto);
        } else {
            viewHolder.ivProfilePhoto.setVisibility(View.GONE);
        }

        // username
        if (comment.username != null) {
            viewHolder.tvUsername.setText(comment.username);
            viewHolder.tvUsername.setVisibility(View.VISIBLE);
        } else {
            // A recycled row keeps its old text, but it stays hidden while username is null.
            viewHolder.tvUsername.setVisibility(View.GONE);
        }

        // Image tags are stripped before HTML parsing, so "a<img src=x>b" shows "ab". A null text
        // throws here.
        viewHolder.tvComment.setText(Html.fromHtml(comment.text.replaceAll("<img.+?>", "")));

        // Sub lines are only drawn for these list types
        if (type == 4 || type == 5 || type == 6) {
            LinearLayout lineView = convertView.findViewById(R.id.lineView);
            // Clearing first stops a recycled row from keeping the previous comment's sub lines
            // and adding more on top.
            lineView.removeAllViews();
            // A linesCount of zero or less leaves the container empty; 3 adds three sub line
            // views.
            for (int i = 0; i < comment.linesCount; i++) {
                View subLine = View.inflate(this.context, R.layout.activity_comment_sub, null);
                lineView.addView(subLine);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
