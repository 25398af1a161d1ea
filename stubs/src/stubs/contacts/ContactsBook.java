package stubs.contacts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the groupware's contacts backup service: each user's address book (groups and
 * contacts keyed by the groupware id gid, each remembering the phone's id mid and uid), kept
 * between calls. Replies are {"resultCode", "resultMsg", "data"}; data is
 * {"groupList": [...], "contactList": [...]} in the app's contacts JSON.
 */
public class ContactsBook {
	private static final Map<String, ContactsBook> BOOKS = new HashMap<>();

	private final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> contacts = new LinkedHashMap<>();
	private int nextGid = 1;

	/** The address book of user empId, made empty on first use. */
	public static synchronized ContactsBook of(String empId) {
		return BOOKS.computeIfAbsent(empId, k -> new ContactsBook());
	}

	/** Forgets every user's address book. */
	public static synchronized void clearAll() {
		BOOKS.clear();
	}

	/**
	 * Answers one contacts call: path ends in "export", "import" or "exportInfo"; params are the
	 * posted form fields (empId, jsonString, ...).
	 */
	public static String handle(String path, Map<String, String> params) {
		String empId = params.get("empId");
		try {
			if (empId == null || empId.isEmpty()) return reply("9", "사용자 정보가 없습니다.", null).toString();
			ContactsBook book = of(empId);
			synchronized (book) {
				if (path.endsWith("/import")) return reply("0", "", book.importPhone(new JSONObject(params.get("jsonString")))).toString();
				if (path.endsWith("/exportInfo")) {
					book.updateIds(new JSONObject(params.get("jsonString")));
					return reply("0", "", null).toString();
				}
				if (path.endsWith("/export")) return reply("0", "", book.toJson()).toString();
			}
			return reply("9", "알 수 없는 요청입니다.", null).toString();
		} catch (JSONException | NullPointerException e) {
			return reply("9", "잘못된 주소록 데이터입니다.", null).toString();
		}
	}

	private static JSONObject reply(String code, String message, JSONObject data) {
		JSONObject json = new JSONObject();
		try {
			json.put("resultCode", code);
			json.put("resultMsg", message);
			if (data != null) json.put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	/**
	 * Merges the phone's groups and contacts into the book: one with a known gid replaces that
	 * entry, others get a new gid. Group memberships (the group's mid) become the group's gid.
	 */
	JSONObject importPhone(JSONObject phone) throws JSONException {
		Map<Integer, Integer> gidOfGroupMid = new HashMap<>();
		JSONArray groupList = phone.optJSONArray("groupList");
		for (int i = 0; groupList != null && i < groupList.length(); i++) {
			JSONObject group = new JSONObject(groupList.getJSONObject(i).toString());
			int gid = store(groups, group);
			gidOfGroupMid.put(group.getInt("mid"), gid);
		}
		JSONArray contactList = phone.optJSONArray("contactList");
		for (int i = 0; contactList != null && i < contactList.length(); i++) {
			JSONObject contact = new JSONObject(contactList.getJSONObject(i).toString());
			JSONArray joined = contact.optJSONArray("joinGroupIdList");
			JSONArray serverJoined = new JSONArray();
			for (int j = 0; joined != null && j < joined.length(); j++) {
				Integer gid = gidOfGroupMid.get(joined.getJSONObject(j).getInt("mid"));
				if (gid == null) continue;
				serverJoined.put(new JSONObject().put("mid", joined.getJSONObject(j).getInt("mid")).put("gid", gid));
			}
			contact.put("joinGroupIdList", serverJoined);
			store(contacts, contact);
		}
		return toJson();
	}

	private int store(Map<Integer, JSONObject> entries, JSONObject entry) throws JSONException {
		int gid = entry.optInt("gid", -1);
		if (!entries.containsKey(gid)) gid = nextGid++;
		entry.put("gid", gid);
		entries.put(gid, entry);
		return gid;
	}

	/** Records the phone's mid and uid of each group and contact the phone reports by gid. */
	void updateIds(JSONObject state) throws JSONException {
		updateIds(groups, state.optJSONArray("groupList"));
		updateIds(contacts, state.optJSONArray("contactList"));
	}

	private static void updateIds(Map<Integer, JSONObject> entries, JSONArray list) throws JSONException {
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			JSONObject entry = entries.get(item.optInt("gid", -1));
			if (entry == null) continue;
			entry.put("mid", item.getInt("mid"));
			entry.put("uid", item.optString("uid", "N"));
		}
	}

	/** Adds or replaces a group (as the groupware's own screens would), returning its gid. */
	public synchronized int putGroup(JSONObject group) throws JSONException {
		return store(groups, new JSONObject(group.toString()));
	}

	/** Adds or replaces a contact (as the groupware's own screens would), returning its gid. */
	public synchronized int putContact(JSONObject contact) throws JSONException {
		return store(contacts, new JSONObject(contact.toString()));
	}

	public synchronized JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("groupList", new JSONArray(groups.values()));
		json.put("contactList", new JSONArray(contacts.values()));
		return json;
	}
}
