/*
 * Holds app-wide settings: identity, about and legal texts, a support address, keys for outside
 * services and a list of Carousel items. It implements Serializable, and Carousel does too, so an
 * instance can be serialized together with its list.
 */
package com.caldelio.ibuildmart.models;

import java.io.Serializable;
import java.util.ArrayList;

public class AppInfo implements Serializable {
    /**
     * Explicit version id checked when a serialized instance is read back; changing it makes
     * copies serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String appId;
    private String youTubeVideoId;
    private String appName;
    private String logoUrl;
    private String aboutUs;
    private String privacyPolicy;
    private String termsAndConditions;
    private String supportEmail;
    private ArrayList<Carousel> carouselList;
    /**
     * These five fields are public, so callers can change them directly as well as read them
     * through the getters.
     */
    public String appLogoURL;
    public String bundleId;
    public String parseAppId;
    public String parseClientKey;
    public String flurryApiKey;

    /**
     * Every parameter but carouselList is a String, so swapping two arguments compiles silently.
     * The logo URL passed here goes into appLogoURL, read by getAppLogoURL. The list is kept as
     * the same object the caller passed.
     */
    public AppInfo(String appId, String appName, String aboutUs, String privacyPolicy, String termsAndConditions,
                   String supportEmail, ArrayList<Carousel> carouselList, String appLogoURL, String bundleId, String parseAppId, String parseClientKey, String flurryApiKey) {
        this.appId = appId;
        this.appName = appName;
        this.aboutUs = aboutUs;
        this.privacyPolicy = privacyPolicy;
        this.termsAndConditions = termsAndConditions;
        this.supportEmail = supportEmail;
        this.carouselList = carouselList;
        this.appLogoURL = appLogoURL;
        this.bundleId = bundleId;
        this.parseAppId = parseAppId;
        this.parseClientKey = parseClientKey;
        this.flurryApiKey = flurryApiKey;

    }

    public String getParseAppId() {
        return parseAppId;
    }

    public String getParseClientKey() {
        return parseClientKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getFlurryApiKey() {
        return flurryApiKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppLogoURL() {
        return appLogoURL;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getAboutUs() {
        return aboutUs;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public String getYouTubeVideoId() {
        return youTubeVideoId;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public ArrayList<Carousel> getCarouselList() {
        return carouselList;
    }

}
