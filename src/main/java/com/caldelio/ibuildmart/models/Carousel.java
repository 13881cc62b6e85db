/*
 * Describes one carousel entry: an image URL, a YouTube video id and the project it links to. It
 * is Serializable so AppInfo can serialize a list of these.
 */
package com.caldelio.ibuildmart.models;

import java.io.Serializable;

public class Carousel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String imageUrl;
    private String youtubeVideoId;
    private String proj_id;
    private String projName;

    /**
     * The project name comes before the project id here, unlike the field order, and a swap of the
     * two compiles.
     */
    public Carousel(String imageUrl, String youtubeVideoId, String projName,String proj_id) {
        this.imageUrl = imageUrl;
        this.youtubeVideoId = youtubeVideoId;
        this.proj_id = proj_id;
        this.projName = projName;

    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getYoutubeVideoId() {
        return youtubeVideoId;
    }

    public String getProjectId() {
        return proj_id;
    }

    public String getProjName() {
        return projName;
    }
}
