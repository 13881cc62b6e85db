package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The media centre and news pages as the backend sends them (/work/notes/MEDIA_JSON.md), mapped the
 * way the tasks map them.
 */
public class MediaJsonTest {

	@Test
	public void mediaPageMapsItemsAndPaging() {
		MediaCenterInfo info = (MediaCenterInfo) JsonUtil.toModel("{\"res_type\":\"Data\",\"next_page\":true,\"msg\":\"ignored\","
				+ "\"media_image_video\":[{\"media_type\":\"Image\",\"media_url\":\"http://h/1.jpg\",\"media_thumb\":\"\","
				+ "\"media_short_desc\":\"Site\",\"create_date_time\":\"12 Mar 2015\"},"
				+ "{\"media_type\":\"Video\",\"media_url\":\"aBcD123xYz0\",\"media_thumb\":\"http://h/t.jpg\","
				+ "\"media_short_desc\":\"Walk\",\"create_date_time\":\"10 Mar 2015\"}]}", MediaCenterInfo.class);
		assertEquals("Data", info.getRes_type());
		assertTrue(info.isNext_page());
		assertEquals(2, info.getMedia_image_video().size());
		MediaCenter video = info.getMedia_image_video().get(1);
		assertEquals("Video", video.getMedia_type());
		assertEquals("aBcD123xYz0", video.getMedia_url());
		assertEquals("http://h/t.jpg", video.getMedia_thumb());
		assertEquals("12 Mar 2015", info.getMedia_image_video().get(0).getCreate_date_time());
	}

	@Test
	public void newsStickyNoteAndDataPages() {
		NewsAndUpdateInfo note = (NewsAndUpdateInfo) JsonUtil.toModel("{\"res_type\":\"MsgStickyNote\",\"next_page\":false,"
				+ "\"msg_title\":\"No news yet\",\"msg_desc\":\"Later.\"}", NewsAndUpdateInfo.class);
		assertEquals("MsgStickyNote", note.getRes_type());
		assertFalse(note.isNext_page());
		assertEquals("No news yet", note.getMsg_title());
		assertEquals("Later.", note.getMsg_desc());

		NewsAndUpdateInfo page = (NewsAndUpdateInfo) JsonUtil.toModel("{\"res_type\":\"Data\",\"next_page\":false,"
				+ "\"news_and_updates\":[{\"news_title\":\"Launch\",\"media_short_desc\":\"Open\",\"media_url\":\"\","
				+ "\"create_date_time\":\"1 Mar 2015\"}]}", NewsAndUpdateInfo.class);
		assertEquals("Launch", page.getNews_and_updates().get(0).getNews_title());
		assertEquals("", page.getNews_and_updates().get(0).getMedia_url());
	}
}
