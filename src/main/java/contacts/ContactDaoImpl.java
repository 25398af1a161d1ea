/*
 * Moves contact cards between a sync layer's JSON objects and the Android contacts provider for
 * one account. init stores the Context and Account that the other methods read, so it has to run
 * before any of them. getRawContacts lists the account's raw contacts with their sync columns and
 * flags, and getContactDetails flattens one raw contact's data rows into semicolon-separated
 * parts, with repeated fields joined by commas. insertContact and updateContact parse those same
 * string shapes back into ContentProviderOperation batches, and updateContact first deletes the
 * old data rows. saveGroup, deleteGroup, deleteRawContact and markClean find groups and raw
 * contacts by row id or by their SYNC1 value.
 */
package contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;

import common.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDaoImpl extends AccountAwareDao {
	
	/**
	 * Created once, eagerly. getInstance hands out this same object to every caller, so the
	 * context and account set by init are shared, and a later init for another account replaces
	 * them for all callers.
	 */
	private static ContactDaoImpl instance = new ContactDaoImpl();
	/**
	 * Set only by init and null until then. Most methods build their URIs from it; getRawContacts
	 * uses its own parameter instead.
	 */
	private Account account;
	/**
	 * Set only by init. Every query, insert, update, delete and applyBatch call goes through this
	 * context's ContentResolver.
	 */
	private Context context;
	
	public static ContactDaoImpl getInstance() {
		return instance;
	}
	
	
	/**
	 * The phone's display name of a card: its fn, else the name built from n with the "null" text
	 * that export writes for absent name parts removed, else an empty name.
	 */
	private static String storedDisplayName(String fn, String builtName) {
		// replaceAll removes every lowercase "null" anywhere in the built name, not only whole
		// parts. For example, fn "Ann Lee" is returned unchanged, while fn "" with built name
		// "nullAnn" gives "Ann", and null for both gives "".
		return fn != null && !fn.isEmpty() ? fn : builtName == null ? "" : builtName.replaceAll("null", "");
	}

	/**
	 * Counts the Data rows that match all three of raw contact id, group row id and the
	 * group-membership mimetype, asking only for _id. saveGroup calls it before adding a
	 * membership row, so a pair that is already linked is not linked twice. The cursor is closed
	 * before the result is returned.
	 */
	private boolean isGroupMember(Uri memberUri, long contactID, long groupid) {
		Cursor mc = context.getContentResolver().query(memberUri, new String[]{BaseColumns._ID},
				Data.RAW_CONTACT_ID + "=? AND " + GroupMembership.GROUP_ROW_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[]{String.valueOf(contactID), String.valueOf(groupid), GroupMembership.CONTENT_ITEM_TYPE}, null);
		boolean member = mc.getCount() > 0;
		mc.close();
		return member;
	}

	/**
	 * Turns a remote image into bytes for a photo row. The photo type picks the compression
	 * format: "jpeg" or "jpg" in any case gives JPEG, and every other value, "png" included, keeps
	 * the PNG default. Only http and https URLs are fetched. Other schemes are logged and give
	 * null, and any exception on the way is printed and also gives null.
	 */
	private static byte[] fetchPhotoBytes(String photoType, String url) {
		byte[] photoBytes =null;
		try {
	        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
	        if(photoType.equalsIgnoreCase("jpeg") || photoType.equalsIgnoreCase("jpg"))
	        	format = Bitmap.CompressFormat.JPEG;
	        else if(photoType.equalsIgnoreCase("png"))
	        	format = Bitmap.CompressFormat.PNG;
				
				URL photoUrl = new URL(url);
				String protocol = photoUrl.getProtocol();
				if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
					Log.e("ContactDaoImpl", "unsupported photo URL scheme: " + protocol);
					return null;
				}
				// The stream is closed in the finally block, so it is released even when decoding
				// or compressing throws.
				InputStream is = (InputStream) photoUrl.getContent();
				try {
				// decodeStream returns null for data it cannot decode. The getByteCount call then
				// throws, and the outer catch turns this into a null result.
				final Bitmap decodeStream = BitmapFactory.decodeStream(is);
				
				// The limit applies to the decoded pixel memory, not to the download size, and
				// exactly 1048576 bytes is still kept. At four bytes a pixel, a 512 by 512 image
				// uses 1048576 bytes and is compressed, while 600 by 600 (1440000 bytes) leaves
				// photoBytes null.
				if (!(decodeStream.getByteCount() > 1024 * 1024)) {
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					// Quality 70 applies to JPEG output; for PNG the compress call ignores the
					// quality value.
					decodeStream.compress(format, 70, bytearrayoutputstream);
					photoBytes = bytearrayoutputstream.toByteArray();
				}
				} finally {
					is.close();
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return photoBytes;
	}
	
	
	/**
	 * Deletes one raw contact by its row id. The provider's own delete handling decides what
	 * happens to its data rows.
	 */
	public void deleteRawContact(JSONObject contact) throws JSONException{
		Log.d("ContactDaoImpl","delete ==> " + contact.toString());		
		// A missing or JSON-null "_id" becomes -1, and so does any negative id. Both return before
		// anything is deleted.
		long rawContactID = !contact.isNull("_id") ? contact.getLong("_id") : -1;
		if (rawContactID < 0) return;
		Uri uri_raw_cont = AccountAwareDao.accountUri(RawContacts.CONTENT_URI, account);
		Uri ud = ContentUris.withAppendedId(uri_raw_cont, rawContactID);
		context.getContentResolver().delete(ud, null, null);
	}
	

	/**
	 * Finds the account's group whose SYNC1 holds the given card id, then deletes it by row id.
	 */
	public void deleteGroup(String vcardID){
		Uri uri_raw_group = AccountAwareDao.accountUri(Groups.CONTENT_URI, account);	
		String selection = Groups.SYNC1 + "=?";
		String[] selectionArgs = new String[] {vcardID};
		Cursor gc = context.getContentResolver().query(uri_raw_group, null, selection, selectionArgs, null);
		long groupID = -1;
		// When several groups share the same SYNC1 value, each pass overwrites groupID, so only
		// the last row the cursor returns is deleted.
		while (gc.moveToNext()) {
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(gc, cvs);
				groupID = cvs.getAsLong("_id");			
		}
		gc.close();
		// No matching group leaves groupID at -1, and the method returns without deleting.
		if(groupID < 0)return;
		
		Uri uri_group = AccountAwareDao.accountUri(Groups.CONTENT_URI, account);		
		Uri ud = ContentUris.withAppendedId(uri_group,groupID);
		context.getContentResolver().delete(ud, null, null);	
	}
	
	/**
	 * The parameter account shadows the field, so both queries here use the account passed in, not
	 * the one stored by init.
	 */
	public JSONArray getRawContacts(Account account) throws JSONException {
		Log.d("ContactDaoImpl", "getData BEGINNING");
		JSONArray retv = new JSONArray();
		Log.d("ContactDaoImpl", "getRawContacts BEGINNING");
		JSONArray jArray = new JSONArray();
		
		//check that the account has any raw contact
		String [] projection = new String[]{BaseColumns._ID};
		// First cheap probe: only _id is asked for, through the lookup URI. If the account has no
		// raw contact at all, the method returns the empty array without running the full query.
		Uri lookupUri = AccountAwareDao.accountLookupUri(RawContacts.CONTENT_URI, account);
		Cursor c = context.getContentResolver().query(lookupUri, projection, null, null, null);
		long contactID = -1;
		if(c.moveToFirst()){
			contactID = c.getLong(0);
		}
		c.close();
		Log.d("ContactDaoImpl","contactID : " + contactID);
		if(contactID < 0)return retv;
		
		String [] mProjection = new String[]{	
				BaseColumns._ID,
				RawContacts.SYNC1,
				RawContacts.SYNC2,
				RawContacts.DIRTY,
				RawContacts.DELETED
		};
		// Second query: every raw contact of the account, including rows already flagged deleted,
		// with the two sync columns and the dirty and deleted flags.
		Uri uri_raw_cont = AccountAwareDao.accountUri(RawContacts.CONTENT_URI, account);		
		Cursor rc = context.getContentResolver().query(uri_raw_cont, mProjection, null, null, null);
		
		while (rc.moveToNext()) {
			ContentValues cvs = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(rc, cvs);
			JSONObject jObj = new JSONObject();
			Log.d("ContactDaoImpl",cvs.toString());
			// Each object has "_id" (row id), "sync1" (the card id written by insertContact and
			// markClean) and "sync2" (the updatedAt text written by insertContact and
			// updateContact).
			long _id = cvs.getAsLong(BaseColumns._ID);
			String vcard = cvs.getAsString(RawContacts.SYNC1);
			String updatedAt = cvs.getAsString(RawContacts.SYNC2);
			
			int isDirty = cvs.getAsInteger(RawContacts.DIRTY);			
			// Only the stored value 1 counts as true; 0 and any other integer give false. The same
			// rule applies to the deleted flag.
			boolean dirty = (isDirty == 1) ? true : false;

			int isDeleted = cvs.getAsInteger(RawContacts.DELETED);
			boolean deleted = (isDeleted == 1) ? true : false;
			
			jObj.put("_id", _id);
			jObj.put("sync1", vcard);
			jObj.put("sync2", updatedAt);
			jObj.put("dirty", dirty);
			jObj.put("deleted", deleted);
			
			jArray.put(jObj);
		}
		rc.close();
		
		return jArray;
	}
	
	/**
	 * Reads every Data row of one raw contact and builds one JSON card. Single-valued kinds (name,
	 * organization, nickname, note, relation, photo, birthday) are put straight into the object,
	 * so a later row of the same kind overwrites an earlier one. Repeated kinds are collected in
	 * lists and joined with commas at the end, which is why commas and semicolons are stripped
	 * from the free-text parts.
	 */
	public JSONObject getContactDetails(long contactId) throws JSONException {
		
		JSONObject jObj = new JSONObject();		
		
		Uri uri_local = AccountAwareDao.accountUri(Data.CONTENT_URI, account);
		Cursor cursor = context.getContentResolver().query(uri_local, 
					null, Data.RAW_CONTACT_ID + "=?",
				      new String[]{String.valueOf(contactId)}, null);

		ArrayList<String> adrCollection = new ArrayList<String>();
		ArrayList<String> emailCollection = new ArrayList<String>();
		ArrayList<String> urlCollection = new ArrayList<String>();
		ArrayList<String> telCollection = new ArrayList<String>();
		ArrayList<String> imppCollection = new ArrayList<String>();
		ArrayList<String> anniCollection = new ArrayList<String>();
		
		while(cursor.moveToNext()){
			
			// Mimetypes that none of the branches below names are skipped, so those rows do not
			// appear in the card.
			String mimeType=cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE));
			
			// Each phone becomes "TYPE;number", for example a mobile row gives "CELL;5551234".
			// Home and work fax both become FAX, pager and work pager become PAGER, and work
			// mobile and any unlisted type become CELL. insertContact reads FAX back as work fax
			// and CELL as mobile.
			if(mimeType.equals(Phone.CONTENT_ITEM_TYPE)){
				String data =  cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1));
				int type = cursor.getInt(cursor.getColumnIndexOrThrow(Data.DATA2));
				String sync1 = cursor.getString(cursor.getColumnIndexOrThrow(Data.SYNC1));
				switch (type) {
				case Phone.TYPE_HOME:
					telCollection.add("HOME;" + data);
					break;
				case Phone.TYPE_MOBILE:
					telCollection.add("CELL;" + data);
					break;
				case Phone.TYPE_WORK:
					telCollection.add("WORK;" + data);
					break;
				case Phone.TYPE_FAX_HOME:
				case Phone.TYPE_FAX_WORK:
					telCollection.add("FAX;" + data);
					break;
				case Phone.TYPE_PAGER:
				case Phone.TYPE_WORK_PAGER:
					telCollection.add("PAGER;" + data);
					break;				
				case Phone.TYPE_OTHER:
					telCollection.add("OTHER;" + data);
					break;				
				case Phone.TYPE_MAIN:
					telCollection.add("MAIN;" + data);
					break;				
				case Phone.TYPE_WORK_MOBILE:
					telCollection.add("CELL;" + data);
					break;				
				case Phone.TYPE_CUSTOM:
					// DATA3 holds the custom label. "iPhone" in any case is written as the
					// two-part "IPHONE;number". Any other label becomes "Label;number;X-ABLabel".
					// That third part is what makes insertContact leave the numeric type at 0 and
					// keep the text as the label.
					String cstLabel = cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA3));
					if(cstLabel.equalsIgnoreCase("iPhone")){
						cstLabel = "IPHONE;";
						telCollection.add(cstLabel + data);
					}else{
						cstLabel = cstLabel.replaceAll(";", "").replaceAll(",", "");
						cstLabel += ";";
						telCollection.add(cstLabel + data + ";X-ABLabel");
					}						
					break;				
				default://CELL
					telCollection.add("CELL;" + data);
					break;				
				}				
				
			}else if(mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)){
				// The name is exported as family;given;middle;prefix;suffix. Missing parts become
				// the text "null" through string concatenation, so a card with only the given name
				// Ann gives "null;Ann;null;null;null". insertContact and updateContact strip that
				// text again.
				String ln = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
				String fn = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
				String pn = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.PREFIX));
				String on = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME));
				String sn = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.SUFFIX));
				
				ln = ln == null ? ln : ln.replaceAll(";", "").replaceAll(",", "");
				fn = fn == null ? fn : fn.replaceAll(";", "").replaceAll(",", "");
				pn = pn == null ? pn : pn.replaceAll(";", "").replaceAll(",", "");
				on = on == null ? on : on.replaceAll(";", "").replaceAll(",", "");
				sn = sn == null ? sn : sn.replaceAll(";", "").replaceAll(",", "");
				
				String n = ln+ ";" + fn + ";" + on + ";" + pn + ";" + sn;
				Log.d("ContactDaoImpl", "n::: " + n);
				jObj.put("n", n);
				// "fn" carries the provider's display name. insertContact and updateContact prefer
				// it over the name they rebuild from "n".
				jObj.put("fn", cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.DISPLAY_NAME)));
				
			}else if(mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)){
				// Each address becomes "TYPE;;;street;pobox;city;region;postcode;country". The two
				// empty parts after the type put the street at index 3, which is where
				// insertContact reads it. Missing fields appear as "null", for example "HOME;;;1
				// Main St;null;Springfield;null;null;null".
				int type = cursor.getInt(cursor.getColumnIndexOrThrow(StructuredPostal.TYPE));
				String street = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.STREET));
				String pobox = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.POBOX));
				String city = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.CITY));
				String region  = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.REGION));
				String postal = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.POSTCODE));
				String country = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.COUNTRY));

				//strip separators
				street = street == null ? street : street.replaceAll(";", "").replaceAll(",", "");
				pobox = pobox == null ? pobox : pobox.replaceAll(";", "").replaceAll(",", "");
				city = city == null ? city : city.replaceAll(";", "").replaceAll(",", "");
				region = region == null ? region : region.replaceAll(";", "").replaceAll(",", "");
				postal = postal == null ? postal : postal.replaceAll(";", "").replaceAll(",", "");
				country = country == null ? country : country.replaceAll(";", "").replaceAll(",", "");

				String pType = "";
				switch (type) {
				case StructuredPostal.TYPE_WORK:
					pType = "WORK";
					break;
				case StructuredPostal.TYPE_HOME:
					pType = "HOME";
					break;
				case StructuredPostal.TYPE_CUSTOM:
					// A custom address keeps its own label text as the type, with separators
					// removed. insertContact maps any text other than HOME, WORK or OTHER to the
					// custom type and stores it as the label again.
					pType = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.LABEL));
					pType = pType.replaceAll(";", "").replaceAll(",", "");
					break;
				default:
					pType = "OTHER";
					break;
				}

				String adr = pType +";;;";
				
				// Line breaks and commas inside the street become spaces, so a multi-line street
				// stays one part. The whole address part is cleaned the same way, because the
				// finished addresses are joined with commas.
				street = street == null ? street : street.replaceAll("\n", " ").replaceAll(",", " ");
				//strip separators from the address part
				adr += (street + ";" + pobox + ";" + city + ";" + region + ";" + postal  + ";" + country)
						.replaceAll(",", " ").replaceAll("\n", " ");
				adrCollection.add(adr);
				
				Log.d("ContactDaoImpl", "ADR :::" + pType + ";;;" + street + ";" + pobox + ";" + city + ";" + region + ";" + postal  + ";" + country );
			}
			
			else if(mimeType.equals(Email.CONTENT_ITEM_TYPE)){
				// Emails become "HOME;address" or "WORK;address". OTHER and any unlisted type are
				// also written as WORK, and a custom type gives "Label;address;X-ABLabel".
				String data =  cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1));
				int type = cursor.getInt(cursor.getColumnIndexOrThrow(Data.DATA2));
				String sync1 = cursor.getString(cursor.getColumnIndexOrThrow(Data.SYNC1));
				switch (type) {				
				case Email.TYPE_HOME:
					String ev = "HOME;" + data;
					emailCollection.add(ev);
					break;
				case Email.TYPE_WORK:
					ev = "WORK;" + data;
					emailCollection.add(ev);
					break;
				case Email.TYPE_OTHER:
					ev = "WORK;" + data;
					emailCollection.add(ev);
					break;
				
				case Email.TYPE_CUSTOM:
					String cstLabel = cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA3));
					cstLabel = cstLabel.replaceAll(";", "").replaceAll(",", "");
					emailCollection.add(cstLabel + ";" + data + ";X-ABLabel");
					break;				
				default://work
					ev = "WORK;" + data;
					emailCollection.add(ev);
					break;				
				}

			}else if(mimeType.equals(Organization.CONTENT_ITEM_TYPE)){
				
				// DATA1 here is the company column. The result is "company;department", with
				// "null" text for a missing part; for example "Acme;null" is read back as company
				// Acme with no department.
				String org = cursor.getString(cursor.getColumnIndexOrThrow(Organization.DATA1));
				String orgUnit = cursor.getString(cursor.getColumnIndexOrThrow(Organization.DEPARTMENT));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(Organization.TITLE));				
				
				org = org == null ? org : org.replaceAll(";", "").replaceAll(",", "");
				orgUnit = orgUnit == null ? orgUnit : orgUnit.replaceAll(";", "").replaceAll(",", "");
				title = title == null ? title : title.replaceAll(";", "").replaceAll(",", "");
				
				org += ";" + orgUnit;
				
				jObj.put("org", org);
				
				// The title is put only when it is non-empty, and it is exported under its own key
				// rather than inside "org".
				if(title != null && !title.equals("")){
					jObj.put("title", title);
				}
			}else if(mimeType.equals(Website.CONTENT_ITEM_TYPE)){
				// Websites become "HOME;url" or "WORK;url", or a three-part "label;url;X-ABLabel".
				// OTHER uses its own marker text, and blog, profile, FTP and custom types use
				// DATA3 or, when that is null or missing, the homepage marker. Any other type,
				// homepage included, also gets the homepage marker.
				String sUrl =  cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1));
				//넘어오는 URL에 labels이 없는 경우가 있다. 체크하기
				int type = 0;
				// getColumnIndex returns -1 when the column is absent, and then the type stays 0
				// and falls to the default homepage case.
				if(cursor.getColumnIndex(Data.DATA2) > 0) 
					type = cursor.getInt(cursor.getColumnIndexOrThrow(Data.DATA2));
				String sync1 = cursor.getString(cursor.getColumnIndexOrThrow(Data.SYNC1));
				switch (type) {
				case Website.TYPE_HOME:
					sUrl = "HOME;" + sUrl;					
					break;
				case Website.TYPE_WORK:
					sUrl = "WORK;" + sUrl;
					break;
				case Website.TYPE_OTHER:
					sUrl = "_$<OTHER>$_;" + sUrl + ";X-ABLabel";
					break;				
				case Website.TYPE_CUSTOM:
				case Website.TYPE_BLOG:
				case Website.TYPE_PROFILE:
				case Website.TYPE_FTP:
					String cstLabel = "";
					if(cursor.getColumnIndex(Data.DATA3) > 0){
						cstLabel =cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA3));
						cstLabel = cstLabel == null ? "_$<HOMEPAGE>$_" : cstLabel.replaceAll(";", "").replaceAll(",", "");
					}else{
						cstLabel = "_$<HOMEPAGE>$_";
					}					
					sUrl = cstLabel + ";" + sUrl + ";X-ABLabel";
					break;				
				default://homepage
					sUrl = "_$<HOMEPAGE>$_;" + sUrl + ";X-ABLabel";
					break;				
				}
				// Every branch above adds exactly one entry, so each website row gives one
				// comma-separated item.
				urlCollection.add(sUrl);

			}else if(mimeType.equals(Nickname.CONTENT_ITEM_TYPE)){
				// A nickname is put as it is stored, with no separator stripping, and a second
				// nickname row replaces the first.
				String nickname =  cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1));
				jObj.put("nickname", nickname);

			}else if(mimeType.equals(Note.CONTENT_ITEM_TYPE)){
				// The note text is put as it is stored and may contain commas and semicolons; it
				// is a single value, so it is never split on them.
				String note =  cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1));
				jObj.put("note", note);

			}else if(mimeType.equals(Im.CONTENT_ITEM_TYPE)){
				// IM rows are exported from their SYNC1 column, not from the address and type
				// columns. insertContact and updateContact write the whole original entry into
				// SYNC1, so a card round-trips the entry text it was created from.
				String data =  cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1));
				int type = cursor.getInt(cursor.getColumnIndexOrThrow(Data.DATA2));
				String sync1 = cursor.getString(cursor.getColumnIndexOrThrow(Data.SYNC1));
				imppCollection.add(sync1);
				
			}else if(mimeType.equals(Relation.CONTENT_ITEM_TYPE)){
				// The relation is carried only in SYNC1, the one column insertContact and
				// updateContact write for it.
				String sync1 = cursor.getString(cursor.getColumnIndexOrThrow(Data.SYNC1));
				jObj.put("partner", sync1);

			}else if(mimeType.equals(Photo.CONTENT_ITEM_TYPE)){
				// The photo type comes from SYNC1, where insertContact and updateContact store it,
				// and defaults to "PNG". The output is "TYPE;base64", and DEFAULT encoding inserts
				// line breaks into the base64 text.
				String photoType = cursor.getString(cursor.getColumnIndexOrThrow(Data.SYNC1));				
				if(photoType == null) photoType = "PNG";
				byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA15));
				if(data == null){
					Log.e("ContactDaoImpl", "getLocalData -- PNG -- DATA == null");
				}else{
					String strPhoto = photoType + ";";
					strPhoto += Base64.encodeToString(data,  Base64.DEFAULT);
					jObj.put("photo", strPhoto);
				}
				
			}else if(mimeType.equals(Event.CONTENT_ITEM_TYPE)){
				// Event dates lose their dashes, so "2010-06-12" becomes "20100612". Anniversary,
				// other and custom events go into the anniversary list as "label;date;X-ABLabel",
				// birthday goes to "bday", and any other event type is dropped.
				Log.d("ContactDaoImpl", "ANNI::: " + cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1)));
				int type = cursor.getInt(cursor.getColumnIndexOrThrow(Data.DATA2));
				if(type == Event.TYPE_ANNIVERSARY){
					String annStr = "_$!<Anniversary>!$_;";
					annStr += cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1)).replaceAll("-", "");					
					annStr += ";X-ABLabel";
					anniCollection.add(annStr);
				}else if(type == Event.TYPE_OTHER) {
					String oStr = "_$!<Other>!$_;";
					oStr += cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1)).replaceAll("-", "");					
					oStr += ";X-ABLabel";
					anniCollection.add(oStr);
				}else if(type == Event.TYPE_CUSTOM){ //etc
					// DATA3 holds the custom event label, with separators removed so it stays one
					// part.
					String oStr = cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA3));
					oStr = oStr.replaceAll(";", "").replaceAll(",", "");
					
					oStr += ";";
					oStr += cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1)).replaceAll("-", "");					
					oStr += ";X-ABLabel";
					anniCollection.add(oStr);
					
				}else if(type == Event.TYPE_BIRTHDAY){
					String bday = cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1)).replaceAll("-", "");
					jObj.put("bday", bday);
					Log.d("ContactDaoImpl", "RETVAL::" + jObj.get("bday"));
				}
			}
			
		}
		cursor.close();
		
		

		//ArrayList 타입으로 정리해서 String으로 다시 넣어주기
		String strJoin = CommonUtils.joinWithSeparator(telCollection, ",");
		jObj.put("tel", strJoin);

		strJoin = CommonUtils.joinWithSeparator(emailCollection, ",");
		jObj.put("email", strJoin);

		strJoin = CommonUtils.joinWithSeparator(urlCollection, ",");
		jObj.put("url", strJoin);
		
		strJoin = CommonUtils.joinWithSeparator(imppCollection, ",");
		jObj.put("impp", strJoin);
		
		strJoin = CommonUtils.joinWithSeparator(adrCollection, ",");
		jObj.put("adr", strJoin);
		
		strJoin = CommonUtils.joinWithSeparator(anniCollection, ",");
		jObj.put("anniversary", strJoin);
		
		return jObj;

	}	
	
	/**
	 * Returns all columns of every group row the account URI yields, one ContentValues per row, in
	 * cursor order.
	 */
	public List<ContentValues> getGroups(){		

		List<ContentValues> cvsList = new ArrayList<ContentValues>();
		
		Uri uri_group = AccountAwareDao.accountUri(Groups.CONTENT_URI, account);
		Cursor cursor = context.getContentResolver().query(uri_group, null, null, null, null);
		
		while(cursor.moveToNext()){
			ContentValues cvs = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, cvs);
			cvsList.add(cvs);
		}
		cursor.close();
		return cvsList;
	}

	/**
	 * Must run before any other method here. It stores the context and account that the other
	 * methods build their URIs and resolver calls from, replacing any earlier values on the shared
	 * instance.
	 */
	public void init(Context context, Account account){	
		this.context = context;
		this.account = account;
	}
	
	/**
	 * Builds one batch: a raw contact insert, then data rows that reference it. Group objects are
	 * skipped. n must be present, because it is split without a null check.
	 */
	public void insertContact(JSONObject jdata) throws OperationApplicationException, RemoteException, JSONException {
		// Group objects are handled by saveGroup, so they add nothing here; a missing or null
		// "group" counts as false.
		boolean isGroup = !jdata.isNull("group") ? jdata.getBoolean("group") : false;		
		if (isGroup)return;
		
		// "_id" is required here; unboxing fails when it is missing
		int id= !jdata.isNull("_id") ? jdata.getInt("_id") : (Integer) null;
		String vcard = !jdata.isNull("vcardID") ? jdata.getString("vcardID"):null;
		String tel =  !jdata.isNull("tel") ? jdata.getString("tel") :"";
		String n =  !jdata.isNull("n") ? jdata.getString("n") : null;
    	String fn = !jdata.isNull("fn") ? jdata.getString("fn") : null;
    	String adr = !jdata.isNull("adr") ? jdata.getString("adr") : null; 
    	String email =  !jdata.isNull("email") ?  jdata.getString("email") : null; 
    	String title =  !jdata.isNull("title") ? jdata.getString("title") : null;    	
    	String org =  !jdata.isNull("org") ? jdata.getString("org") : null;
    	String impp =  !jdata.isNull("impp") ? jdata.getString("impp") : null;
    	String url =  !jdata.isNull("url") ? jdata.getString("url") : null;
    	String partner =  !jdata.isNull("partner") ? jdata.getString("partner") : null;
    	String bday =  !jdata.isNull("bday") ? jdata.getString("bday") : null;
		String note =  !jdata.isNull("note") ? jdata.getString("note") : null;
		String anniversary =  !jdata.isNull("anniversary") ? jdata.getString("anniversary") : null;
		String photo =  !jdata.isNull("photo") ? jdata.getString("photo") : null;
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		int rawContactInsertIndex = 0;
		// A missing updatedAt is stored as "0" in SYNC2.
		String updatedAt = !jdata.isNull("updatedAt") ? jdata.getString("updatedAt") : "0";
		// ops is still empty here, so the index is 0. Every data row below refers to the raw
		// contact through withValueBackReference on this index, and the provider fills in the new
		// row id when the batch runs. The raw contact insert must stay the first operation.
		rawContactInsertIndex = ops.size();
		// The card id goes into SYNC1 and updatedAt into SYNC2, the columns getRawContacts reads
		// back and saveGroup matches members against. The account name is also written as
		// SOURCE_ID.
		ops.add(newOperationBuilder(AccountAwareDao.accountUri(RawContacts.CONTENT_URI, account), 1)
			.withValue(RawContacts.ACCOUNT_TYPE,account.type)
			.withValue(RawContacts.SYNC1, vcard)
			.withValue(RawContacts.SYNC2, updatedAt)
			.withValue(RawContacts.SOURCE_ID,account.name)
			.withValue(RawContacts.ACCOUNT_NAME, account.name)
			.build());		
		
		Log.d("ContactDaoImpl","insert ==> " + vcard + ", " + n + ", " + "TEL ::: " + tel);
		
		// Each entry is "LABEL;number" or "Label;number;X-ABLabel". Two-part entries have their
		// label mapped to a phone type. Three-part entries keep type 0 and carry the text only as
		// the label. For example, "CELL;5551234" gives a mobile number 5551234.
		if(tel != null && !tel.equals("")){
			String[] tels = tel.split(",");
			
			Builder builder = null;		
			for (String ttel : tels) {
				String[] vv = ttel.split(";");				
				String phoneLabel = vv[0];
				// "IPHONE" in any case is stored as the label text "iPhone", matching the spelling
				// getContactDetails compares against.
				if(phoneLabel.equalsIgnoreCase("IPHONE")) 
					phoneLabel = "iPhone";
				int label = 0;
				if(vv.length < 3){
					if(phoneLabel.equals("HOME")){
						label = Phone.TYPE_HOME;
					}else if(phoneLabel.equals("CELL")){
						label = Phone.TYPE_MOBILE;
					}else if(phoneLabel.equals("WORK")){
						label = Phone.TYPE_WORK;
					}else if(phoneLabel.equals("OTHER")){
						label = Phone.TYPE_OTHER;
					}else if(phoneLabel.equals("FAX")){
						label = Phone.TYPE_FAX_WORK;
					}else if(phoneLabel.equals("PAGER")){
						label = Phone.TYPE_PAGER;
					}else{//custom
						label = Phone.TYPE_CUSTOM;
					}
				}
				// Entries with no number, an empty number or the text "null" add no row.
				if(vv.length >= 2 && !vv[1].equals("") && !vv[1].equals("null")){
					builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1)
						.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, vv[1].replace("null",""))
						.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					VcardParams.withIntValue(label, builder, Phone.TYPE, Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.LABEL, phoneLabel)
						.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.SYNC1, ttel);
					
						ops.add(builder.build());
				}
			}
		}
		
		//name
		String displayName=null;
		// Trailing empty parts are dropped by split, so "Kim;Minsu;;Mr;" gives four parts and the
		// display name "Mr KimMinsu", with no space between family and given name.
		// "null;Ann;null;null;null" has five parts and gives "null nullnullAnnnull", which the
		// line that stores it reduces to " Ann". An n made only of ';' splits to no parts and
		// leaves displayName null. The name built here is stored only where fn is empty; a card
		// with neither gets an empty display name.
		String[] ns = n.split(";");
		// The display name is only a fallback, used when fn is empty; see storedDisplayName.
		if(ns.length == 1){
			displayName = ns[0];
		}else if(ns.length == 2){
			displayName = ns[0] + ns[1];
		}else if(ns.length == 3){
			displayName = ns[0] + ns[2] + ns[1];
		}else if(ns.length == 4){
			displayName = ns[3] + " " + ns[0] + ns[2] + ns[1];
		}else if(ns.length > 4){
			displayName = ns[3] + " " + ns[0] + ns[2] + ns[1] + ns[4];
		}
		Builder nameBuilder = null;
		nameBuilder  = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
		nameBuilder.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex);
		nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		nameBuilder.withValue(StructuredName.DISPLAY_NAME, storedDisplayName(fn, displayName));
		// Name columns are set only for parts the split produced, so a single-part n sets only the
		// display name and SYNC1. Each stored part has the "null" text removed.
		if(ns.length > 1){
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.FAMILY_NAME, ns[0].replace("null",""));
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.GIVEN_NAME, ns[1].replace("null",""));				
		}
		if(ns.length > 2){
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.MIDDLE_NAME, ns[2].replace("null",""));
		}
		if(ns.length > 3){
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.PREFIX, ns[3].replace("null","")); //prefix
		}
		if(ns.length > 4){
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.SUFFIX, ns[4].replace("null","")); //suffix
		}
		
		nameBuilder.withValue(StructuredName.MIMETYPE,  StructuredName.CONTENT_ITEM_TYPE);
		// The full n string is kept in SYNC1 alongside the split columns.
		nameBuilder.withValue(StructuredName.SYNC1, n);
		
		ops.add(nameBuilder.build());

		//email
		if(email != null && !email.equals("")){
			String[] emails = email.split(",");
			Builder builder = null;
			for (String ee : emails) {
				String[] vv = ee.split(";");
				if (vv.length < 2 || vv[1].equals("null") || vv[1].equals(""))
					continue;
				String emaileLabel = vv[0];
				int label = 0;
				// Only two-part entries are mapped to a type. A custom "Label;address;X-ABLabel"
				// keeps type 0, with its text stored as the label.
				if(vv.length < 3){
					if(emaileLabel.equals("HOME")){
						label = Email.TYPE_HOME;
					}else if(emaileLabel.equals("WORK")){
						label = Email.TYPE_WORK;
					}else if(emaileLabel.equals("OTHER")){
						label = Email.TYPE_OTHER;
					}else{//custom
						label = Email.TYPE_CUSTOM;
					}
				}
				
				builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account),1);
				builder.withValueBackReference(Email.RAW_CONTACT_ID, rawContactInsertIndex);
				builder.withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				builder.withValue(Email.DATA, vv[1].replace("null",""));
				builder.withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);				
				
				VcardParams.withIntValue(label, builder, Email.TYPE, Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.LABEL, emaileLabel)	
					.withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.SYNC1, ee);					
				
				ops.add(builder.build());
			}
		}
		//adr
		String[] adrs = adr == null || adr.isEmpty() ? new String[0] : adr.split(",");
		for (String aaa : adrs) {
			String[] arrAdd = aaa.split(";");		
			Builder builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
			builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex);	
			int label = 0;
			String phoneLabel = arrAdd[0];
			if(phoneLabel.equals("HOME")){
				label = StructuredPostal.TYPE_HOME;
			}else if(phoneLabel.equals("WORK")){
				label = StructuredPostal.TYPE_WORK;
			}else if(phoneLabel.equals("OTHER")){
				label = StructuredPostal.TYPE_OTHER;
			}else{//custom
				label = StructuredPostal.TYPE_CUSTOM;
			}
			builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredPostal.TYPE, label);
			builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			// The type text is always written as the label as well, including HOME, WORK and
			// OTHER.
			builder.withValue(StructuredPostal.LABEL, arrAdd[0]);
			
			// A part holding the text "null" is not empty, so the column is still set, to "". For
			// example, "HOME;;;1 Main St;null;Springfield" sets POBOX to "" and CITY to
			// Springfield.
			if(arrAdd.length >= 4 && arrAdd[3] != null && !arrAdd[3].equals("")){
				Log.d("ContactDaoImpl","주소1:" + arrAdd[3]);
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.STREET, arrAdd[3].replace("null",""));
			}
			if(arrAdd.length >= 5 && arrAdd[4] != null && !arrAdd[4].equals("")){
				Log.d("ContactDaoImpl","주소2:" + arrAdd[4]);
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.POBOX, arrAdd[4].replace("null",""));
			}
			if(arrAdd.length >= 6 && arrAdd[5] != null && !arrAdd[5].equals("")){
				Log.d("ContactDaoImpl","도시:" + arrAdd[5]);
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.CITY, arrAdd[5].replace("null",""));
			}
			if(arrAdd.length >= 7 && arrAdd[6] != null && !arrAdd[6].equals("")){
				Log.d("ContactDaoImpl","도:" + arrAdd[6]);
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.REGION, arrAdd[6].replace("null",""));
			}
			if(arrAdd.length >= 8 && arrAdd[7] != null && !arrAdd[7].equals("")){
				Log.d("ContactDaoImpl","우편번호:" + arrAdd[7]);
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.POSTCODE, arrAdd[7].replace("null",""));
			}
			if(arrAdd.length >= 9 && arrAdd[8] != null && !arrAdd[8].equals("")){
				Log.d("ContactDaoImpl","국가:" + arrAdd[8]);
				// Two specific numeric country values are swapped for fixed name strings; any
				// other value is stored unchanged.
				String ctry = arrAdd[8].replace("null","");

				if(ctry.equals("82"))
					ctry = "대한민국";
				else if(ctry.equals("81"))
					ctry = "일본";
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.COUNTRY, ctry);
			}
			ops.add(builder.build());
		}

		// "org" is "company;department". Parts that are missing or hold only "null" become "" and
		// their columns are left out. The title comes from its own key and is added to the same
		// row when non-empty; for example "Acme;null" with title "Lead" sets company and title
		// only.
		if(org != null && !org.equals("")){
			String[] orgs = org.split(";");
			String newOrg = "";
			if(orgs.length > 0)
				newOrg = orgs[0].replace("null","");

			String orgUnit = "";
			if(orgs.length > 1)
				orgUnit =  orgs[1].replace("null","");
			
			if(title == null || title.equals("")) title = "";

			Builder builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account),1);
			builder.withValueBackReference(Organization.RAW_CONTACT_ID, rawContactInsertIndex);
			if(!newOrg.equals("")){
				builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				builder.withValue(Organization.COMPANY, newOrg);
			}
			if(!orgUnit.equals("")){
				builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				builder.withValue(Organization.DEPARTMENT, orgUnit);
			}
			if(!title.equals("")){
				builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				builder.withValue(Organization.TITLE, title);//title
			}
			builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builder.withValue(Organization.TYPE, "0");
			ops.add(builder.build());
		}

		// Each entry is "type;address". The first part goes into both TYPE and DATA5, the second
		// into DATA, and the whole entry into SYNC1. An entry without a ';' throws
		// ArrayIndexOutOfBoundsException before applyBatch, so nothing of the card is written.
		if(impp != null && !impp.equals("")){
			String[] impps = impp.split(",");
			Builder builder = null;
			for (String ii : impps) {
				String[] arrIm = ii.split(";");
				builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
				builder.withValueBackReference(Im.RAW_CONTACT_ID, rawContactInsertIndex);
				builder.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				builder.withValue(Im.DATA, arrIm[1]);					
				builder.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				builder.withValue(Im.TYPE, arrIm[0]); 
				builder.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				builder.withValue(Im.DATA5, arrIm[0]); 
				builder.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				builder.withValue(Im.SYNC1, ii);
				ops.add(builder.build());
			}
		}
		
		if(url != null && !url.equals("")){
			String[] urls = url.split(",");
			Builder builder = null;
			for (String uu : urls) {
				String[] arrUrl = uu.split(";");
				builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
				
				int label = 0;
				
				if(arrUrl.length < 3) {
					String tmp = arrUrl[0];
					if(tmp.contains("HOMEPAGE")){
						label = Website.TYPE_HOMEPAGE; 						
					}else if(tmp.equals("OTHER")){
						label = Website.TYPE_OTHER;
					}		
				}
				
				builder.withValueBackReference(Website.RAW_CONTACT_ID, rawContactInsertIndex);
				builder.withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				// arrUrl[1] needs at least two parts; as with IM entries, a single-part entry
				// throws before the batch is applied.
				builder.withValue(Website.DATA1, arrUrl[1].replace("null",""));					
				builder.withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE);

				VcardParams.withIntValue(label, builder,  Website.TYPE, Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(Website.LABEL, arrUrl[0])
				.withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(Website.SYNC1, uu);
				ops.add(builder.build());
			}
		}
		
		
		// The note is stored as one row, without splitting.
		if(note != null && !note.equals("")){
			Builder builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
			builder.withValueBackReference(Note.RAW_CONTACT_ID, rawContactInsertIndex);
			builder.withValue(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			builder.withValue(Note.NOTE, note);
			
			ops.add(builder.build());
		}

		// Only SYNC1 is written for the relation, which is the column getContactDetails reads it
		// from.
		if(partner != null && !partner.equals("")){
			String strRelation = "";
			Builder builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
			builder.withValueBackReference(Relation.RAW_CONTACT_ID, rawContactInsertIndex);
			builder.withValue(Relation.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
			strRelation = partner;
			builder.withValue(Relation.SYNC1, strRelation);

			ops.add(builder.build());
		}		

		// The birthday is stored as received, for example "19900517" as exported by
		// getContactDetails, with the birthday event type.
		if(bday != null && !bday.equals("")){
			Builder builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
			builder.withValueBackReference(Event.RAW_CONTACT_ID, rawContactInsertIndex);
			builder.withValue(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Event.DATA1, bday);
			builder.withValue(ContactsContract.CommonDataKinds.Website.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			
			builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, Event.TYPE_BIRTHDAY);		
			ops.add(builder.build());
		}
		
		// Entries are "marker;date;X-ABLabel". The date is the second part, or the only part when
		// there is no ';'. The markers are compared ignoring case, and other labels keep type 0.
		// For example "_$!<Anniversary>!$_;20100612;X-ABLabel" gives an anniversary on 20100612.
		if(anniversary != null && !anniversary.equals("")){
			String[] anni = anniversary.split(",");
			for (String aa : anni) {
				String[] arrAnni = aa.split(";");
				String strDate = arrAnni[0];
				if(arrAnni.length > 1)
					strDate = arrAnni[1];
				int label = 0;
				if(arrAnni[0].equalsIgnoreCase("_$!<Other>!$_")){
					label = Event.TYPE_OTHER;
				}else if(arrAnni[0].equalsIgnoreCase("_$!<Anniversary>!$_")){
					label = Event.TYPE_ANNIVERSARY;
				}
				Log.d("ContactDaoImpl","ANNI DATE:::" + strDate + ", anniversary" + label);
				
				Builder builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
				builder.withValueBackReference(Event.RAW_CONTACT_ID, rawContactInsertIndex);
				builder.withValue(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Event.DATA1, strDate);
				builder.withValue(ContactsContract.CommonDataKinds.Website.MIMETYPE, Event.CONTENT_ITEM_TYPE); 
								
				VcardParams.withIntValue(label, builder,  Event.TYPE, Event.MIMETYPE, Event.CONTENT_ITEM_TYPE)
				.withValue(Event.LABEL, arrAnni[0]);
				ops.add(builder.build());
			}
		}
		
		// The photo value is "type;url". fetchPhotoBytes needs an http or https URL; when it
		// returns null, the row is still added with a null photo. A value without a ';' throws at
		// photos[1], which the catch turns into a card with no photo row.
		if(photo != null && !photo.equals("")){
			String[] photos = photo.split(";");			

			try {
				byte[] photoBytes = fetchPhotoBytes(photos[0], photos[1]);
				
				Builder builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1);
				builder.withValueBackReference(Photo.RAW_CONTACT_ID, rawContactInsertIndex);
				builder.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);			
				builder.withValue(Photo.PHOTO, photoBytes);
				builder.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				builder.withValue(Photo.SYNC1, photos[0]);					
				ops.add(builder.build());
			} catch (Exception e) {
				// a malformed photo entry is skipped
			}			
		}
		// All rows of the card go to the provider in one applyBatch call, on the authority of the
		// account's Contacts URI. The back references above only resolve inside this single batch.
		context.getContentResolver().applyBatch(AccountAwareDao.accountUri(ContactsContract.Contacts.CONTENT_URI, account).getAuthority(), ops);
	}

	/**
	 * "vcardID" and "n" are required, since getString throws when either is missing. The group
	 * name is the first part of n, so "Friends;;;" gives "Friends". An existing group with that
	 * SYNC1 value is renamed; otherwise a visible group that syncs is inserted, carrying the card
	 * id in SYNC1.
	 */
	public void saveGroup(JSONObject group)throws OperationApplicationException, RemoteException, JSONException{

		String vcardID = group.getString("vcardID");
		String n =  group.getString("n");
		String member = !group.isNull("member") ? group.getString("member"):null;
		n = n.split(";")[0]; //group name 
		
		Uri uri_group = AccountAwareDao.accountUri(Groups.CONTENT_URI, account);
		String where = Groups.SYNC1 + "=?";
		Cursor groupc = context.getContentResolver().query(uri_group, null, where, new String[]{vcardID}, null);
		ContentValues group_data = new ContentValues();
		// Only the first matching group is read when several share the same SYNC1 value.
		if(groupc.getCount() > 0){
			groupc.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(groupc, group_data);
		}
		groupc.close();
		long groupid = -1;
		ContentValues cvs = new ContentValues();
		cvs.put(Groups.TITLE, n);
		if(group_data.size() > 0){
			context.getContentResolver().update(uri_group, cvs, "_id=?", new String[]{String.valueOf(group_data.getAsInteger("_id"))});
			groupid = group_data.getAsLong("_id");
		}else{
			cvs.put(Groups.GROUP_VISIBLE, "1");
			cvs.put(Groups.SYNC1, vcardID);
			cvs.put("should_sync", true);
			Uri insert = context.getContentResolver().insert(uri_group,cvs);
			// The new group's row id is taken from the URI returned by the insert.
			groupid = ContentUris.parseId(insert);
		}
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// "member" is a comma-separated list of card ids, each matched against RawContacts.SYNC1.
		// Ids with no raw contact are skipped, and memberships are only added here, never removed.
		if(member != null && !member.equals("")){
			String[] members = member.split(",");
			Uri memberUri = AccountAwareDao.accountUri(Data.CONTENT_URI, account);			
			
			for (String m : members) {
				Log.d("ContactDaoImpl","search member" + m);
				long contactID = -1;
				// uri_group and groupc are reused here for the raw contact lookup, not for groups.
				uri_group = AccountAwareDao.accountUri(RawContacts.CONTENT_URI, account);
				where = RawContacts.SYNC1 + "=?";
				groupc = context.getContentResolver().query(uri_group, null, where, new String[]{m}, null);
				if(groupc.getCount() == 0){
					groupc.close();
				}else{
					groupc.moveToFirst();
					ContentValues cv= new ContentValues();					
					DatabaseUtils.cursorRowToContentValues(groupc, cv);
					groupc.close();
					
					// When several raw contacts share one card id, the first row of the cursor is
					// used.
					contactID = cv.getAsLong("_id");
				}					
				
				// A membership row is added only for a found contact (id above 0) that is not
				// already in this group.
				if(contactID > 0 && !isGroupMember(memberUri, contactID, groupid)){
					ops.add(ContentProviderOperation.newInsert(memberUri)
							.withValue(GroupMembership.RAW_CONTACT_ID, contactID)
							.withValue(GroupMembership.GROUP_ROW_ID, groupid)
							.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE).build());
				}
			}
			// Runs only when the member list is non-empty; an empty batch is also applied when
			// every member was skipped.
			context.getContentResolver().applyBatch(AccountAwareDao.accountUri(ContactsContract.Data.CONTENT_URI, account).getAuthority(), ops);
		}
	}	
	
	/**
	 * Replaces a raw contact's data instead of merging it: the old rows are deleted, then rows are
	 * rebuilt from the card with the same parsing rules as insertContact. No raw contact is
	 * inserted, so each row points at the existing _id directly instead of using a back reference.
	 */
	public void updateContact(JSONObject jdata) throws OperationApplicationException, RemoteException, JSONException  {
		long contactID = !jdata.isNull("_id") ? jdata.getLong("_id") : -1;
		
		// Every data row of the raw contact is deleted before it is rewritten. A group object is
		// skipped here, so an _id it carries deletes nothing.
		if (contactID >= 0 && (jdata.isNull("group") || !jdata.getBoolean("group")))
			context.getContentResolver().delete(accountUri(Data.CONTENT_URI, account),
					"raw_contact_id=?",
					new String[] { String.valueOf(contactID)});		
		
		// Checked again because the delete above already skips group objects, and they must also
		// skip everything below.
		boolean isGroup = !jdata.isNull("group") ? jdata.getBoolean("group") : false;		
		if (isGroup)return;

		// A missing "_id" throws here, after the group check, because null cannot be unboxed to
		// int.
		int _id= !jdata.isNull("_id") ? jdata.getInt("_id") : (Integer) null;
		String vcard = !jdata.isNull("vcardID") ? jdata.getString("vcardID") : null;
		
		String tel =  !jdata.isNull("tel") ? jdata.getString("tel") :"";
		String n =  !jdata.isNull("n") ? jdata.getString("n") : null;
    	String fn = !jdata.isNull("fn") ? jdata.getString("fn") : null;
    	String adr = !jdata.isNull("adr") ? jdata.getString("adr") : null; 
    	String email =  !jdata.isNull("email") ?  jdata.getString("email") : null; 
    	String title =  !jdata.isNull("title") ? jdata.getString("title") : null;    	
    	String org =  !jdata.isNull("org") ? jdata.getString("org") : null;
    	String impp =  !jdata.isNull("impp") ? jdata.getString("impp") : null;
    	String url =  !jdata.isNull("url") ? jdata.getString("url") : null;
    	String partner =  !jdata.isNull("partner") ? jdata.getString("partner") : null;
    	String bday =  !jdata.isNull("bday") ? jdata.getString("bday") : null;
		String note =  !jdata.isNull("note") ? jdata.getString("note") : null;
		String anniversary =  !jdata.isNull("anniversary") ? jdata.getString("anniversary") : null;
		String photo =  !jdata.isNull("photo") ? jdata.getString("photo") : null;	
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String updatedAt = !jdata.isNull("updatedAt") ? jdata.getString("updatedAt") : "0";
		
		Uri uri_raw_cont= AccountAwareDao.accountUri(RawContacts.CONTENT_URI, account);
		String where = RawContacts._ID + " = ?";		
		String[] whereArgs = new String[]{String.valueOf(_id)};
		ContentValues values = new ContentValues();
		// The raw contact row is not rewritten: only the dirty flag is cleared and updatedAt
		// stored in SYNC2. The delete above and this update take effect at once, before the batch;
		// if the batch later throws, the raw contact is left with no data rows.
		values.put(RawContacts.DIRTY, 0);
        values.put(RawContacts.SYNC2, updatedAt);
		context.getContentResolver().update(uri_raw_cont, values, where, whereArgs);
		
		Log.d("ContactDaoImpl","updateData ==> " + tel + ", " + n );
		
		if(tel != null && !tel.equals("")){
			String[] tels = tel.split(",");			
			for (String ttel : tels) {
				String[] vv = ttel.split(";");
				String phoneLabel = vv[0];
				if(phoneLabel.equalsIgnoreCase("IPHONE")) 
					phoneLabel = "iPhone";
				int label = 0;
				if(vv.length < 3){
					if(phoneLabel.equals("HOME")){
						label = Phone.TYPE_HOME;
					}else if(phoneLabel.equals("CELL")){
						label = Phone.TYPE_MOBILE;
					}else if(phoneLabel.equals("WORK")){
						label = Phone.TYPE_WORK;
					}else if(phoneLabel.equals("OTHER")){
						label = Phone.TYPE_OTHER;
					}else if(phoneLabel.equals("FAX")){
						label = Phone.TYPE_FAX_WORK;
					}else if(phoneLabel.equals("PAGER")){
						label = Phone.TYPE_PAGER;
					}else{//custom
						label = Phone.TYPE_CUSTOM;
					}
				}				
				if(vv.length >= 2 && !vv[1].equals("") && !vv[1].equals("null")){
					// The row is tied to the existing raw contact by _id, passed through
					// VcardParams.withIntValue. The label rules match insertContact: FAX means
					// work fax, three-part custom entries keep type 0, and empty or "null" numbers
					// are skipped.
					Builder telBuilder = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1),Phone.RAW_CONTACT_ID, Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, vv[1].replace("null",""))
					.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);			
					VcardParams.withIntValue(label, telBuilder,Phone.TYPE, Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.LABEL, phoneLabel)	
					.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.SYNC1, ttel);
					ops.add(telBuilder.build());					
				}
			}
		}
		
		//name
		String displayName=null;
		// The display name is built as in insertContact: "Kim;Minsu;;Mr;" gives four parts and "Mr
		// KimMinsu", and an n made only of ';' leaves displayName null. As there, fn goes first.
		String[] ns = n.split(";");
		// The fallback display name is built as in insertContact; storedDisplayName still prefers
		// fn.
		if(ns.length == 1){
			displayName = ns[0];
		}else if(ns.length == 2){
			displayName = ns[0] + ns[1];
		}else if(ns.length == 3){
			displayName = ns[0] + ns[2] + ns[1];
		}else if(ns.length == 4){
			displayName = ns[3] + " " + ns[0] + ns[2] + ns[1];
		}else if(ns.length > 4){
			displayName = ns[3] + " " + ns[0] + ns[2] + ns[1] + ns[4];
		}
		Builder nameBuilder = null;
		nameBuilder  = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1), StructuredName.RAW_CONTACT_ID, StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
		.withValue(StructuredName.DISPLAY_NAME, storedDisplayName(fn, displayName));
		if(ns.length > 1){
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.FAMILY_NAME, ns[0].replace("null",""));
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.GIVEN_NAME, ns[1].replace("null",""));
		}
		if(ns.length > 2){
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.MIDDLE_NAME, ns[2].replace("null",""));
		}
		if(ns.length > 3){
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.PREFIX, ns[3].replace("null","")); //prefix
		}
		if(ns.length > 4){
			nameBuilder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameBuilder.withValue(StructuredName.SUFFIX, ns[4].replace("null","")); //suffix
		}
		
		nameBuilder.withValue(StructuredName.MIMETYPE,  StructuredName.CONTENT_ITEM_TYPE);
		nameBuilder.withValue(StructuredName.SYNC1, n);
		
		ops.add(nameBuilder.build());

		//email
		if(email != null && !email.equals("")){
			String[] emails = email.split(",");		
			for (String ee : emails) {
				String[] vv = ee.split(";");
				// Entries with fewer than two parts, or with an empty or "null" address, are
				// skipped, as in insertContact.
				if (vv.length < 2 || vv[1].equals("null") || vv[1].equals(""))
					continue;
				String emaileLabel = vv[0];
				int label = 0;
				if(vv.length < 3){
					if(emaileLabel.equals("HOME")){
						label = Email.TYPE_HOME;
					}else if(emaileLabel.equals("WORK")){
						label = Email.TYPE_WORK;
					}else if(emaileLabel.equals("OTHER")){
						label = Email.TYPE_OTHER;
					}else{//custom
						label = Email.TYPE_CUSTOM;
					}
				}
				
				Builder builder = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account),1) ,Email.RAW_CONTACT_ID, Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.DATA, vv[1].replace("null",""))
				.withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				
				VcardParams.withIntValue(label, builder , Email.TYPE, Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.LABEL, emaileLabel)
				.withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.SYNC1, ee);					
				
				ops.add(builder.build());
			}
		}
		
		//adr
		String[] adrs = adr == null || adr.isEmpty() ? new String[0] : adr.split(",");
		for (String aaa : adrs) {
			String[] arrAdd = aaa.split(";");
			
			Uri datUri = accountUri(Data.CONTENT_URI, account);
			Builder builder = newOperationBuilder(datUri, 1);
			// Address rows set RAW_CONTACT_ID with withValue directly, and use the same positional
			// parts as insertContact: type, two empty parts, street, pobox, city, region, postcode
			// and country.
			builder.withValue(StructuredPostal.RAW_CONTACT_ID, _id);
			int label = 0;
			String phoneLabel = arrAdd[0];
			if(phoneLabel.equals("HOME")){
				label = StructuredPostal.TYPE_HOME;
			}else if(phoneLabel.equals("WORK")){
				label = StructuredPostal.TYPE_WORK;
			}else if(phoneLabel.equals("OTHER")){
				label = StructuredPostal.TYPE_OTHER;
			}else{//custom
				label = StructuredPostal.TYPE_CUSTOM;
			}

			builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);	
			builder.withValue(StructuredPostal.TYPE, label);
			builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredPostal.LABEL, arrAdd[0]);	
			if(arrAdd.length >= 4 && arrAdd[3] != null && !arrAdd[3].equals("")){
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.STREET, arrAdd[3].replace("null",""));
			}
			if(arrAdd.length >= 5 && arrAdd[4] != null && !arrAdd[4].equals("")){
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.POBOX, arrAdd[4].replace("null",""));
			}
			if(arrAdd.length >= 6 && arrAdd[5] != null && !arrAdd[5].equals("")){
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.CITY, arrAdd[5].replace("null",""));
			}
			if(arrAdd.length >= 7 && arrAdd[6] != null && !arrAdd[6].equals("")){
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.REGION, arrAdd[6].replace("null",""));
			}
			if(arrAdd.length >= 8 && arrAdd[7] != null && !arrAdd[7].equals("")){
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.POSTCODE, arrAdd[7].replace("null",""));
			}
			// The country part gets the same swap of two numeric values as in insertContact; other
			// values are stored unchanged.
			if(arrAdd.length >= 9 && arrAdd[8] != null && !arrAdd[8].equals("")){
				String ctry = arrAdd[8].replace("null","");
				
				if(ctry.equals("82"))
					ctry = "대한민국";
				else if(ctry.equals("81"))
					ctry = "일본";
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredPostal.COUNTRY, ctry);
			}
			ops.add(builder.build());
		}

		// Same split as insertContact: "company;department" with "null" parts left out, and the
		// title from its own key.
		if(org != null && !org.equals("")){
			String[] orgs = org.split(";");
			String newOrg = "";
			if(orgs.length > 0)
				newOrg = orgs[0].replace("null","");

			String orgUnit = "";
			if(orgs.length > 1)
				orgUnit =  orgs[1].replace("null","");
			if(title == null || title.equals("")) title = "";
			Builder builder = newOperationBuilder(accountUri(Data.CONTENT_URI, account), 1);
			builder.withValue(Organization.RAW_CONTACT_ID, _id);
			
			if(!newOrg.equals("")){
				builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				builder.withValue(Organization.COMPANY, newOrg);
			}
			if(!orgUnit.equals("")){
				builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				builder.withValue(Organization.DEPARTMENT, orgUnit);
			}
			if(!title.equals("")){
				builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				builder.withValue(Organization.TITLE, title);
			}
			builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builder.withValue(Organization.TYPE, "0");
			ops.add(builder.build());
		}
		
		if(impp != null && !impp.equals("")){
			String[] impps = impp.split(",");
			for (String ii : impps) {
				// An entry without a ';' throws before applyBatch. Since the old data rows were
				// already deleted, the raw contact is then left empty.
				String[] arrIm = ii.split(";");
				Builder builder = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1), Im.RAW_CONTACT_ID, Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
				.withValue(Im.DATA, arrIm[1])
				.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
				.withValue(Im.TYPE, arrIm[0])
				.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
				.withValue(Im.DATA5, arrIm[0])
				.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
				.withValue(Im.SYNC1, ii);					
				ops.add(builder.build());
			}
		}

		if(url != null && !url.equals("")){
			String[] urls = url.split(",");
			for (String uu : urls) {
				String[] arrUrl = uu.split(";");
				int label = 0;
				
				// Only two-part entries get the homepage or other type; every other entry keeps 0
				// with its label text.
				if(arrUrl.length < 3) {
					String tmp = arrUrl[0];
					if(tmp.contains("HOMEPAGE")){
						label = Website.TYPE_HOMEPAGE; 						
					}else if(tmp.equals("OTHER")){
						label = Website.TYPE_OTHER;
					}		
				}
				
				Builder builder = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1), Website.RAW_CONTACT_ID, Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(Website.DATA1, arrUrl[1].replace("null",""))
				.withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE);
					
				VcardParams.withIntValue(label, builder,  Website.TYPE, Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(Website.LABEL, arrUrl[0])
				.withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(Website.SYNC1, uu);
				ops.add(builder.build());
			}
		}
				
		if(note != null && !note.equals("")){
			Builder builder = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1), Note.RAW_CONTACT_ID, Note.MIMETYPE, Note.CONTENT_ITEM_TYPE)
			.withValue(Note.NOTE, note);
			
			ops.add(builder.build());
		}				

		if(partner != null && !partner.equals("")){
			String strRelation = "";
			// Only SYNC1 is written for the relation, as in insertContact.
			Builder builder = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1), Relation.RAW_CONTACT_ID, Relation.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
			strRelation = partner;
			builder.withValue(Relation.SYNC1, strRelation);	
			ops.add(builder.build());
		}		

		if(bday != null && !bday.equals("")){
			Builder builder = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1), Event.RAW_CONTACT_ID, Event.MIMETYPE, Event.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.Event.DATA1,bday)
			.withValue(ContactsContract.CommonDataKinds.Website.MIMETYPE, Event.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.Event.TYPE,Event.TYPE_BIRTHDAY);
			
			ops.add(builder.build());
		}
		
		if(anniversary != null && !anniversary.equals("")){
			String[] anni = anniversary.split(",");
			for (String aa : anni) {
				String[] arrAnni = aa.split(";");
				// The date is the second part, or the only part when the entry has no ';'. The
				// label markers are compared ignoring case.
				String strDate = arrAnni[0];
				if(arrAnni.length > 1)
					strDate = arrAnni[1];
				int label = 0;				
				if(arrAnni[0].equalsIgnoreCase("_$!<Other>!$_")){
					label = Event.TYPE_OTHER;
				}else if(arrAnni[0].equalsIgnoreCase("_$!<Anniversary>!$_")){
					label = Event.TYPE_ANNIVERSARY;
				}
				Builder builder = VcardParams.withIntValue(_id, newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1), Event.RAW_CONTACT_ID, Event.MIMETYPE, Event.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Event.DATA1, strDate)
				.withValue(ContactsContract.CommonDataKinds.Website.MIMETYPE, Event.CONTENT_ITEM_TYPE); 
								
				VcardParams.withIntValue(label, builder,  Event.TYPE, Event.MIMETYPE, Event.CONTENT_ITEM_TYPE)
				.withValue(Event.LABEL, arrAnni[0]);
				ops.add(builder.build());
			}
		}
		
		// The photo is fetched again from the URL on each update. A null result still adds a row
		// with a null photo, and a value without a ';' is skipped by the catch.
		if(photo != null && !photo.equals("")){
			String[] photos = photo.split(";");			
			
			try {
				byte[] photoBytes = fetchPhotoBytes(photos[0], photos[1]);
				
				Builder builder = newOperationBuilder(AccountAwareDao.accountUri(Data.CONTENT_URI, account), 1)
				.withValue(Photo.RAW_CONTACT_ID, _id)
				.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
				.withValue(Photo.PHOTO, photoBytes)
				.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
				.withValue(Photo.SYNC1, photos[0]);
				ops.add(builder.build());
			} catch (Exception e) {
				// a malformed photo entry is skipped
			}						
		}
		// Applies all rebuilt rows at once on the authority of the account's Contacts URI.
		context.getContentResolver().applyBatch(accountUri(ContactsContract.Contacts.CONTENT_URI, account).getAuthority(), ops);
	}
		
	/**
	 * Called after a card has been uploaded. "_id" and "vcardID" are both required, since getInt
	 * and getString throw when they are missing. It clears the dirty flag and writes the card id
	 * into SYNC1, the value saveGroup matches member ids against and getRawContacts returns as
	 * "sync1".
	 */
	public void markClean(JSONObject jdata) throws JSONException{
		Integer _id = jdata.getInt("_id");
		String vcardID = jdata.getString("vcardID");
		
		Uri uri_raw_cont= AccountAwareDao.accountUri(RawContacts.CONTENT_URI, account);
		String where = RawContacts._ID + "=?";		
		String[] whereArgs = new String[]{String.valueOf(_id)};
		ContentValues values = new ContentValues();
		values.put(RawContacts.DIRTY, 0);	
		values.put(RawContacts.SYNC1, vcardID);
		context.getContentResolver().update(uri_raw_cont, values, where, whereArgs);
	}

}
