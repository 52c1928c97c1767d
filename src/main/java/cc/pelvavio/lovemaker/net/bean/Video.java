/*
 * Holds a summary video record for display: uploader, template, cover, HD and SD URLs, counters,
 * timing and visibility flags. Flags mix types: V_Is_Private is an Integer, while V_Is_Show and
 * V_Disable_share are strings.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

/**
 * 简略的视频数据，用来在一般的视频展现面板上进行视频的展现
 *
 */
public class Video implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * V_ID is numeric, while V_UUID is a separate string identifier; Comment and VideoComment
	 * refer to videos by that UUID.
	 */
	public Long V_ID;
	public String U_ID;
	public String U_Username;
	public String U_Nickname;
	public String U_Head_Portrait;
	public String T_ID;
	public String T_Title;
	public String V_UUID;
	public String V_Cover;
	public Integer V_Cover_State;
	public String V_State;
	public String V_Share_URL;
	public String V_URL_HD;
	public String V_URL_SD;
	public String V_URL_Package;
	public Integer V_Like;
	public String V_Title;
	public String V_Description;
	public String V_Thumbnail;
	public Float V_Length;
	public Float V_Duration;
	public Integer V_Share;
	public String V_Remaining_Time;
	public Integer V_Have_User;
	public Integer V_Share_Play_Time;
	public Integer V_Play_Time;
	public String V_Upload_Time;
	public Integer V_Progress;
	public Integer V_Is_Private;
	public Integer V_Downloads;
	public String V_Is_Show;
	public String M_Title;
	public String TC_Title;
	public String M_Artists;
	public String U_QQID;
	public String U_Tencent_Weibo_ID;
	public String V_Disable_share;
}
