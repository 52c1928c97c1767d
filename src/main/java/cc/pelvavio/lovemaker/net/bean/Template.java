/*
 * Carries one template record, including its music details and engine version, and bases identity
 * on nt_id alone, so equal IDs collapse to one entry in hash-based collections.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

public class Template implements Serializable {

	private static final long serialVersionUID = 1L;

	public Long nt_id;
	public String nt_cover;
	public String nt_url;
	public String nt_description;
	public String nt_type;
	public String nt_music_title;
	public String nt_music_cover;
	public String nt_music_artists;
	public String nt_music_url;
	public Integer nt_engine_version;
	public String nt_title;
	public String nt_update_time;
	
	@Override
	public int hashCode() {
		// Uses the low 32 bits of the ID, so two templates equal by nt_id always share a hash.
		return nt_id.intValue();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Template) {
			Long otherId = ((Template) o).nt_id;
			// Two null IDs count as equal, and every other field is ignored, so records that
			// differ only in title or URL still match.
			return nt_id == null ? otherId == null : nt_id.equals(otherId);
		} else {
			return false;
		}
	}
}
