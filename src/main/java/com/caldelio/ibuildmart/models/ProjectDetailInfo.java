/*
 * Holds everything shown about one project: identity and location, a favourite flag, many text
 * lists such as descriptions, plans, prices and contact entries, and the user's and overall rating
 * and like figures. The constructor normalises scalar values that can arrive missing. The lists
 * are stored by reference as given, so the getters hand out those same lists, and changes made
 * through them show up here. After construction, only the favourite flag, the like flag and the
 * user rating can change.
 */
package com.caldelio.ibuildmart.models;

import java.util.ArrayList;

public class ProjectDetailInfo {

    private String projectId;
    private String projectName;
    private String builderDisplayName;
    private String projectType;
    private String projectCity;
    private String projectArea;
    /**
     * Kept as text; the constructor replaces a missing value with "0.000000" instead of leaving it
     * null.
     */
    private String lattitude;
    private String longitude;
    private String addedToFavFlag;
    private String layoutPlanNorthDirection;
    private ArrayList<String> thumbList;
    private ArrayList<String> descriptionList;
    private ArrayList<String> factsList;
    private ArrayList<String> highlightsList;
    private ArrayList<String> specificationsList;
    private ArrayList<String> aboutBackgroundList;
    private ArrayList<String> projectLayoutPlanList;
    /**
     * Several lists come in pairs, one plain and one named with String: floor plans, showcase,
     * development progress and prices. Each is stored separately, and the constructor doesn't
     * check that paired lists have the same size.
     */
    private ArrayList<String> projectFloorPlansList;
    private ArrayList<String> projectFloorPlansStringList;
    private ArrayList<String> projectShowcaseList;
    private ArrayList<String> projectShowcaseStringList;
    private ArrayList<String> developmentProgressList;
    private ArrayList<String> developmentProgressStringList;
    private ArrayList<String> eBrochureList;
    private ArrayList<String> priceList;
    private ArrayList<String> priceListString;
    private ArrayList<String> projectEnquiryCallList;
    private ArrayList<String> projectEnquirySMSList;
    private ArrayList<String> projectEnquiryEmailList;
    private ArrayList<String> loanEnquiryCallList;
    private ArrayList<String> loanEnquiryEmailList;
    /**
     * Parsed from text by the constructor, and 0 when that text is null.
     */
    private int userLikeFlag;
    private float userRating;
    private float avgRatings;
    /**
     * The four totals stay text; a value that arrives as the text "null" is stored as "0".
     */
    private String totalLikes;
    private String totalDislikes;
    private String totalReviews;
    private String totalRatings;

    /**
     * Arguments are matched by position across many String and ArrayList parameters, so swapping
     * two of the same type compiles silently. userRating comes before userLikeFlag here, the
     * opposite of the field order.
     */
    public ProjectDetailInfo(String projectId, String projectName, String builderDisplayName, String projectType,
                             String projectCity, String projectArea, String lattitude, String longitude, String addedToFavFlag,
                             String layoutPlanNorthDirection, ArrayList<String> thumbList, ArrayList<String> descriptionList,
                             ArrayList<String> factsList, ArrayList<String> highlightsList, ArrayList<String> specificationsList,
                             ArrayList<String> aboutBackgroundList, ArrayList<String> projectLayoutPlanList,
                             ArrayList<String> projectFloorPlansList, ArrayList<String> projectFloorPlansStringList,
                             ArrayList<String> projectShowcaseList, ArrayList<String> projectShowcaseStringList,
                             ArrayList<String> developmentProgressList, ArrayList<String> developmentProgressStringList,
                             ArrayList<String> eBrochureList,
                             ArrayList<String> priceList, ArrayList<String> priceListString,
                             ArrayList<String> projectEnquiryCallList, ArrayList<String> projectEnquirySMSList,
                             ArrayList<String> projectEnquiryEmailList, ArrayList<String> loanEnquiryCallList,
                             ArrayList<String> loanEnquiryEmailList, String userRating, String userLikeFlag,
                             String avgRatings, String totalLikes, String totalDislikes, String projTotalReviews, String projTotalRatings) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.builderDisplayName = builderDisplayName;
        this.projectType = projectType;
        this.projectCity = projectCity;
        this.projectArea = projectArea;

        // A coordinate that is null or the text "null" becomes "0.000000". Any other text, even an
        // empty string, is kept.
        if (lattitude == null || lattitude.equals("null"))
            this.lattitude = "0.000000";
        else
            this.lattitude = lattitude;

        if (longitude == null || longitude.equals("null"))
            this.longitude = "0.000000";
        else
            this.longitude = longitude;
        this.addedToFavFlag = addedToFavFlag;
        this.layoutPlanNorthDirection = layoutPlanNorthDirection;
        this.thumbList = thumbList;
        this.descriptionList = descriptionList;
        this.factsList = factsList;
        this.highlightsList = highlightsList;
        this.specificationsList = specificationsList;
        this.aboutBackgroundList = aboutBackgroundList;
        this.projectLayoutPlanList = projectLayoutPlanList;
        this.projectFloorPlansList = projectFloorPlansList;
        this.projectFloorPlansStringList = projectFloorPlansStringList;
        this.projectShowcaseList = projectShowcaseList;
        this.projectShowcaseStringList = projectShowcaseStringList;
        this.developmentProgressList = developmentProgressList;
        this.developmentProgressStringList = developmentProgressStringList;
        this.eBrochureList = eBrochureList;
        this.priceList = priceList;
        this.priceListString = priceListString;
        this.projectEnquiryCallList = projectEnquiryCallList;
        this.projectEnquirySMSList = projectEnquirySMSList;
        this.projectEnquiryEmailList = projectEnquiryEmailList;
        this.loanEnquiryCallList = loanEnquiryCallList;
        this.loanEnquiryEmailList = loanEnquiryEmailList;

