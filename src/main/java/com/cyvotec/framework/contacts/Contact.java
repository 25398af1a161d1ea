/*
 * Holds one contact that is read from and written to JSON: member, group and user ids, account,
 * name, organization, and maps of group pairs, phones, emails and addresses. readFromJson fills
 * the fields and maps, toJson writes them back as lists under the same keys, and isSameAs compares
 * two contacts field by field. The keyMode field decides whether group pairs are keyed by member
 * id or by group id, so setKeyMode has to run before readFromJson and before isSameAs lookups.
 * Phones, emails and addresses are keyed by their type, so at most one entry per type is kept.
 */
package com.cyvotec.framework.contacts;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.profile.AccountInfo;
import app.model.profile.AddressInfo;
import app.model.profile.EmailInfo;
import app.model.profile.IdPair;
import app.model.profile.PersonName;
import app.model.profile.PhoneNumber;
import app.util.CommonUtils;

@SuppressLint("UseSparseArrays") public class Contact
{
	private int memberId = -1;
	private int groupId = -1;
	private String userId = "N";
	private PersonName name = new PersonName(0);
	private PersonName organization = new PersonName(1);
	AccountInfo account = new AccountInfo();
	private Map<Integer, IdPair> groups = new HashMap<>(); // mid, gId
	private Map<Integer, PhoneNumber> phones = new HashMap<>();
	private Map<Integer, EmailInfo> emails = new HashMap<>();
	private Map<Integer, AddressInfo> addresses = new HashMap<>();

	/**
	 * Only the value 1 selects member ids; every other value, including the default 0, selects
	 * group ids.
	 */
	private int keyMode; // 1:member id , 2:group id ... 회원연동일 때 MemberId, 그 외의 경우 groupId 로 해싱함.

	public Map<Integer, AddressInfo> getAddresses()
	{
		return addresses;
	}

