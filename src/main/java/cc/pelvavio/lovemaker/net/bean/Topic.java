/*
 * Holds a topic's to_ fields together with a template's tt_ fields, a link, an online flag and the
 * topic's own array of videos, so one record describes both.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

public class Topic implements Serializable {

	private static final long serialVersionUID = 1L;

	public Long to_id;
	public String to_title;
	public String to_cover;
	public Integer to_video_num;
	
	/**
	 * These tt_ fields repeat Template's columns one for one, so a topic carries its template
	 * inline rather than by reference.
	 */
	public Long tt_id;
	public String tt_url;
	public String tt_cover;
	public String tt_description;
	public String tt_type;
	public String tt_music_title;
	public String tt_music_cover;
	public String tt_music_artists;
	public String tt_music_url;
	public String tt_update_time;
	public Integer tt_engine_version;
	public String tt_title;
	
	public String to_href;
	public Integer tt_is_online;
	
	public Video[] videos;
}
