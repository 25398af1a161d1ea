/*
 * Parses a JSON array of user profiles into a map keyed by member id when keyMode is 1 and by
 * group id otherwise; getGroup looks entries up by that same key.
 */
package com.cyvotec.framework.contacts;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.profile.UserProfile;

public class GroupList
{
	@SuppressLint("UseSparseArrays")
	Map<Integer, UserProfile> groups = new HashMap<>();

	private int keyMode; // 1:member id , 2:group id ... 회원연동일 때 MemberId, 그 외의 경우 groupId 로 해싱함.

	/**
	 * Despite the parameter name, the lookup key is a member id when keyMode is 1.
	 */
	public UserProfile getGroup(int groupId)
	{
		return groups.get(groupId);
	}

	public void parseGroups(JSONArray jsaJson)
	{
		// A null array keeps the current map; otherwise it is cleared, and a JSONException keeps
		// the profiles parsed before it.
		if(jsaJson == null) return;

		groups.clear();
		try {
			for( int i=0 ; i<jsaJson.length() ; i++ ) {
				JSONObject jsoObj = (JSONObject) jsaJson.get( i );
				UserProfile lobj = new UserProfile();
				lobj.fromJson( jsoObj );
				// Profiles with the same key overwrite each other, so only the later one remains.
				int lkey = keyMode == 1 ? lobj.getMemberId() : lobj.getGroupId();
				groups.put( lkey, lobj );
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	public void setKeyMode(int val)
	{
		keyMode = val;
	}

}
