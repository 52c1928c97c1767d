/*
 * Carries the upload token and bucket name returned by Token.getTokenAndBucketName as two public
 * strings.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

/**
 * 用于获得UPaiYun上传时所需令牌和空间命名
 *
 */
public class TokenAndBucketName implements Serializable {

	private static final long serialVersionUID = 1L;

	public String token;
	public String bucketName;
}
