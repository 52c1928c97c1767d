/*
 * Builds three remote calls on one pattern. Each static method creates a Request typed to its
 * handler interface and sets the endpoint URL, the handler type and an Integer result type. It
 * then adds only the non-null arguments as parameters, fires the request and returns it. Each
 * handler method receives a result code, an error message and the Integer result.
 */
package cc.pelvavio.lovemaker.net.service;

import cn.niven.web4app.Request;

public class Service {

	public static Request<OnUpldateHotVideoOnHomeHandler> upldateHotVideoOnHome(Integer hostVideoCount) {
		Request<OnUpldateHotVideoOnHomeHandler> request = new Request<OnUpldateHotVideoOnHomeHandler>();
		request.url = "http://www.service-host.example/service/Service/upldateHotVideoOnHome";
		request.resultInterfaceType = OnUpldateHotVideoOnHomeHandler.class;
		request.resultType = Integer.class;
		// The hot-video count is sent under the key "limit", so the parameter name differs from
		// the argument name.
		if (hostVideoCount != null) {
			request.params.put("limit", hostVideoCount);
		}
		request.fire();
		return request;
	}
	public interface OnUpldateHotVideoOnHomeHandler {
		public void onUpldateHotVideoOnHome(int resultCode, String errmsg, Integer result);
	}

	public static Request<OnUploadVideoCoverHandler> uploadVideoCover(Integer limit) {
		Request<OnUploadVideoCoverHandler> request = new Request<OnUploadVideoCoverHandler>();
		request.url = "http://www.service-host.example/service/Service/uploadVideoCover";
		request.resultInterfaceType = OnUploadVideoCoverHandler.class;
		request.resultType = Integer.class;
		if (limit != null) {
			request.params.put("limit", limit);
		}
		request.fire();
		return request;
	}
	public interface OnUploadVideoCoverHandler {
		public void onUploadVideoCover(int resultCode, String errmsg, Integer result);
	}

	public static Request<OnGetUPaiYunVideoHandler> getUPaiYunVideo(Long startTime, Integer limit) {
		Request<OnGetUPaiYunVideoHandler> request = new Request<OnGetUPaiYunVideoHandler>();
		request.url = "http://www.service-host.example/service/Service/getUPaiYunVideo";
		request.resultInterfaceType = OnGetUPaiYunVideoHandler.class;
		request.resultType = Integer.class;
		// startTime is sent under "start". Either argument may be null and is then omitted, so the
		// request carries zero, one or two parameters.
		if (startTime != null) {
			request.params.put("start", startTime);
		}
		if (limit != null) {
			request.params.put("limit", limit);
		}
		request.fire();
		return request;
	}
	public interface OnGetUPaiYunVideoHandler {
		public void onGetUPaiYunVideo(int resultCode, String errmsg, Integer result);
	}
}
