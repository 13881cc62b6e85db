/*
 * Plain holder for seven social network links, each a string field with its own getter and setter
 * and no checks, so any link may stay null.
 */
package com.caldelio.ibuildmart;

/**
 * The social network links of the customer centre reply ("follow_us"); a null link hides its
 * menu item.
 */
public class FollowUs {

	/**
	 * Every field starts null and keeps whatever its setter is given, null or empty included;
	 * nothing here validates or shapes a link.
	 */
	private String facebook;
	private String twitter;
	private String googlePlus;
	private String youtube;
	private String pinterest;
	private String flickr;
	private String instagram;

	public String getFacebook() {
		return facebook;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getGooglePlus() {
		return googlePlus;
	}

	public void setGooglePlus(String googlePlus) {
		this.googlePlus = googlePlus;
	}

	public String getYoutube() {
		return youtube;
	}

	public void setYoutube(String youtube) {
		this.youtube = youtube;
	}

	public String getPinterest() {
		return pinterest;
	}

	public void setPinterest(String pinterest) {
		this.pinterest = pinterest;
	}

	public String getFlickr() {
		return flickr;
	}

	public void setFlickr(String flickr) {
		this.flickr = flickr;
	}

	public String getInstagram() {
		return instagram;
	}

	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}

}
