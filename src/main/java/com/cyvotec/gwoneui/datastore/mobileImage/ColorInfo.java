/*
 * Holds one color entry parsed from the mobile image JSON and stored under its use code in
 * MobileImageInfo.
 */
package com.cyvotec.gwoneui.datastore.mobileImage;

public class ColorInfo {

	private String useCode;
	private String color;

	public String getColor() {
		return color;
	}

	public String getUseCode( ) {
		return useCode;
	}

	public void setColor( String color ) {
		this.color = color;
	}

	public void setUseCode( String useCode ) {
		this.useCode = useCode;
	}
}
