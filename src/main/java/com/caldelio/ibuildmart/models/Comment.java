/*
 * Holds one user comment together with the project it was made on: the project's id, name,
 * thumbnail, type, city and area, plus the comment's id, text and time. Only the text can change
 * after construction, through setUserComment. Every other value stays as given.
 */
package com.caldelio.ibuildmart.models;

public class Comment {
    private String projectId;
    private String projectName;
    private String thumbUrl;
    private String projectType;
    private String projectCity;
    private String projectArea;
    private String commentId;
    private String userComment;
    private String commentedOn;


    /**
     * The nine Strings are stored without null or format checks, so callers must pass them in
     * exactly this order.
     */
    public Comment(String projectId, String projectName, String thumbUrl, String projectType, String projectCity, String projectArea, String commentId, String userComment, String commentedOn) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.thumbUrl = thumbUrl;
        this.projectType = projectType;
        this.projectCity = projectCity;
        this.projectArea = projectArea;
        this.commentId = commentId;
        this.userComment = userComment;
        this.commentedOn = commentedOn;

    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getProjectType() {
        return projectType;
    }

    public String getProjectCity() {
        return projectCity;
    }

    public String getProjectArea() {
        return projectArea;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public String getCommentedOn() {
        return commentedOn;
    }

}
