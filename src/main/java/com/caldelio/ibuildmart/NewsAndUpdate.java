package com.caldelio.ibuildmart;

/**
 * Plain data holder for one news item, read by NewsAndUpdateAdapter.
 */
public class NewsAndUpdate {
	private String news_title,media_short_desc,media_url,create_date_time;
	/**
	 * this both method return news title and set as news title.
	 */
	public String getNews_title() {
		return news_title;
	}
	public void setNews_title(String news_title) {
		this.news_title = news_title;
	}
	/**
	 * this method return media short descriptions
	 */
	public String getMedia_short_desc() {
		return media_short_desc;
	}
	public void setMedia_short_desc(String media_short_desc) {
		this.media_short_desc = media_short_desc;
	}
	/**
	 * this method return media url if click on media url then move to custumer center details page
	 */
	public String getMedia_url() {
		// An empty or null value hides the Read more link in NewsAndUpdateAdapter.
		return media_url;
	}
	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}
	/**
	 * this method return the date and time 
	 */
	public String getCreate_date_time() {
		return create_date_time;
	}
	public void setCreate_date_time(String create_date_time) {
		this.create_date_time = create_date_time;
	}
	
}
