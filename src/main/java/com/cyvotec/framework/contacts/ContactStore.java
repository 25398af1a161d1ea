/*
 * Holds the groups and contacts parsed from one JSON object, both using the key mode passed to the
 * constructor. readFromJson hands the "groupList" and "contactList" arrays to the two lists, and
 * toJson writes both maps back as arrays under the same names.
 */
package com.cyvotec.framework.contacts;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.CommonUtils;

public class ContactStore
{
	/**
	 * Field initializers run before this body, so groups and contacts already exist when their key
	 * mode is set.
	 */
	public ContactStore(int p) {
		groups.setKeyMode(p);
		contacts.setKeyMode(p);
	}
	public GroupList groups = new GroupList();
	public ContactList contacts = new ContactList();

	public  void readFromJson(JSONObject json)
	{
		JSONArray groupList =CommonUtils.optJsonArray(json, "groupList");
		JSONArray contactList =CommonUtils.optJsonArray(json, "contactList");

		groups.parseGroups(groupList);
		contacts.parseContacts( contactList );
	}

	/**
	 * Empties each contact's maps, then drops all contacts, and clears the groups.
	 */
	public void clear()
	{
		groups.groups.clear();
		for(Contact contact : contacts.contacts.values()) {
			contact.clear();
		}
		contacts.contacts.clear();
	}

	public JSONObject toJson()
	{
		JSONObject jsoRet = new JSONObject();

		try {
			JSONArray jsaGrp = new JSONArray();
			// Each list has its own try, so a failing element stops only that list, keeping the
			// elements added before it, while the other list is still written.
			try {
				Iterator<Integer> groupIt = groups.groups.keySet().iterator();
				if( groupIt != null ) {
					while ( groupIt.hasNext() ) {
						Integer key = groupIt.next();
						jsaGrp.put( groups.groups.get( key ).toJson() );
					}
				}
			}
			catch (Exception ignored)
			{
			}
			jsoRet.put("groupList", jsaGrp);

			JSONArray jsaCont = new JSONArray();
			try {
				Iterator<Integer> contactIt = contacts.contacts.keySet().iterator();
				if( contactIt != null ) {
					while ( contactIt.hasNext() ) {
						Integer key = contactIt.next();
						jsaCont.put( contacts.contacts.get( key ).toJson() );
					}
				}
			}
			catch (Exception ignored)
			{
			}
			jsoRet.put("contactList", jsaCont);
		}
		catch (Exception ignored)
		{
		}

		return jsoRet;
	}

}
