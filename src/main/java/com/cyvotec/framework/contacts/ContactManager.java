/*
 * Keeps the Android contacts provider in step with a groupware server's groups and contacts, using
 * four in-memory stores held by one shared instance. loadMobileContacts turns the provider's
 * groups, raw contacts and data rows into JSON for mobileContacts, and loadGwContacts fills
 * gwContacts from server JSON. referContacts is kept encrypted in refer_contacts.dat and pairs
 * each device row id (mid) with a server id (gid). updateContacts walks the server entries by mid:
 * it inserts device groups and contacts that don't match, rewrites those whose name or details
 * differ, deletes entries whose reference gid is gone, and records what it wrote in syncState.
 * loadReferContacts must run before the device load, because that load reads gids from
 * referContacts and adds device entries to it, which a later loadReferContacts would clear;
 * persistReferContacts or mergeReferContacts then saves the reference set.
 */
package com.cyvotec.framework.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.cyvotec.framework.jni.NaonJNI;

import app.model.profile.AccountInfo;
import app.model.profile.AddressInfo;
import app.model.profile.EmailInfo;
import app.model.profile.IdPair;
import app.model.profile.PersonName;
import app.model.profile.PhoneNumber;
import app.model.profile.UserProfile;
import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.ServiceContext;

public class ContactManager {

	/**
	 * Created eagerly and returned by getInstance, so every caller works on the same four stores
	 * and the same callback.
	 */
	private static final ContactManager instance = new ContactManager();

	// 담고 있는 연락처의 주체에 따른 분류
	private ContactStore mobileContacts = new ContactStore(1) ; // 기기 연락처
	/**
	 * Replaced as a whole by loadGwContacts; updateContacts treats its entries as the side to copy
	 * onto the device.
	 */
	private ContactStore gwContacts = new ContactStore(2) ;             // 연동 그룹웨어

	/**
	 * Loaded from and saved to refer_contacts.dat. Device loading takes each entry's gid from
	 * here, and the deletion pass in updateContacts uses these gids to find entries the server no
	 * longer has.
	 */
	private ContactStore referContacts = new ContactStore(1) ;          // 참조 그룹웨어
    /**
     * Emptied at the start of each updateContacts and then filled with copies of every group and
     * contact that run inserted or rewrote on the device.
     */
    private ContactStore syncState = new ContactStore(1) ;              // 동기화 지시자

	/**
	 * Stays null until onContactsChanged sets it; while null, loadMobileContacts reports no
	 * progress.
	 */
	private ContactCallback callback = null;

	public interface ContactCallback {
		/**
		 * index 1001 while the phone's contacts load, value = percent done; index 1000 once loaded.
		 */
		void onProgress(int index, int value);
	}

	public static ContactManager getInstance() {
		return instance ;
	}

	public ContactStore getSyncState() { return syncState ; }

	public ContactStore getGwContacts() { return gwContacts ; }

	public ContactStore getMobileContacts() { return mobileContacts; }
	