	public Map<Integer, EmailInfo> getEmails()
	{
		return emails;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public Map<Integer, IdPair> getGroups()
	{
		return groups;
	}

	public int getMemberId()
	{
		return memberId;
	}

	public PersonName getName()
	{
		return name;
	}

	public PersonName getOrganization()
	{
		return organization;
	}

	public Map<Integer, PhoneNumber> getPhones()
	{
		return phones;
	}

	public String getUserId()
	{
		return userId;
	}

	/**
	 * Entries are taken from src and looked up in this contact, so each map's size must match
	 * before its entries are checked. Any exception thrown along the way makes the method return
	 * false.
	 */
	public boolean isSameAs(Contact src)
	{
		try {
			String thisAccountName = account.getAccountName();
			String thisAccountType = account.getAccountType();
			String srcAccountName = src.account.getAccountName();
			String srcAccountType = src.account.getAccountType();

			// Account name and type must match exactly; if this contact's name or type is null,
			// equals throws and the catch returns false.
			if(!thisAccountName.equals(srcAccountName) || !thisAccountType.equals(srcAccountType))
				return false;

			if(!name.isSameDisplay(src.name))
				return false;
			if(!organization.isSameNames(src.organization))
				return false;
			if(groups.size() != src.groups.size())
				return false;
			for(IdPair item : src.groups.values()) {
				// The lookup key follows this contact's keyMode, as used to fill the map.
				IdPair dstItem = groups.get(keyMode == 1 ? item.getMemberId() : item.getGroupId());
				// The empty statement lets a matching pair pass; a missing or differing pair
				// returns false.
				if(dstItem != null && item.isSameIds(dstItem));
				else
					return false;
			}
			if(phones.size() != src.phones.size())
				return false;
			// Only phone types 2, 3 and 4 are compared, though the size check above counts every
			// type; for example, with types 1 and 2 on both sides, only type 2 is checked, so the
			// type 1 numbers may differ.
			for(PhoneNumber item : src.phones.values()) {
				boolean accept = (item.getType() == 2 ||
								  item.getType() == 3 ||
								  item.getType() == 4) ? true: false;
				if(!accept) continue;
				PhoneNumber dstItem = phones.get(item.getType());
				if(dstItem != null && item.isSameNumber(dstItem));
				else
					return false;
			}

			if(emails.size() != src.emails.size())
				return false;

			for(EmailInfo item : src.emails.values()) {
				// Only email type 2 is compared after the size check.
				boolean accept = (item.getType() == 2) ? true: false;
				if(!accept) continue;
				EmailInfo dstItem = emails.get(item.getType());
				if(dstItem != null && item.isSameEmail(dstItem));
				else
					return false;
			}

			if(addresses.size() != src.addresses.size())
				return false;

			for(AddressInfo item : src.addresses.values()) {
				// Only address types 1 and 2 are compared after the size check.
				boolean accept = (item.getType() == 1 ||
					item.getType() == 2) ? true: false;
				if(!accept) continue;
				AddressInfo dstItem = addresses.get(item.getType());
				if(dstItem != null && item.isSameAddress(dstItem));
				else
					return false;
			}

			return true;
		}
		catch (Exception ignored) {
		}

		return false;
	}

	/**
	 * A null object leaves the contact unchanged; otherwise the maps are emptied and refilled. A
	 * JSONException stops parsing and keeps whatever was read before it.
	 */
	public void readFromJson(JSONObject object)
	{
		if(object == null) return;
		phones.clear();
		emails.clear();
		addresses.clear();
		groups.clear();
		try {
			int mid = CommonUtils.optIntOr(object, "mid", -1);
			int gid = CommonUtils.optIntOr(object, "gid", -1);
			String uid = CommonUtils.optString(object, "uid");
			memberId = mid;
			groupId = gid;
			// A missing or empty uid becomes "N", the same placeholder toJson writes for a null
			// user id.
			userId = uid == null || uid.equals("") ? "N" : uid;
			String accountName = CommonUtils.optString(object, "accountName");
			String accountType = CommonUtils.optString(object, "accountType");
			account.setAccountName(accountName);
			account.setAccountType(accountType);

			// 이름, 조직
			JSONObject jsoName =CommonUtils.getJsonObject(object, "name");
			name.fromJson(jsoName);
			JSONObject jsoOrg =CommonUtils.getJsonObject(object, "organization");
			organization.fromJson(jsoOrg);

			// 그룹에 가입한 Group Id 리스트
			JSONArray joinGroupIdList =CommonUtils.optJsonArray(object, "joinGroupIdList");
			for(int i=0;i< joinGroupIdList.length() ;i++) {
				JSONObject jsItem = (JSONObject) joinGroupIdList.get(i);
				IdPair idItem = new IdPair();
				idItem.fromJson(jsItem);
				// Uses the key mode set earlier; two pairs with the same key keep only the later
				// one.
				int lkey = keyMode == 1 ? idItem.getMemberId() : idItem.getGroupId();
				groups.put(lkey, idItem);
			}

			// 폰 번호 리스트
			JSONArray phoneList =CommonUtils.optJsonArray(object, "phoneList");
			for(int i=0;i< phoneList.length() ;i++) {
				JSONObject jsItem = (JSONObject) phoneList.get(i);
				PhoneNumber idItem = new PhoneNumber();
				idItem.fromJson(jsItem);
				// Keyed by type, so a second phone of the same type replaces the first.
				phones.put(idItem.getType(), idItem);
			}

			// 주소 리스트
			JSONArray addressList =CommonUtils.optJsonArray(object, "addressList");
			for(int i=0;i< addressList.length() ;i++) {
				JSONObject jsItem = (JSONObject) addressList.get(i);
				AddressInfo info = new AddressInfo();
				info.fromJson(jsItem);
				// Same rule as phones: one address per type, and the later one wins.
				addresses.put(info.getType(), info);
			}

			// 이메일 리스트
			JSONArray emailList =CommonUtils.optJsonArray(object, "emailList");
			for(int i=0;i< emailList.length() ;i++)
			{
				JSONObject jsItem = (JSONObject) emailList.get(i);
				EmailInfo emailItem = new EmailInfo();
				emailItem.fromJson(jsItem);
				emails.put(emailItem.getType(), emailItem);
			}
		}
		catch(JSONException je) {
			je.printStackTrace();
		}
	}

	/**
	 * Empties the four maps only; ids, user id, account, name and organization keep their values.
	 */
	public void clear() {
		phones.clear();
		emails.clear();
		addresses.clear();
		groups.clear();
	}

	public void setGroupId(int val)
	{
		groupId = val;
	}

	public void setKeyMode(int val)
	{
		keyMode = val;
	}

	// JSON 으로 변환한다.
	public JSONObject toJson()
	{
		// Any exception is swallowed and the partly filled object is returned.
		JSONObject jsoRet = new JSONObject();
		try {
			jsoRet.put("mid", memberId);
			jsoRet.put("gid", groupId);
			jsoRet.put("uid", userId == null ? "N" : userId);

			JSONObject jsoName = name.toJson();
			jsoRet.put("name", jsoName);

			String accName = account.getAccountName();
			String accType = account.getAccountType();
			// Null or empty account values are written as "N".
			accName = (accName == null || accName.length() == 0) ? "N" : accName;
			accType = (accType == null || accType.length() == 0) ? "N" : accType;
			jsoRet.put("accountName", accName);
			jsoRet.put("accountType", accType);
			JSONObject jsoOrganization = organization.toJson();
			jsoRet.put("organization", jsoOrganization);

			Iterator<Integer> groupIt = groups.keySet().iterator();
			if( groupIt != null ) {
				JSONArray jsaGroup = new JSONArray();
				while ( groupIt.hasNext() ) {
					Integer key = groupIt.next();
					// Lists follow HashMap iteration order, not the order read; only each value's
					// JSON is written, not its map key.
					JSONObject jsoItem = groups.get( key ).toJson();
					jsaGroup.put( jsoItem );
				}
				jsoRet.put("joinGroupIdList", jsaGroup);
			}

			Iterator<Integer> phoneIt = phones.keySet().iterator();
			if( phoneIt != null ) {
				JSONArray jsaPhone = new JSONArray();
				while ( phoneIt.hasNext() ) {
					Integer key = phoneIt.next();
					JSONObject jsoItem = phones.get( key ).toJson();
					jsaPhone.put( jsoItem );
				}
				jsoRet.put("phoneList", jsaPhone);
			}

			Iterator<Integer> emailIt = emails.keySet().iterator();
			if( emailIt != null ) {
				JSONArray jsaEmail = new JSONArray();
				while ( emailIt.hasNext() ) {
					Integer key = emailIt.next();
					JSONObject jsoItem = emails.get( key ).toJson();
					jsaEmail.put( jsoItem );
				}
				jsoRet.put("emailList", jsaEmail);
			}

			Iterator<Integer> addrIt = addresses.keySet().iterator();
			if( addrIt != null ) {
				JSONArray jsaAddr = new JSONArray();
				while ( addrIt.hasNext() ) {
					Integer key = addrIt.next();
					JSONObject jsoItem = addresses.get( key ).toJson();
					jsaAddr.put( jsoItem );
				}
				jsoRet.put("addressList", jsaAddr);
			}

		}
		catch (Exception ignored)
		{
		}
		return jsoRet;
	}
}
