/*
 * Public-field record of one comment, with no logic of its own; CommentsAdapter shows its text and
 * draws linesCount sub-line views for some list types.
 */
package com.priteza.unlimited.comments;

public class Comment {
    public int id;
    public String text;
    public int linesCount;
    public String username;
    public String profileImageUrl;
    public String profileUrl;
    public String profileId;
    public int parentId;
    public String receiverToken;
}
