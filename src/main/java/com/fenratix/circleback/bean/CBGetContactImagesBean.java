/*
 * Current server time plus contact images; the image list stays null until it is set.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;

public class CBGetContactImagesBean {
	
	public long currentServerTime;
	public ArrayList<CBContactImageBean> contactImages;

}
