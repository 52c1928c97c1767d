/*
 * Carries one music track's ID, cover, URL, title and artists as public serializable fields.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

public class Music implements Serializable {

	private static final long serialVersionUID = 1L;

	public Long M_ID;
	public String M_Cover;
	public String M_URL;
	public String M_Title;
	public String M_Artists;
}