        // userLikeFlag and userRating treat only a null reference as missing and become 0. The
        // text "null", or any other non-numeric text, throws NumberFormatException.
        if (userLikeFlag == null) {
            this.userLikeFlag = 0;
        } else {
            this.userLikeFlag = Integer.parseInt(userLikeFlag);
        }

        if (userRating == null) {
            this.userRating = 0;
        } else {
            this.userRating = Float.parseFloat(userRating);
        }
        // The next five checks work the other way: they compare with the text "null", so these
        // arguments must not be null references, or equals throws NullPointerException. The text
        // "null" gives 0 or "0". avgRatings is parsed and must otherwise be numeric, while the
        // totals are kept without checks. Example: avgRatings "4.5" gives 4.5f, and totalLikes
        // "null" gives "0".
        if (avgRatings.equals("null")) {
            this.avgRatings = 0;
        } else {
            this.avgRatings = Float.parseFloat(avgRatings);
        }

        if (totalLikes.equals("null")) {
            this.totalLikes = "0";
        } else {
            this.totalLikes = totalLikes;
        }

        if (totalDislikes.equals("null")) {
            this.totalDislikes = "0";
        } else {
            this.totalDislikes = totalDislikes;
        }

        if (projTotalReviews.equals("null")) {
            this.totalReviews = "0";
        } else {
            this.totalReviews = projTotalReviews;
        }

        if (projTotalRatings.equals("null")) {
            this.totalRatings = "0";
        } else {
            this.totalRatings = projTotalRatings;
        }

    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getBuilderDisplayName() {
        return builderDisplayName;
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

    public String getLattitude() {
        return lattitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddedToFavFlag() {
        return addedToFavFlag;
    }

    /**
     * Only sets the flag to "1"; no method resets it.
     */
    public void setAddedToFavFlag() {
        addedToFavFlag = "1";
    }

    public String getLayoutPlanNorthDirection() {
        return layoutPlanNorthDirection;
    }

    public ArrayList<String> getThumbList() {
        return thumbList;
    }

    public ArrayList<String> getDescriptionList() {
        return descriptionList;
    }

    public ArrayList<String> getFactsList() {
        return factsList;
    }

    public ArrayList<String> getHighlightsList() {
        return highlightsList;
    }

    public ArrayList<String> getSpecificationsList() {
        return specificationsList;
    }

    public ArrayList<String> getAboutBackgroundList() {
        return aboutBackgroundList;
    }

    public ArrayList<String> getProjectLayoutPlanList() {
        return projectLayoutPlanList;
    }

    public ArrayList<String> getProjectFloorPlansList() {
        return projectFloorPlansList;
    }

    public ArrayList<String> getProjectFloorPlansStringList() {
        return projectFloorPlansStringList;
    }

    public ArrayList<String> getProjectShowcaseList() {
        return projectShowcaseList;
    }

    public ArrayList<String> getProjectShowcaseStringList() {
        return projectShowcaseStringList;
    }

    public ArrayList<String> getDevelopmentProgressList() {
        return developmentProgressList;
    }

    public ArrayList<String> getDevelopmentProgressStringList() {
        return developmentProgressStringList;
    }

    public ArrayList<String> getEBrochureList() {
        return eBrochureList;
    }

    public ArrayList<String> getPriceList() {
        return priceList;
    }

    /**
     * The getter name ends in StringList while the field is priceListString; both refer to the
     * same list.
     */
    public ArrayList<String> getPriceListStringList() {
        return priceListString;
    }


    public ArrayList<String> getProjectEnquiryCallList() {
        return projectEnquiryCallList;
    }

    public ArrayList<String> getProjectEnquirySMSList() {
        return projectEnquirySMSList;
    }

    public ArrayList<String> getProjectEnquiryEmailList() {
        return projectEnquiryEmailList;
    }

    public ArrayList<String> getLoanEnquiryCallList() {
        return loanEnquiryCallList;
    }

    public ArrayList<String> getLoanEnquiryEmailList() {
        return loanEnquiryEmailList;
    }

    public int getUserLikeFlag() {
        return userLikeFlag;
    }

    /**
     * Replaces the value parsed in the constructor, with no range check.
     */
    public void setUserLikeFlag(int userLikeFlag) {
        this.userLikeFlag = userLikeFlag;
    }

    public float getUserRating() {
        return userRating;
    }

    /**
     * Stores any float as given, without a range check, so callers keep it within the scale they
     * display.
     */
    public void setUserRating(float userRating) {
        this.userRating = userRating;
    }

    /**
     * Returns 0 both when the constructor got the text "null" and when the parsed average was 0,
     * so the two cases can't be told apart.
     */
    public float getAvgRatings() {
        return avgRatings;
    }

    /**
     * The totals return the stored text, "0" for a value that arrived as "null"; callers must
     * parse it if they need a number.
     */
    public String getTotalLikes() {
        return totalLikes;
    }

    public String getTotalDislikes() {
        return totalDislikes;
    }

    public String getTotalReviews() {
        return totalReviews;
    }

    public String getTotalRatings() {
        return totalRatings;
    }

}
