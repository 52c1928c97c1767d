/*
 * Holds one comment record with its video UUID, user ID, text, date and an integer show flag, all
 * as public fields.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

public class Comment implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Integer vc_id;
	public String v_uuid;
	public String u_id;
	public String vc_text;
	public String vc_date;
	public Integer vc_is_show;
}
