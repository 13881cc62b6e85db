/*
 * Carries a builder's display name, logo URL and app project owner id as three Strings, each of
 * which can be read or replaced after construction.
 */
package com.caldelio.ibuildmart.models;

public class Builder {

	private String builderDisplayName;
	private String builderLogoUrl;


    private String appProjectOwnerId;

	/**
	 * All three arguments are Strings, so giving them out of order is not caught at compile time.
	 */
	public Builder(String builderDisplayName,String builderLogoUrl,String appProjectOwnerId) {
		this.builderDisplayName = builderDisplayName;
        this.builderLogoUrl = builderLogoUrl;
        this.appProjectOwnerId = appProjectOwnerId;
	}

	public void setBuilderDisplayName(String builderDisplayName) {
		this.builderDisplayName = builderDisplayName;
	}
	public String getBuilderDisplayName() {
		return builderDisplayName;
	}

	public void setBuilderLogoUrl(String builderLogoUrl) {
		this.builderLogoUrl = builderLogoUrl;
	}
	public String getBuilderLogoUrl() {
		return builderLogoUrl;
	}

    public void setAppProjectOwnerId(String appProjectOwnerId) {
        this.appProjectOwnerId = appProjectOwnerId;
    }

    public String getAppProjectOwnerId() {
        return appProjectOwnerId;
    }

}
