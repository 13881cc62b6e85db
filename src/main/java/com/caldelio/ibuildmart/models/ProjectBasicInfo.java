/*
 * Summarises a project: identity, type, location, promo video, distance and rating figures. Its
 * three constructors fill different subsets of these. Any field a constructor skips keeps Java's
 * default of null, 0 or false.
 */
package com.caldelio.ibuildmart.models;

public class ProjectBasicInfo {

    private String projectId;
    private String projectName;
    private String thumbUrl;
    private String projectType;
    private String projectCity;
    private String projectArea;
    private String latitude;
    private String longitude;
    private String promoYouTubeVideoId;
    private String distance;
    private float avgRating;
    private int totalRatings;

    /**
     * Both fields are public and set by no constructor, so callers assign them directly. The
     * download flag starts false.
     */
    public String projectEBrochure;
    public boolean projectEBrochureDownloaded;

    /**
     * A coordinate that is null or the text "null" becomes "0.000000". Both rating figures are
     * parsed, so avgRating and totalRatings must hold numbers, or parsing throws. Distance stays
     * null in this constructor.
     */
    public ProjectBasicInfo(String projectId, String projectName, String thumbUrl, String projectType, String projectCity,
                            String projectArea, String latitude, String longitude, String promoYouTubeVideoId, String avgRating, String totalRatings) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.thumbUrl = thumbUrl;
        this.projectType = projectType;
        this.projectCity = projectCity;
        this.projectArea = projectArea;

        if (latitude == null || latitude.equals("null"))
            this.latitude = "0.000000";
        else
            this.latitude = latitude;

        if (longitude == null || longitude.equals("null"))
            this.longitude = "0.000000";
        else
            this.longitude = longitude;
        this.promoYouTubeVideoId = promoYouTubeVideoId;
        this.avgRating = Float.parseFloat(avgRating);
        this.totalRatings = Integer.parseInt(totalRatings);
    }

    /**
     * Stores the coordinates unchecked, so null stays null. avgRating and totalRatings stay 0.
     */
    public ProjectBasicInfo(String projectId, String projectName, String thumbUrl, String projectType, String projectCity,
                            String projectArea, String latitude, String longitude, String promoYouTubeVideoId, double distance) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.thumbUrl = thumbUrl;
        this.projectType = projectType;
        this.projectCity = projectCity;
        this.projectArea = projectArea;
        this.latitude = latitude;
        this.longitude = longitude;
        this.promoYouTubeVideoId = promoYouTubeVideoId;
        // -0.0 also equals 0.0, so a distance of -0.0 becomes "0.0" rather than the "-0.0" that
        // String.valueOf gives. Other values pass through, so 1.5 becomes "1.5".
        if (distance == 0.0) {
            this.distance = "0.0";
        } else {
            this.distance = String.valueOf(distance);
        }
    }

    /**
     * Sets no coordinates, promo video or distance, so those getters return null. The ratings are
     * parsed as in the first constructor.
     */
    public ProjectBasicInfo(String projectId, String projectName, String thumbUrl, String projectType, String projectCity,
                            String projectArea, String avgRating, String totalRatings) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.thumbUrl = thumbUrl;
        this.projectType = projectType;
        this.projectCity = projectCity;
        this.projectArea = projectArea;
        this.avgRating = Float.parseFloat(avgRating);
        this.totalRatings = Integer.parseInt(totalRatings);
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

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
    public String getPromoYouTubeVideoId() {
        return promoYouTubeVideoId;
    }
    public String getDistance() {
        return distance;
    }
    public float getAvgRatings() {
        return avgRating;
    }
    public int getTotalRatings() {
        return totalRatings;
    }
}
