/*
 * Requests an upload token and bucket name with no parameters. The TokenAndBucketName result is
 * handed to an OnGetTokenAndBucketNameHandler together with a result code and an error message.
 */
package cc.pelvavio.lovemaker.net.service;

import cc.pelvavio.lovemaker.net.bean.TokenAndBucketName;

import cn.niven.web4app.Request;

public class Token {
	
	public static Request<OnGetTokenAndBucketNameHandler> getTokenAndBucketName() {
		Request<OnGetTokenAndBucketNameHandler> request = new Request<OnGetTokenAndBucketNameHandler>();
		request.url = "http://www.service-host.example/service/Token/getTokenAndBucketName";
		request.resultInterfaceType = OnGetTokenAndBucketNameHandler.class;
		request.resultType = TokenAndBucketName.class;
		// No parameters are set, so the request goes out with only its URL and result types.
		request.fire();
		return request;
	}
	public interface OnGetTokenAndBucketNameHandler {
		public void onGetTokenAndBucketName(int resultCode, String errmsg, TokenAndBucketName result);
	}
}
