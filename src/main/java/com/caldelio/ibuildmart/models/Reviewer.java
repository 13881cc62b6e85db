/*
 * Holds one reviewer's entry: user id, name, photo URL, comment text and time, all Strings set
 * once in the constructor and then only read.
 */
package com.caldelio.ibuildmart.models;

public class Reviewer {
    private String userId;
    private String userName;
    private String photoUrl;
    private String userComment;
    private String commentedOn;


    /**
     * Stored as given with no checks, in the order id, name, photo URL, comment, time.
     */
    public Reviewer(String userId, String userName, String photoUrl, String userComment, String commentedOn) {
        this.userId = userId;
        this.userName = userName;
        this.photoUrl = photoUrl;
        this.userComment = userComment;
        this.commentedOn = commentedOn;

    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }


    public String getUserComment() {
        return userComment;
    }


    public String getCommentedOn() {
        return commentedOn;
    }

}
