/*
 * Holds one image entry from the mobile image JSON and splits strings to get a URL's file name or
 * a name's extension.
 */
package com.cyvotec.gwoneui.datastore.mobileImage;

public class ImageInfo {

	private String url;
	private String useCode;
	private String hash;
	private String screenSize;

	/**
	 * Uses only its argument, not the instance. "logo.png" gives "png", and a name without a dot
	 * comes back whole.
	 */
	public String getFileExtention( String fileName ) {

		if ( fileName == null )
			return ( null );

		String[] names = fileName.split( "\\." );
		// split drops trailing empty strings, so "." produces an empty array and returns null
		// here.
		if ( names.length == 0 )
			return ( null );

		return names[names.length - 1];
	}

	public String getFileName() {

		if ( url == null )
			return null;

		String[] names = url.split( "/" );
		if ( names.length == 0 )
			return null;

		return names[names.length - 1];
	}

	public String getHash( ) {
		return hash;
	}

	public String getScreenSize( ) {
		return screenSize;
	}

	public String getUrl( ) {
		return url;
	}

	public String getUseCode( ) {
		return useCode;
	}

	public void setHash( String hash ) {
		this.hash = hash;
	}

	public void setScreenSize( String screenSize ) {
		this.screenSize = screenSize;
	}

	public void setUrl( String url ) {
		this.url = url;
	}

	public void setUseCode( String useCode ) {
		this.useCode = useCode;
	}

}
