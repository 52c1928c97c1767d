/*
 * Holds one entry of ID, cover, URL and integer sort position, all as public serializable fields.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

public class SlightShow implements Serializable {

	private static final long serialVersionUID = 1L;

	public Long ss_id;
	public String ss_cover;
	public String ss_url;
	public Integer ss_sort;
}
