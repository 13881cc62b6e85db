/*
 * Holds one app's customer care settings: app id, phone number, email, portal and e-magazine links
 * and a FollowUs object. Each field has a plain getter and setter with no checks, so a field stays
 * null until it is set.
 */
package com.caldelio.ibuildmart;

public class CustomerCenter {

	private String appId;
	private String customerCareNumber;
	private String customerCareEmail;
	private String customerPortalLink;
	private String emagazineLink;
	/**
	 * Nested object kept as given by setFollowUs, and null until that setter is called.
	 */
	private FollowUs followUs;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCustomerCareNumber() {
		return customerCareNumber;
	}

	public void setCustomerCareNumber(String customerCareNumber) {
		this.customerCareNumber = customerCareNumber;
	}

	public String getCustomerCareEmail() {
		return customerCareEmail;
	}

	public void setCustomerCareEmail(String customerCareEmail) {
		this.customerCareEmail = customerCareEmail;
	}

	public String getCustomerPortalLink() {
		return customerPortalLink;
	}

	public void setCustomerPortalLink(String customerPortalLink) {
		this.customerPortalLink = customerPortalLink;
	}

	public String getEmagazineLink() {
		return emagazineLink;
	}

	public void setEmagazineLink(String emagazineLink) {
		this.emagazineLink = emagazineLink;
	}

	public FollowUs getFollowUs() {
		return followUs;
	}

	public void setFollowUs(FollowUs followUs) {
		this.followUs = followUs;
	}

}
