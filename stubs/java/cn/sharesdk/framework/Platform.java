package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's platform: a name and the parameters of one share.
 */
public class Platform {

	public static final int SHARE_WEBPAGE = 4;
	public static final int SHARE_VIDEO = 6;

	private final String name;

	/**
	 * Unlike ShareSDK's abstract Platform, got via ShareSDK.getPlatform, this is constructed
	 * directly.
	 */
	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static class ShareParams {
		public String text;
		public String title;
		public String titleUrl;
		public String url;
		public String imageUrl;
		public int shareType;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}
	}
}