	/**
	 * 그룹웨어 JSON -> 인메모리 읽기 -> 그룹웨어 연락처 재구축
	 */
	public void loadGwContacts(String json) {
		// A null or empty string returns at once and leaves the current server contacts in place.
		if (json == null || json.length() == 0) return;

		try {
			// The JSON is parsed before the store is cleared, so malformed JSON keeps the
			// previously loaded server contacts.
			JSONObject parsed = new JSONObject(json);
			gwContacts.clear();
			gwContacts.readFromJson(parsed);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 파일의 참조 그룹웨어 연락처 -> JSON 읽기 -> 참조 연락처 재구축
	 */
	public void loadReferContacts() {
		try {
			// The reference set is emptied before the file is read, so a missing file (null bytes)
			// or JSON that fails to parse leaves it empty rather than stale.
			referContacts.clear();

			byte[] bytes = CommonUtils.loadBytes(null, "contacts", "refer_contacts.dat");
			if (bytes == null) return ;
			// The file holds the encrypted text that writeReferContacts saves; decrypt turns it
			// back into JSON text.
			String json = CommonUtils.decrypt(new String(bytes));

			Log.i("CContactManager","loadMobileReferContacts ==> " + json.length()) ;

			referContacts.readFromJson(new JSONObject(json));
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reset contacts store
	 */
	public void clearMobileContacts() {
		// Rebuilds the device store from the provider. Because loadMobileContacts also copies
		// device entries into referContacts, loadReferContacts should have run first, or its clear
		// would drop those copies.
		mobileContacts.clear();
		HashMap<String, String> contactsMap = new HashMap<String, String>();
		loadMobileContacts(contactsMap);
	}

	/**
	 * Reads the phone's groups and contacts (contact id = mid, the groupware id gid from the
	 * reference contacts) into mobileContacts, and adds those the reference contacts lack to them.
	 * contactsMap gets each contact id with its first raw contact id.
	 */
	private void loadMobileContacts(HashMap<String, String> contactsMap) {
		ContentResolver resolver = getResolver();
		try {
			JSONArray groupList = new JSONArray();
			// Only groups not flagged deleted are read. Each group's gid comes from the reference
			// group with the same row id, or is -1 when the reference set has none.
			Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] {
					ContactsContract.Groups._ID, ContactsContract.Groups.SOURCE_ID, ContactsContract.Groups.TITLE,
					ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE },
					ContactsContract.Groups.DELETED + "=0", null, null);
			while (cursor.moveToNext()) {
				UserProfile ref8Group = referContacts.groups.getGroup(cursor.getInt(0));
				JSONObject group = profileJson(cursor.getInt(0), ref8Group == null ? -1 : ref8Group.getGroupId(),
						cursor.getString(1), cursor.getString(3), cursor.getString(4));
				group.put("name", cursor.getString(2));
				groupList.put(group);
			}
			cursor.close();

			LinkedHashMap<Integer, JSONObject> contacts = new LinkedHashMap<Integer, JSONObject>();
			// Sorted by raw contact _ID, so the first row seen for a contact id is its lowest raw
			// contact. For example, raw contacts 5 and 9 of contact 3 give one entry from raw 5,
			// and contactsMap maps "3" to "5".
			cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
					ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID,
					ContactsContract.RawContacts.SOURCE_ID, ContactsContract.RawContacts.ACCOUNT_NAME,
					ContactsContract.RawContacts.ACCOUNT_TYPE },
					ContactsContract.RawContacts.DELETED + "=0", null, ContactsContract.RawContacts._ID);
			while (cursor.moveToNext()) {
				int mid = cursor.getInt(1);
				if (contacts.containsKey(mid)) continue;
				Contact ref8Contact = referContacts.contacts.contacts.get(mid);
				JSONObject contact = profileJson(mid, ref8Contact == null ? -1 : ref8Contact.getGroupId(),
						cursor.getString(2), cursor.getString(3), cursor.getString(4));
				// Each entry starts with an empty name, organization and lists, so a contact with
				// no data rows still has all of these keys in the JSON.
				contact.put("name", new JSONObject());
				contact.put("organization", new JSONObject());
				contact.put("joinGroupIdList", new JSONArray());
				contact.put("phoneList", new JSONArray());
				contact.put("emailList", new JSONArray());
				contact.put("addressList", new JSONArray());
				contacts.put(mid, contact);
				contactsMap.put(String.valueOf(mid), cursor.getString(0));
			}
			cursor.close();

			// The typed column names read below, such as DISPLAY_NAME, COMPANY, DEPARTMENT, TITLE,
			// POSTCODE and GROUP_ROW_ID, are aliases of the generic DATA columns in this
			// projection. A field whose alias falls outside the projection would make
			// getColumnIndexOrThrow throw.
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
					ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
					ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA4,
					ContactsContract.Data.DATA5, ContactsContract.Data.DATA9 }, null, null, null);
			while (cursor.moveToNext()) {
				// Rows are matched by contact id, so the data of every raw contact of a contact
				// goes into the one entry. Rows of contacts not collected above are skipped.
				JSONObject contact = contacts.get(cursor.getInt(0));
				if (contact == null) continue;
				String mimeType = cursor.getString(1);
				JSONObject item = new JSONObject();
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					item.put("displayName", value(cursor, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
					item.put("givenName", value(cursor, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					item.put("familyName", value(cursor, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
					// A contact has a single name object, so a later name row replaces an earlier
					// one; organization rows work the same way.
					contact.put("name", item);
				}
				else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
					item.put("company", value(cursor, ContactsContract.CommonDataKinds.Organization.COMPANY));
					item.put("department", value(cursor, ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
					item.put("title", value(cursor, ContactsContract.CommonDataKinds.Organization.TITLE));
					contact.put("organization", item);
				}
				else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					item.put("number", value(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER));
					item.put("type", cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)));
					// Phones, e-mails and addresses are appended, so a contact keeps every row of
					// these kinds.
					contact.getJSONArray("phoneList").put(item);
				}
				else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
					item.put("emailName", value(cursor, ContactsContract.CommonDataKinds.Email.ADDRESS));
					item.put("type", cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE)));
					contact.getJSONArray("emailList").put(item);
				}
				else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
					item.put("address", value(cursor, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
					item.put("postCode", value(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
					item.put("type", cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)));
					contact.getJSONArray("addressList").put(item);
				}
				else if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// Memberships carry the group's mid and gid -1, as updateContacts compares them.
					item.put("mid", cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)));
					item.put("gid", -1);
					contact.getJSONArray("joinGroupIdList").put(item);
				}
			}
			cursor.close();

			JSONArray contactList = new JSONArray();
			for (JSONObject contact : contacts.values()) {
				contactList.put(contact);
				// The percentage is the share of contacts added so far; with 4 contacts it reports
				// 25, 50, 75 and 100. With no contacts the loop body never runs, so the division
				// by zero is never reached.
				if (callback != null) callback.onProgress(1001, contactList.length() * 100 / contacts.size());
			}
			JSONObject json = new JSONObject();
			json.put("groupList", groupList);
			json.put("contactList", contactList);
			mobileContacts.readFromJson(json);

			// 참조 연락처에 없는 기기 그룹/연락처 추가
			for (UserProfile group : mobileContacts.groups.groups.values()) {
				if (!referContacts.groups.groups.containsKey(group.getMemberId()))
					referContacts.groups.groups.put(group.getMemberId(), copyGroup(group));
			}
			for (Contact contact : mobileContacts.contacts.contacts.values()) {
				if (!referContacts.contacts.contacts.containsKey(contact.getMemberId()))
					referContacts.contacts.contacts.put(contact.getMemberId(), copyContact(contact.toJson()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also sent after a JSONException ends the load early, so a listener still hears that
		// loading finished.
		if (callback != null) callback.onProgress(1000, 0);
	}

	private static String value(Cursor cursor, String column) {
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		// A null column becomes an empty string, so the JSON holds no null text values.
		return value == null ? "" : value;
	}

	/**
	 * The ids and account of a group or contact, with "N" for a missing uid or account.
	 */
	private static JSONObject profileJson(int mid, int gid, String uid, String accountName, String accountType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("mid", mid);
		json.put("gid", gid);
		// A missing source id or account becomes "N", so later uid comparisons never see null from
		// device rows.
		json.put("uid", uid == null ? "N" : uid);
		json.put("accountName", accountName == null ? "N" : accountName);
		json.put("accountType", accountType == null ? "N" : accountType);
		return json;
	}

	private static UserProfile copyGroup(UserProfile group) {
		UserProfile copy = new UserProfile();
		// Builds a fresh UserProfile from the group's JSON instead of sharing the same object
		// between stores.
		copy.fromJson(group.toJson());
		return copy;
	}

	private static Contact copyContact(JSONObject json) {
		Contact copy = new Contact();
		// The key mode is set before the JSON is read into the new Contact.
		copy.setKeyMode(1);
		copy.readFromJson(json);
		return copy;
	}

	private static ContentResolver getResolver() {
		return ServiceContext.getInstance().getContext().getContentResolver();
	}

	/**
	 * The contact id of a raw contact, or of the first raw contact of a contact id (pass the
	 * raw contact id with byRawId true, the contact id with false).
	 */
	private static long queryId(long id, boolean byRawId) {
		String column = byRawId ? ContactsContract.RawContacts._ID : ContactsContract.RawContacts.CONTACT_ID;
		Cursor cursor = getResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
				byRawId ? ContactsContract.RawContacts.CONTACT_ID : ContactsContract.RawContacts._ID },
				column + "=?", new String[] { String.valueOf(id) }, ContactsContract.RawContacts._ID);
		// Returns -1 when no raw contact matches.
		long result = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return result;
	}

	/**
	 * 기기에 없는 그룹웨어 그룹을 기기에 추가: the new row id becomes the group's mid, here and in the
	 * mobile, reference and sync-state groups.
	 */
	private void addGroup(UserProfile gwUserGroup) throws Exception {
		JSONObject json = gwUserGroup.toJson();
		AccountInfo account = new AccountInfo();
		// optString yields an empty string when the group's JSON has no account field.
		account.setAccountName(json.optString("accountName"));
		account.setAccountType(json.optString("accountType"));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, gwUserGroup.getName());
		values.put(ContactsContract.Groups.ACCOUNT_NAME, account.getName());
		values.put(ContactsContract.Groups.ACCOUNT_TYPE, account.getType());
		values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
		Uri uri = getResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
		// The new provider row id becomes the group's mid.
		int mid = (int) ContentUris.parseId(uri);

		json.put("mid", mid);
		// Writes the new mid back into the server group object itself. The contact pass of
		// updateContacts runs later and reads this mid when it maps server memberships to device
		// groups.
		gwUserGroup.fromJson(json);
		mobileContacts.groups.groups.put(mid, copyGroup(gwUserGroup));
		referContacts.groups.groups.put(mid, copyGroup(gwUserGroup));
		syncState.groups.groups.put(mid, copyGroup(gwUserGroup));
	}

	/**
	 * 기기에 없는 그룹웨어 연락처를 기기에 추가: a raw contact with its name, organization, phones,
	 * e-mails, addresses and groups; the new contact id becomes its mid.
	 */
	private void addContact(Contact contact) throws Exception {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// This insert must stay at index 0, because every dataInsert row takes its RAW_CONTACT_ID
		// from result 0 of the same batch.
		operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, contact.account.getType())
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, contact.account.getName())
				.build());
		operations.add(dataInsert(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName().getDisplay())
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getName().getFirst())
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getName().getSecond())
				.build());
		PersonName organization = contact.getOrganization();
		// The organization row is added only when a company is set. The name's first, second and
		// display parts map to company, department and title.
		if (organization.getFirst() != null && organization.getFirst().length() > 0) {
			operations.add(dataInsert(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organization.getFirst())
					.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, organization.getSecond())
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, organization.getDisplayName())
					.build());
		}
		for (PhoneNumber phone : contact.getPhones().values()) {
			operations.add(dataInsert(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber())
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getType())
					.build());
		}
		for (EmailInfo email : contact.getEmails().values()) {
			operations.add(dataInsert(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getEmailName())
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.getType())
					.build());
		}
		for (AddressInfo address : contact.getAddresses().values()) {
			operations.add(dataInsert(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.getAddress())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getDetail())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, address.getType())
					.build());
		}
		// Each membership's memberId is a device group row id; updateContacts rewrote the
		// memberships this way before calling here.
		for (IdPair group : contact.getGroups().values()) {
			operations.add(dataInsert(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, group.getMemberId())
					.build());
		}
		ContentProviderResult[] results = getResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		// Result 0 is the new raw contact; queryId turns its row id into the contact id that
		// serves as the mid.
		int mid = (int) queryId(ContentUris.parseId(results[0].uri), true);

		JSONObject json = contact.toJson();
		json.put("mid", mid);
		// Three separate copies go to the mobile, reference and sync-state stores, each under the
		// new mid.
		mobileContacts.contacts.contacts.put(mid, copyContact(json));
		referContacts.contacts.contacts.put(mid, copyContact(json));
		syncState.contacts.contacts.put(mid, copyContact(json));
	}

	private static void addRowIfMissing(ArrayList<ContentProviderOperation> operations, String contactIdText,
			String mimeType, String typeColumn, Object type) {
		// This lookup runs right away, outside the batch, so it sees the provider as it was before
		// the batch is applied.
		Cursor cursor = getResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + typeColumn + "=?",
				new String[] { contactIdText, mimeType, String.valueOf(type) }, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		if (found) return;
		// The insert is added before the caller's update for the same type. Because applyBatch
		// runs operations in order, the update's selection then finds the new row and fills in its
		// value.
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, queryId(Long.parseLong(contactIdText), false))
				.withValue(ContactsContract.Data.MIMETYPE, mimeType)
				.withValue(typeColumn, type)
				.build());
	}

	private static ContentProviderOperation.Builder dataInsert(String mimeType) {
		// Back-references operation 0, so this builder is only valid in a batch whose first
		// operation inserts the raw contact (as in addContact).
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType);
	}


	/**
	 * Sync Mobile contacts / Contact sync algorithm
	 */
	public boolean updateContacts() {
		// 불러온 그룹웨어 연락처 STREAM을 파일로 저장합니다.
		exportDebugContacts(gwContacts.toJson(), "debug_export_GwRecvContacts.txt");

		// 업데이트 상태 정보를 재설정합니다.
        syncState.clear();
        
		// 업데이트와 관련된 정보를 준비합니다.
        GroupList mobGroupList = mobileContacts.groups;
        // These lists are the live maps inside the stores, so removals and additions below change
        // mobileContacts and referContacts directly.
        GroupList ref8GroupList = referContacts.groups;
        GroupList gwrGroupList = gwContacts.groups;

        ContactList mobContactList = mobileContacts.contacts;
        ContactList ref8ContactList = referContacts.contacts;
        ContactList gwrContactList = gwContacts.contacts;

		NaonJNI.getDeviceUUID(null);

		///////////////////////////////////////////////
		// 그룹 처리: 서버 변경사항을 기준으로 함
		///////////////////////////////////////////////
		for (UserProfile gwUserGroup : gwrGroupList.groups.values()) {
			Integer memberId = gwUserGroup.getMemberId();
			
			UserProfile mobUserGroup = mobGroupList.getGroup(memberId);
			UserProfile ref8UserGroup = ref8GroupList.getGroup(memberId);

			// The device group is looked up by the server group's mid. A missing row or a
			// different uid leads to inserting a new device group rather than updating one.
			boolean changed = (mobUserGroup == null || mobUserGroup.getMemberId() != gwUserGroup.getMemberId() 
					|| !mobUserGroup.getUid().equals(gwUserGroup.getUid()));

			if (changed) {
				// 그룹 추가
				try {
					addGroup(gwUserGroup);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				continue;
			}

			boolean groupSame = (mobUserGroup.getMemberId() == gwUserGroup.getMemberId()
					&& mobUserGroup.getUid().equals(gwUserGroup.getUid()));

			// Only the title is compared. A server group whose gid changed but whose name did not
			// is left as it is here.
			boolean groupChanged = !mobUserGroup.getName().equals(gwUserGroup.getName());
			if (groupSame && groupChanged) {

				// 그룹 업데이트

				String memberIdText = String.valueOf(mobUserGroup.getMemberId());
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				// A single update that sets the group's title, selected by its provider row id.
				operations.add(
						ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI)
								.withSelection(
										ContactsContract.Groups._ID + "=?",
										new String[]{memberIdText}
								)
								.withValue(ContactsContract.Groups.TITLE, gwUserGroup.getName())
								.build()
				);

				try {
					getResolver().applyBatch(ContactsContract.AUTHORITY, operations);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.i("CContactManager", ">>>> update Exception ==> " + ex.getMessage());
					// On failure the in-memory group keeps its old name, and nothing is recorded
					// in syncState.
					continue;
				}
				{
					mobUserGroup.setGroupId(gwUserGroup.getGroupId());
					mobUserGroup.setName(gwUserGroup.getName());
					// The group's gid and name are updated before this copy is taken, so syncState
					// holds the post-update values.
					syncState.groups.groups.put(mobUserGroup.getMemberId(), copyGroup(mobUserGroup));

                    // The reference group gets the new gid and name as well, created from the
                    // device group if the reference set lacked it.
                    if (ref8UserGroup == null) {
                        // 그룹 REF8 관련 누락: 추가
                        UserProfile newUserGroup = new UserProfile();
                        newUserGroup.fromJson(mobUserGroup.toJson());

                        newUserGroup.setGroupId(gwUserGroup.getGroupId());
                        newUserGroup.setName(gwUserGroup.getName());

                        ref8GroupList.groups.put(mobUserGroup.getMemberId(),newUserGroup);

                    }else{
                        // 그룹 REF8 내용변경
                        ref8UserGroup.setGroupId(gwUserGroup.getGroupId());
                        ref8UserGroup.setName(gwUserGroup.getName());
                    }

				}
			}
			
		}
		
		
		///////////////////////////////////////////////
		// 연락처 처리: 서버 변경사항을 기준으로 함
		///////////////////////////////////////////////
		for (Contact gwContact : gwrContactList.contacts.values()) {
			Integer memberId = gwContact.getMemberId();
			
			Contact mobContact = mobContactList.contacts.get(memberId);
			Contact ref8Contact = ref8ContactList.contacts.get(memberId);

            // 그룹정보 동기화
            Contact newGwContact = new Contact();
            // The server contact is copied via JSON and its memberships cleared, so the rebuilt
            // memberships below change only this copy.
            newGwContact.readFromJson(gwContact.toJson());
            newGwContact.getGroups().clear();

            for(IdPair idPair : gwContact.getGroups().values() ){
                int gwGroupId = idPair.getGroupId();

                UserProfile selGroup = null;
                // Linear search for the server group whose gid equals the membership's gid. For
                // example, a membership with gid 7 and a server group (mid 12, gid 7) yield a
                // membership with mid 12 and gid -1. If addGroup has just inserted that group, its
                // mid is already the new device row.
                for(Integer groupId : gwrGroupList.groups.keySet() ) {
                    UserProfile group = gwrGroupList.groups.get(groupId);
                    if(group.getGroupId() == gwGroupId) {
                        selGroup = group;
                        break;
                    }
                }

                // Memberships whose gid matches no server group are dropped.
                if (selGroup == null) continue;
                IdPair newIdPair = new IdPair();

                newIdPair.setMemberId(selGroup.getMemberId());
                newIdPair.setGroupId(-1);

                // Keyed by the device group's row id with gid -1, which is the shape
                // loadMobileContacts gives device memberships, so isSameAs compares like with
                // like.
                newGwContact.getGroups().put(newIdPair.getMemberId(),newIdPair);
            }
			
			// A server contact with no device contact under its mid, or with a different user id,
			// is inserted as a new device contact.
			boolean changed =  (mobContact == null || mobContact.getMemberId() != gwContact.getMemberId() 
					|| !mobContact.getUserId().equals(gwContact.getUserId()) );

			if (changed) {
				// 연락처 추가
				try {
					// The rebuilt copy is inserted, so its memberships point at device group rows.
					addContact(newGwContact);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				continue;
			}
				
			boolean contactSame = (mobContact.getMemberId() == gwContact.getMemberId() 
					&& mobContact.getUserId().equals(gwContact.getUserId())) ;

			if (contactSame) {
				boolean contactChanged = !mobContact.isSameAs(newGwContact) ;

				if (contactChanged) {

                    Log.d("CContactManager","* mobile contact : " + mobContact.getName().getDisplay() );
                    Log.d("CContactManager","* gw contact : " + newGwContact.getName().getDisplay() );

                    for(IdPair pair : mobContact.getGroups().values() ) {
                        Log.d("CContactManager",">> mobile joinGroupId mid,gid : " + pair.getMemberId() + "," + pair.getGroupId());
                    }

                    for(IdPair pair : newGwContact.getGroups().values() ) {
                        Log.d("CContactManager",">> gw joinGroupId mid,gid : " + pair.getMemberId() + "," + pair.getGroupId());
                    }



                    ///////////////////////////
                    Log.d("CContactManager","Call deleteJoinGroupList ~~~~~~ ");
                    /////////////////////////////

					try {
                        // JoinGroup Delete..
                        String.valueOf(mobContact.getMemberId());
                        // Every group membership row of the contact is deleted immediately,
                        // outside the batch below; addJoinGroupList inserts the new set only after
                        // that batch succeeds.
                        getResolver().delete(ContactsContract.Data.CONTENT_URI,
                                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                new String[] {String.valueOf(mobContact.getMemberId()), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
					} catch (Exception ex) {
						ex.printStackTrace();
					}

                    Log.d("CContactManager","Call updateContact ~~~~~~ ");
                    /////////////////////////////
                    // Update Mobile Contacts
                    PersonName gwName = newGwContact.getName();
                    PersonName gwOrganization = newGwContact.getOrganization();

                    // Phones are taken from the map keys 2, 3 and 4, and each key is also the
                    // Phone.TYPE value its update selects; phones under other keys are not
                    // written.
                    PhoneNumber gwBizPhone = newGwContact.getPhones().get(2);
                    PhoneNumber gwMobilePhone = newGwContact.getPhones().get(3);
                    PhoneNumber gwOtherPhone = newGwContact.getPhones().get(4);

                    // Only the e-mail under key 2 is written, into the device row whose type is
                    // TYPE_WORK.
                    EmailInfo gwEmail = newGwContact.getEmails().get(2);

                    // Addresses are taken from keys 2 and 1, but the row each updates is chosen by
                    // the address's own getType.
                    AddressInfo gwBizAddr = newGwContact.getAddresses().get(2);
                    AddressInfo gwHomeAddr = newGwContact.getAddresses().get(1);



                    // Same mid as mobContact, since the two were matched by it.
                    String contactIdText = String.valueOf(newGwContact.getMemberId());
                    ArrayList<ContentProviderOperation> contactList = new ArrayList<ContentProviderOperation>();

                    // Prepare update operations
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI);
                    // Selected by contact id, so every raw contact of this contact gets the server
                    // account.
                    builder.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{contactIdText});
                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, newGwContact.account.getType());
                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, newGwContact.account.getName());
                    contactList.add(builder.build());

                    // Only the display name is written; given and family names on the device stay
                    // as they were.
                    if (gwName != null) {
                        contactList.add(
                                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(
                                                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                                new String[]{
                                                        contactIdText, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                                                }
                                        )
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, gwName.getDisplay())
                                        .build()
                        );
                    }

                    // An update whose selection matches no row changes nothing, so the
                    // organization is written only where the device already has an organization
                    // row.
                    if (gwOrganization != null ) {
                        contactList.add(
                                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(
                                                ContactsContract.Data.CONTACT_ID + "=? AND " +
                                                        ContactsContract.Data.MIMETYPE + " = ?",
                                                new String[]{
                                                        contactIdText, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                                                }
                                        )
                                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, gwOrganization.getFirst())
                                        .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, gwOrganization.getSecond())
                                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, gwOrganization.getDisplayName())
                                        .build()
                        );
                    }

                    if (gwBizPhone != null) {
                        // If the contact has no phone row of this type, addRowIfMissing queues an
                        // empty one on its first raw contact, and the update right after sets its
                        // number.
                        addRowIfMissing(contactList, contactIdText, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE, 2);
                        contactList.add(
                                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                                        ContactsContract.Data.MIMETYPE + " = ? AND "
                                                        + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                                                new String[]{contactIdText, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(2)})
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, gwBizPhone.getNumber())
                                        .build()
                        );
                    }

                    if (gwMobilePhone != null) {
                        addRowIfMissing(contactList, contactIdText, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE, 3);
                        contactList.add(
                                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                                        ContactsContract.Data.MIMETYPE + " = ? AND "
                                                        + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                                                new String[]{contactIdText, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(3)})
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, gwMobilePhone.getNumber())
                                        .build()
                        );
                    }

                    if (gwOtherPhone != null) {
                        addRowIfMissing(contactList, contactIdText, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE, 4);
                        contactList.add(
                                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                                        ContactsContract.Data.MIMETYPE + " = ? AND "
                                                        + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                                                new String[]{contactIdText, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(4)})
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, gwOtherPhone.getNumber())
                                        .build()
                        );
                    }

                    if (gwEmail != null) {
                        addRowIfMissing(contactList, contactIdText, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                        contactList.add(
                                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                                        ContactsContract.Data.MIMETYPE + " = ? AND "
                                                        + ContactsContract.CommonDataKinds.Email.TYPE + "=?",
                                                new String[]{contactIdText, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK)})
                                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, gwEmail.getEmailName())
                                        .build()
                        );
                    }

                    if (gwBizAddr != null) {
                        addRowIfMissing(contactList, contactIdText, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE, gwBizAddr.getType());
                        contactList.add(
                                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                                        ContactsContract.Data.MIMETYPE + " = ? AND "
                                                        + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + "=?",
                                                new String[]{contactIdText, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, String.valueOf(gwBizAddr.getType())})
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, gwBizAddr.getAddress())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, gwBizAddr.getDetail())
                                        .build()
                        );
                    }

                    if (gwHomeAddr != null) {
                        addRowIfMissing(contactList, contactIdText, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE, gwHomeAddr.getType());
                        contactList.add(
                                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                                        ContactsContract.Data.MIMETYPE + " = ? AND "
                                                        + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + "=?",
                                                new String[]{contactIdText, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, String.valueOf(gwHomeAddr.getType())})
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, gwHomeAddr.getAddress())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, gwHomeAddr.getDetail())
                                        .build()
                        );
                    }

                    /////////////////////////////

					try {
                        // All field updates for this contact go in one batch.
                        getResolver().applyBatch(ContactsContract.AUTHORITY, contactList);
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.i("CContactManager", ">>>> update Exception ==> " + ex.getMessage());
						// A failed batch skips the membership insert, the model updates and the
						// clear at the end of this iteration.
						continue;
					}
					{

						///////////////////////////
                        // Add JoinGroupList
                        addJoinGroupList(newGwContact);


                        JSONObject json = newGwContact.toJson();
                        // The in-memory device contact takes the server values, so a later
                        // comparison in the same session sees them as equal.
                        mobContact.readFromJson(json);

                        if (ref8Contact == null) {
                            Contact delta = new Contact();
                            delta.readFromJson(newGwContact.toJson());

                            // A reference entry is created from the server copy when the reference
                            // set had none under this mid.
                            ref8ContactList.contacts.put(delta.getMemberId(), delta);
                        }else{
                            ref8Contact.readFromJson(json);
                        }
                        syncState.contacts.contacts.put(mobContact.getMemberId(), copyContact(json));
					}
				}
			}

			// Only reached when the contact was unchanged or its update succeeded; both continue
			// paths skip it.
			newGwContact.clear();
		}
		

		// 그룹웨어에서 삭제된 (참조 연락처에 gid 가 있는) 연락처/그룹: 기기에서 삭제
		for (Contact ref8Contact : new ArrayList<Contact>(ref8ContactList.contacts.values())) {
			// Entries with a negative gid are skipped, as are those whose gid is a key of the
			// server contact map. Every other entry is deleted from the provider and from the
			// reference and mobile lists, but not from syncState.
			if (ref8Contact.getGroupId() < 0 || gwrContactList.contacts.containsKey(ref8Contact.getGroupId())) continue;
			// Deleting by contact id removes every raw contact of that contact.
			getResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=?",
					new String[] {String.valueOf(ref8Contact.getMemberId())});
			ref8ContactList.contacts.remove(ref8Contact.getMemberId());
			mobContactList.contacts.remove(ref8Contact.getMemberId());
		}
		// Groups follow the same rule against the server group map, and are deleted by their
		// provider row id.
		for (UserProfile ref8Group : new ArrayList<UserProfile>(ref8GroupList.groups.values())) {
			if (ref8Group.getGroupId() < 0 || gwrGroupList.groups.containsKey(ref8Group.getGroupId())) continue;
			getResolver().delete(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups._ID + "=?",
					new String[] {String.valueOf(ref8Group.getMemberId())});
			ref8GroupList.groups.remove(ref8Group.getMemberId());
			mobGroupList.groups.remove(ref8Group.getMemberId());
		}

		return true ;
	}


	/**
	 * 참조 연락처 정보를 파일에 저장하는 메소드
	 */
	public boolean persistReferContacts() {
		// Saves the reference set as it is in memory, in the encrypted form loadReferContacts
		// reads.
		writeReferContacts(referContacts.toJson()) ;

		return true ;
	}

	/**
	 * 그룹웨어 연락처의 그룹 ID를 참조 연락처에 반영하여
	 * 메모리 및 파일에 저장하는 메소드
	 */
	public boolean mergeReferContacts() {
		// Copies server gids onto reference entries, giving them the gids the device load reads
		// and the deletion pass in updateContacts checks.
		GroupList ref8GroupList = referContacts.groups;
		GroupList gwrGroupList = gwContacts.groups;
		
		ContactList ref8ContactList = referContacts.contacts;
		ContactList gwrContactList = gwContacts.contacts;

        ///////////////////////////////////////////////
        // 그룹 처리: 서버 변경사항을 기준으로 함
        ///////////////////////////////////////////////
        for (UserProfile gwUserGroup : gwrGroupList.groups.values()) {
            Integer memberId = gwUserGroup.getMemberId();

            UserProfile ref8UserGroup = ref8GroupList.groups.get(memberId);

            if (ref8UserGroup == null)
                continue ;
            else {
                // The gid is copied only when the reference group under the same mid has the same
                // uid; names are not touched.
                if (ref8UserGroup.getUid().equals(gwUserGroup.getUid()))  {
                    // 그룹 업데이트
                    ref8UserGroup.setGroupId(gwUserGroup.getGroupId());
                }
            }
        }

        ///////////////////////////////////////////////
        // 연락처 처리: 서버 변경사항을 기준으로 함
        ///////////////////////////////////////////////
        for (Contact gwContact : gwrContactList.contacts.values()) {
            Integer memberId = gwContact.getMemberId();

            Contact ref8Contact = ref8ContactList.contacts.get(memberId);
            if (ref8Contact == null) continue ;

            // Contacts follow the same rule, comparing user ids instead of uids.
            if (ref8Contact.getUserId().equals(gwContact.getUserId() ))
                ref8Contact.setGroupId(gwContact.getGroupId());
        }

        // The merged set is written to refer_contacts.dat straight away.
        writeReferContacts(referContacts.toJson()) ;

		return true ;
	}

	/**
	 * 디버깅용 JSONObject를 파일로 저장하는 메소드.
	 */
	public void exportDebugContacts(JSONObject jsonObj, String filePath) {
		Log.i("CContactManager", ">> contactList.toJSONObject : " + jsonObj.length());
		String rawStr = jsonObj.toString();

		// The JSON text is encrypted before saving, the same way writeReferContacts does it.
		rawStr = new String(CommonUtils.encrypt(rawStr));

		CommonUtils.saveBytes(null, "contacts", filePath, rawStr.getBytes(),false);
	}


	/**
	 * 최신 JSONObject를 파일에 저장하는 메소드
	 */
	public void writeReferContacts(JSONObject jsonObj) {
		Log.i("CContactManager", ">> contactList.toJSONObject : " + jsonObj.length());
		String rawStr = jsonObj.toString();
		rawStr = new String(CommonUtils.encrypt(rawStr));

		// Overwrites the file that loadReferContacts reads back through decrypt.
		CommonUtils.saveBytes(null, "contacts", "refer_contacts.dat", rawStr.getBytes(),false);
	}

	public void onContactsChanged(ContactCallback callback) {
		// Replaces any earlier callback; passing null stops progress reports.
		this.callback = callback;
	}

	/**
	 * Add JoinGroupList in mobile contact.
	 */
	private boolean addJoinGroupList(Contact contact){
        boolean result = false;

        try {
            Log.d("CContactManager","Call addJoinGroupList ~~~~~~ ");
            String userId = String.valueOf(contact.getMemberId());
            // Memberships are attached to the contact's first raw contact, looked up by contact
            // id.
            long rawContactId = queryId(Long.parseLong(userId), false);
            for (IdPair group : contact.getGroups().values()) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, group.getMemberId());
                // Each membership is a separate insert rather than a batch, so an exception leaves
                // earlier inserts in place, skips the rest and makes the method return false.
                getResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
	}

}
