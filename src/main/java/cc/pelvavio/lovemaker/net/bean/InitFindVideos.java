/*
 * Pairs the category array with the video array so that one response fills both.
 */
package cc.pelvavio.lovemaker.net.bean;

import java.io.Serializable;

/**
 * 首页初始数据的后台接口返回的数据载体
 *
 */
public class InitFindVideos implements Serializable {

	private static final long serialVersionUID = 1L;

	public FindVideoClass[] findVideoClass;
	
	public Video[] findVideos;
}
