/*
 * Builds and fires the version-check request, sending the installed version code and delivering a
 * Version result to an OnCheckVersionHandler.
 */
package cc.pelvavio.lovemaker.net.service;

import cc.pelvavio.lovemaker.net.bean.Version;

import cn.niven.web4app.Request;

public class AndroidUpdate {

	public static Request<OnCheckVersionHandler> checkVersion(Integer version) {
		Request<OnCheckVersionHandler> request = new Request<OnCheckVersionHandler>();
		request.url = "http://www.service-host.example/service/AndroidUpdate/checkVersion";
		request.resultInterfaceType = OnCheckVersionHandler.class;
		request.resultType = Version.class;
		// A null version leaves the parameter out instead of sending it empty.
		if (version != null) {
			request.params.put("version", version);
		}
		// The request is fired before being returned, so its parameters must all be set above.
		request.fire();
		return request;
	}
	public interface OnCheckVersionHandler {
		public void onCheckVersion(int resultCode, String errmsg, Version result);
	}
}
