/*
 * A container for parsed color and image entries, with each map keyed by use code.
 */
package com.cyvotec.gwoneui.datastore.mobileImage;

import java.util.HashMap;
import java.util.Map;

public class MobileImageInfo {
	/**
	 * Use codes that can serve as keys into the two maps.
	 */
	public final static String LOGIN_LOGO = "LOGIN_LOGO";
	public final static String INTRO_BG_COLOR = "INTRO_BG_COLOR";
	public final static String LOGIN_BG_COLOR = "LOGIN_BG_COLOR";
	public final static String INTRO_CENTER_LOGO = "INTRO_CENTER_LOGO";
	public final static String INTRO_BOTTOM_COPYRIGHT = "INTRO_BOTTOM_COPYRIGHT";

	private Map<String, ColorInfo> colorInfoList = new HashMap<String, ColorInfo>();
	private Map<String, ImageInfo> imageInfoList = new HashMap<String, ImageInfo>();

	/**
	 * Returns the live map, not a copy, so the manager's parser fills it and its removal step
	 * clears it for every holder.
	 */
	public Map<String, ColorInfo> getColorInfoList() {
		return colorInfoList;
	}

	public Map<String, ImageInfo> getImageInfoList() {
		return imageInfoList;
	}

}
