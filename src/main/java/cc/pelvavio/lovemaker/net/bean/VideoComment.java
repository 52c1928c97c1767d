/*
 * Holds one comment returned for a video, tied to that video by v_uuid, with its text and date.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

/**
 * 视频评论后台接口返回的数据载体
 *
 */
public class VideoComment implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Long cv_id;
	public String v_uuid;
	public String cv_text;
	public String cv_date;
}
