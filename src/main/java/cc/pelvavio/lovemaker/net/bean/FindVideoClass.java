/*
 * Carries one video category entry: ID, title, cover, type, sort key, integer test flag and web
 * URL, all as public fields.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

public class FindVideoClass implements Serializable {

	private static final long serialVersionUID = 1L;

	public Long FVC_ID;
	public String FVC_Title;
	public String FVC_Cover;
	public String FVC_Type;
	public String FVC_Sort;
	public Integer FVC_Is_Test;
	public String FVC_WebURL;
}
