/*
 * Parses a JSON array of contacts into a map keyed by member id when keyMode is 1 and by group id
 * otherwise. setKeyMode must be called before parseContacts, because each Contact receives the
 * mode before it reads its JSON.
 */
package com.cyvotec.framework.contacts;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactList
{
	Map<Integer, Contact> contacts = new HashMap<>();
	private int keyMode; // 1:member id , 2:group id ... 회원연동일 때 MemberId, 그 외의 경우 groupId 로 해싱함.

	public void parseContacts(JSONArray jsaJson)
	{
		// A null array keeps the current contents; otherwise the map is cleared first, and a
		// JSONException keeps the contacts parsed before it.
		if(jsaJson == null) return;

		contacts.clear();
		try {
			for( int i=0 ; i<jsaJson.length() ; i++ ) {
				JSONObject jsoObj = (JSONObject) jsaJson.get( i );
				Contact lobj = new Contact();
				lobj.setKeyMode( keyMode );
				lobj.readFromJson( jsoObj );
				// Contacts sharing a key overwrite each other; for example, two contacts without a
				// gid both get -1 in group mode and only the later one is kept.
				int lkey = keyMode == 1 ? lobj.getMemberId() : lobj.getGroupId();
				contacts.put( lkey, lobj );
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
