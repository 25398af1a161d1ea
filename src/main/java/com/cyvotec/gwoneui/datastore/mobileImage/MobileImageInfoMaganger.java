/*
 * Keeps one shared MobileImageInfo in memory, built by parsing JSON text stored through
 * NAProperties. saveMobileImageInfo only writes the text, and loadMobileImageInfo must then be
 * called to parse it into the cached object. The find methods query that object by use code and
 * return null until it is loaded. removeMobileImageInfo empties both the stored text and the
 * cached maps.
 */
package com.cyvotec.gwoneui.datastore.mobileImage;

import com.cyvotec.gwoneui.datastore.NAProperties;

import app.util.CommonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util3.FileLogger;

public class MobileImageInfoMaganger {

	private static MobileImageInfoMaganger mMobileImageInfoMaganger;
	private MobileImageInfo mobileImageInfo;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static MobileImageInfoMaganger getInstance( ) {

		if ( mMobileImageInfoMaganger == null )
			mMobileImageInfoMaganger = new MobileImageInfoMaganger( );
		return mMobileImageInfoMaganger;
	}

	/**
	 * Returns null for null or empty text. On a JSON error it logs and returns the entries added
	 * before the failure.
	 */
	private MobileImageInfo parseMobileImageInfo( String response ) {

		if ( response == null || response.isEmpty( ) )
			return null;

		MobileImageInfo mobileImageInfo = new MobileImageInfo( );

		try {

			JSONObject root = new JSONObject( response );

			JSONArray colorArray = CommonUtils.optJsonArray( root, "colors" );
			JSONArray imageArray = CommonUtils.optJsonArray( root, "images" );

			Map<String, ColorInfo> colorInfoList = mobileImageInfo.getColorInfoList( );
			Map<String, ImageInfo> imageInfoList = mobileImageInfo.getImageInfoList( );

			// 색정보 파싱
			for ( int i = 0; i < colorArray.length( ); i++ ) {

				JSONObject item = colorArray.getJSONObject( i );

				String useCode = CommonUtils.optString( item, "useCode" );
				String color = CommonUtils.optString( item, "color" );

				ColorInfo colorInfo = new ColorInfo( );
				colorInfo.setUseCode( useCode );
				colorInfo.setColor( color );
				// A later entry with the same use code replaces the earlier one.
				colorInfoList.put( useCode, colorInfo );
			}

			// 이미지 정보 파싱
			for ( int i = 0; i < imageArray.length( ); i++ ) {

				JSONObject item = imageArray.getJSONObject( i );

				String useCode = CommonUtils.optString( item, "useCode" );
				String url = CommonUtils.optString( item, "url" );
				String screenSize = CommonUtils.optString( item, "screenSize" );
				String hash = CommonUtils.optString( item, "hash" );

				ImageInfo imageInfo = new ImageInfo( );
				imageInfo.setUseCode( useCode );
				imageInfo.setUrl( url );
				imageInfo.setScreenSize( screenSize );
				imageInfo.setHash( hash );
				imageInfoList.put( useCode, imageInfo );
			}
		} catch ( JSONException e ) {
			// Catching here means a malformed entry does not discard the whole object, and the
			// entries parsed so far remain.
			FileLogger.writeLog( 31, e.toString( ) );
		}

		return mobileImageInfo;
	}

	public String findColor( String useCode ) {

		// Null both before any load and after removeMobileImageInfo.
		if ( mobileImageInfo == null )
			return ( null );

		ColorInfo colorInfo = mobileImageInfo.getColorInfoList( ).get( useCode );
		if ( colorInfo == null )
			return null;

		return colorInfo.getColor( );
	}

	public ColorInfo findColorInfo( String useCode ) {

		if ( mobileImageInfo == null )
			return ( null );

		ColorInfo colorInfo = mobileImageInfo.getColorInfoList( ).get( useCode );
		if ( colorInfo == null )
			return null;

		return colorInfo;
	}

	public ImageInfo findImageInfo( String useCode ) {

		if ( mobileImageInfo == null )
			return ( null );

		ImageInfo imageInfo = mobileImageInfo.getImageInfoList( ).get( useCode );
		if ( imageInfo == null )
			return null;

		return imageInfo;
	}

	public MobileImageInfo getMobileImageInfo( ) {
		return mobileImageInfo;
	}

	public boolean isMobileImageInfoExsit( ) {
		// Checks the stored text, not the cached object, so it can be true while nothing has been
		// loaded yet.
		return !NAProperties.getMobileImageInfo( ).isEmpty( );
	}

	public void loadMobileImageInfo( ) {
		// After removeMobileImageInfo the stored text is "", so this sets the cache to null.
		mobileImageInfo = parseMobileImageInfo( NAProperties.getMobileImageInfo( ) );
	}

	public void removeMobileImageInfo( ) {

		NAProperties.setMobileImageInfo( "" );

		if ( mobileImageInfo != null ) {

			// Clearing the maps also empties them for anyone still holding the object from
			// getMobileImageInfo.
			mobileImageInfo.getColorInfoList( ).clear( );
			mobileImageInfo.getImageInfoList( ).clear( );
			mobileImageInfo = null;

			System.gc( );
		}
	}

	public void saveMobileImageInfo( String json ) {
		// Only stores the text; the cached object keeps its old content until the next load.
		NAProperties.setMobileImageInfo( json );
	}

	public void setMobileImageInfo( MobileImageInfo mobileImageInfo ) {
		this.mobileImageInfo = mobileImageInfo;
	}

	public void loadMobileImageInfo(String info) {
		// Parses the given text without storing it, so a later no-argument load reads the stored
		// text instead.
		mobileImageInfo = parseMobileImageInfo( info );
	}
}
