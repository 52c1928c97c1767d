/*
 * Carries the newest version number, its notes, a download URL and whether the upgrade is
 * mandatory, as returned by AndroidUpdate.checkVersion.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

/**
 * 安装包最新版本数据载体
 *
 */
public class Version implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer latestVersion;
	public String versionInfo;
	public String downloadURL;
	public Boolean mustUpgrade;
}
