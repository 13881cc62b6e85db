package com.caldelio.ibuildmart;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * One page of the media centre reply. res_type is "Data" with media_image_video, or a message
 * type with msg_title/msg_desc; next_page tells whether another page follows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaCenterInfo {
	private String res_type,msg_title,msg_desc;
	private boolean next_page;
	private ArrayList<MediaCenter> media_image_video;

	public String getRes_type() {
		return res_type;
	}
	public void setRes_type(String res_type) {
		this.res_type = res_type;
	}
	public String getMsg_title() {
		return msg_title;
	}
	public void setMsg_title(String msg_title) {
		this.msg_title = msg_title;
	}
	public String getMsg_desc() {
		return msg_desc;
	}
	public void setMsg_desc(String msg_desc) {
		this.msg_desc = msg_desc;
	}
	public boolean isNext_page() {
		return next_page;
	}
	public void setNext_page(boolean next_page) {
		this.next_page = next_page;
	}
	public ArrayList<MediaCenter> getMedia_image_video() {
		return media_image_video;
	}
	public void setMedia_image_video(ArrayList<MediaCenter> media_image_video) {
		this.media_image_video = media_image_video;
	}
}
