package com.caldelio.ibuildmart;

import java.io.Serializable;

/**
 * One media centre item, mapped from an entry of "media_image_video". Serializable because the
 * loaded list travels to ShowVedioAndIamgeActivity as an intent extra.
 */
public class MediaCenter implements Serializable {
	private static final long serialVersionUID = 1L;
	// media_type is "Image" or "Video"; for a video media_url is its YouTube video id and
	// media_thumb its preview image.
	private String media_type,media_url,media_thumb,media_short_desc,create_date_time;

	public String getMedia_type() {
		return media_type;
	}
	public void setMedia_type(String media_type) {
		this.media_type = media_type;
	}
	public String getMedia_url() {
		return media_url;
	}
	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}
	public String getMedia_thumb() {
		return media_thumb;
	}
	public void setMedia_thumb(String media_thumb) {
		this.media_thumb = media_thumb;
	}
	public String getMedia_short_desc() {
		return media_short_desc;
	}
	public void setMedia_short_desc(String media_short_desc) {
		this.media_short_desc = media_short_desc;
	}
	public String getCreate_date_time() {
		return create_date_time;
	}
	public void setCreate_date_time(String create_date_time) {
		this.create_date_time = create_date_time;
	}
}
