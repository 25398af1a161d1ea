/*
 * Runs a two-way sync of one account's contacts between a remote server reached through
 * CaldavClient and the local store in ContactDaoImpl. performSync first sorts the local rows by
 * their sync1 card id and their dirty and deleted flags, then pushes creates, updates and deletes
 * to the server. Next it fetches the server's cards, compares them with the local rows by card id
 * to create, update and delete rows locally, and finally reconciles groups. Each helper walks a
 * JSONArray and makes one server or database call per entry. The server-create helper writes each
 * new card id back into its list entries, and performSync reads those ids afterwards.
 */
package app.calendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.RemoteException;
import android.util.Log;

import app.push.PushNotificationHelper;

import contacts.ContactDaoImpl;

import app.caldav.AuthException;
import app.caldav.CaldavClient;
import app.caldav.SyncPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util3.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncer {
    /**
     * Shared DAO singleton; performSync calls init with the context and account before any other
     * DAO call, and the helpers rely on that.
     */
    private ContactDaoImpl database = ContactDaoImpl.getInstance();

    private Context context;
    private AccountManager am;
    private CaldavClient serverApi;
    private Account acct;
    
    public ContactSyncer(Context context, AccountManager am, Account acct) {
        this.context = context;
        this.am = am;
        this.acct = acct;
        
        // Protocol, URL and port come from the account's user data and are read once here; the
        // password is fetched from the account manager on every server call.
        this.serverApi = CaldavClient.create(
            am.getUserData(acct, "protocol"),
            am.getUserData(acct, "url"),
            am.getUserData(acct, "port")
        );
    }
    
    /**
     * Inserts each server card as a new local contact; _id is set to -1 because the card has no
     * local row yet.
     */
    private void createContactsOnLocal(JSONArray jarray) throws RemoteException, OperationApplicationException, JSONException {
        Log.d("CONTACT_SYNC", "createContactOnLocal beginning");
        
        JSONObject jobj = null;
        for(int i=0; i<jarray.length(); i++) {
            jobj = jarray.getJSONObject(i);
            jobj.put("_id", -1);
            
            database.insertContact(jobj);
        }
        
        Log.d("CONTACT_SYNC", "createContactOnLocal destroyed");
    }
    
    /**
     * Handles local contacts that were never uploaded. For each one it loads the full details by
     * local _id, gives the card a fresh random UUID as its id, uploads it, stores that id as sync1
     * and marks the row clean. sync1 is also written into the list entry itself, because
     * performSync reads it back from these same objects after this call to register the new cards.
     */
    private void createContactsOnServer(JSONArray jarray) throws UnsupportedEncodingException, JSONException {
        Log.d("CONTACT_SYNC", "createContactOnServer beginning");
        
        JSONObject jclientContactObj = null, jserverContactObj = null;
        for(int i=0; i<jarray.length(); i++) {
            jclientContactObj = jarray.getJSONObject(i);
            
            jserverContactObj = database.getContactDetails(jclientContactObj.getLong("_id"));
            jserverContactObj.put("vcardID", UUID.randomUUID().toString());
            
            Log.d("CONTACT_SYNC", "create contact: " + jserverContactObj.toString());
            serverApi.putContact(acct.name, am.getPassword(acct), jserverContactObj);
            // After the upload, the details object gets the local _id and sync1 so that markClean
            // can find the row and record its card id.
            jserverContactObj.put("_id", jclientContactObj.getInt("_id"));
            jserverContactObj.put("sync1", jserverContactObj.getString("vcardID"));
            jclientContactObj.put("sync1", jserverContactObj.getString("vcardID"));
            
            database.markClean(jserverContactObj);
        }
        
        Log.d("CONTACT_SYNC", "createContactOnServer destroyed");
    }
    
    private void deleteContactsOnLocal(JSONArray jarray) throws JSONException {
        Log.d("CONTACT_SYNC", "deleteContactOnLocal beginning");
        
        JSONObject jobj = null;
        for(int i=0; i<jarray.length(); i++) {
            jobj = jarray.getJSONObject(i);
            
            database.deleteRawContact(jobj);
        }
        
        Log.d("CONTACT_SYNC", "deleteContactOnLocal destroyed");
    }
    
    /**
     * Deletes each card on the server by its sync1 id, then removes the local row; if the server
     * call throws, the loop stops before that row is removed.
     */
    private void deleteContactsOnServer(JSONArray jarray) throws UnsupportedEncodingException, JSONException {
        Log.d("CONTACT_SYNC", "deleteContactOnServer beginning");
        
        String vcardID = null;
        JSONObject jobj = null;
        for(int i=0; i<jarray.length(); i++) {
            jobj = jarray.getJSONObject(i);
            
            vcardID = jobj.getString("sync1");
            serverApi.deleteContact(acct.name, am.getPassword(acct), vcardID);
            
            database.deleteRawContact(jobj);
        }
        
        Log.d("CONTACT_SYNC", "deleteContactOnServer destroyed");
    }
    
    /**
     * Saves each server entry flagged as a group and collects every entry's vcardID, nulls
     * included; any local group whose sync1 is not in that list is deleted. Example: server groups
     * A and B and local groups A and C give saves for A and B and a delete for C.
     */
    private void syncGroups(JSONArray jgroupArray) throws RemoteException, OperationApplicationException, JSONException {
        List<ContentValues> groupList = database.getGroups();
        
        JSONObject jgroupObj = null;
        String vcardID = null;
        boolean group = false;
        ArrayList<String> serverVcardIDList = new ArrayList<String>();
        for(int i=0; i<jgroupArray.length(); i++) {
            jgroupObj = jgroupArray.getJSONObject(i);
            
            group = (jgroupObj.isNull("group")) ? false : jgroupObj.getBoolean("group");
            vcardID = jgroupObj.isNull("vcardID") ? null : jgroupObj.getString("vcardID");
            
            serverVcardIDList.add(vcardID);
            
            if(group == true) database.saveGroup(jgroupObj);
        }
        
        for(ContentValues values : groupList) {
            vcardID = values.getAsString("sync1");
            
            if(!serverVcardIDList.contains(vcardID)) database.deleteGroup(vcardID);
        }
    }
    
    /**
     * Applies server cards to existing local rows; performSync has already set each entry's _id to
     * the matching local row.
     */
    private void updateContactsOnLocal(JSONArray jarray) throws RemoteException, OperationApplicationException, JSONException {
        Log.d("CONTACT_SYNC", "updateContactOnLocal beginning");
        
        JSONObject jobj = null;
        for(int i=0; i<jarray.length(); i++) {
            jobj = jarray.getJSONObject(i);
            // Puts _id back as a long, so a numeric _id given as a string or int is stored as a
            // long before the update.
            jobj.put("_id", jobj.getLong("_id"));
            
            database.updateContact(jobj);
        }
        
        Log.d("CONTACT_SYNC", "updateContactOnLocal destroyed");
    }
    
    /**
     * Works like createContactsOnServer, but the card keeps its existing id from sync1, so the PUT
     * overwrites the same card on the server.
     */
    private void updateContactsOnServer(JSONArray jarray) throws UnsupportedEncodingException, JSONException {
        Log.d("CONTACT_SYNC", "updateContactOnServer beginning");
        
        JSONObject jclientContactObj = null, jserverContactObj = null;
        for(int i=0; i<jarray.length(); i++) {
            jclientContactObj = jarray.getJSONObject(i);
            
            jserverContactObj = database.getContactDetails(jclientContactObj.getLong("_id"));
            jserverContactObj.put("vcardID", jclientContactObj.getString("sync1"));
            
            serverApi.putContact(acct.name, am.getPassword(acct), jserverContactObj);
            jserverContactObj.put("_id", jclientContactObj.getInt("_id"));
            jserverContactObj.put("sync1", jserverContactObj.getString("vcardID"));
            
            database.markClean(jserverContactObj);
        }
        
        Log.d("CONTACT_SYNC", "updateContactOnServer destroyed");
    }
    
    /**
     * Runs one full sync. The status preference is set true here and set false again after the try
     * block, on both the success and the failure paths.
     */
    public void performSync(SyncResult syncResult) {
        context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC"));
        SyncPreferences.getInstance(context).putBoolean("syncServerCarddavSyncStatus", true);
        
        long startTime = System.currentTimeMillis();
        
        String email = acct.name;
        String password = am.getPassword(acct);
        String adbID = null;
        
        JSONArray jcreateServerLists = new JSONArray();
        JSONArray jupdateServerLists = new JSONArray();
        JSONArray jremoveServerLists = new JSONArray();

        JSONArray jcreateLocalLists = new JSONArray();
        JSONArray jupdateLocalLists = new JSONArray();
        JSONArray jremoveLocalLists = new JSONArray();
        
        JSONArray jroupArray = new JSONArray();
        
        Map<String, JSONObject> jcompareLocalMap = new HashMap<String, JSONObject>();
        ArrayList<String> vcardIDList = new ArrayList<String>();
        
        // Must run before any DAO call below.
        database.init(context, acct);
        try {

            // The address book id is needed by both getContacts calls.
            JSONObject jadb= serverApi.getAddressBook(email, password);
            adbID = jadb.getString("adbID");
            
            Log.d("CONTACT_SYNC", "adbID = " + jadb.toString());
     
            JSONArray jlocalContactArray = database.getRawContacts(acct);                
            Log.d("CONTACT_SYNC", "jlocalContactArray : " + jlocalContactArray.toString());
            
            Log.d("CONTACT_SYNC", "UPSYNC BEGINNING");
            
            for(int j=0; j<jlocalContactArray.length(); j++) {
                JSONObject localContactObj = jlocalContactArray.getJSONObject(j);
                
                // No sync1 means the row was never uploaded: it is created on the server, or, if
                // it is already marked deleted, the local row is simply dropped.
                if(localContactObj.isNull("sync1") == true) {
                    if(localContactObj.getBoolean("deleted") == false) {
                        jcreateServerLists.put(localContactObj);
                    } else {
                        database.deleteRawContact(localContactObj);
                    }
                } else {
                    String vcardID = localContactObj.getString("sync1");
                    
                    // Every row that has a card id goes into the map, dirty or not, so the
                    // down-sync can match server cards to local _ids.
                    jcompareLocalMap.put(vcardID, localContactObj);
                    
                    // Cards whose id starts with ORG are never pushed; other rows are sent only
                    // when dirty, as a delete if they are marked deleted and as an update
                    // otherwise.
                    if(!vcardID.startsWith("ORG") && localContactObj.getBoolean("dirty") == true) {
                        if(localContactObj.getBoolean("deleted") == true) {
                            jremoveServerLists.put(localContactObj);
                        } else {
                            jupdateServerLists.put(localContactObj);
                        }
                    }
                }
            }

            Log.d("CONTACT_SYNC", "    createServerLists: " + jcreateServerLists.toString());
            Log.d("CONTACT_SYNC", "    updateServerLists: " + jupdateServerLists.toString());
            Log.d("CONTACT_SYNC", "    removeServerLists: " + jremoveServerLists.toString());

            // Other clients name a card's file as they like: the client learns the server's names
            // of the cards before it rewrites or deletes one.
            if (jupdateServerLists.length() + jremoveServerLists.length() > 0) serverApi.getContacts(email, password, adbID);
            createContactsOnServer(jcreateServerLists);
            // The cards just created are on the server now, so the down-sync must know them as local.
            for(int j=0; j<jcreateServerLists.length(); j++) jcompareLocalMap.put(jcreateServerLists.getJSONObject(j).getString("sync1"), jcreateServerLists.getJSONObject(j));
            updateContactsOnServer(jupdateServerLists);
            deleteContactsOnServer(jremoveServerLists);
            
            Log.d("CONTACT_SYNC", "UPSYNC DESTROYED");
            Log.d("CONTACT_SYNC", "DOWNSYNC BEGINNING");

            // This second fetch comes after the up-sync, so the list includes the cards just
            // created, changed and deleted.
            JSONArray jserverContactArray= serverApi.getContacts(email, password, adbID);
            Log.d("CONTACT_SYNC", "length = " + jserverContactArray.length() + " , jserverContactArray = " + jserverContactArray.toString());
            
            JSONObject jserverContactObj = null;
            boolean group = false;
            String vcardID = null;
            for(int k=0; k<jserverContactArray.length(); k++) {
                jserverContactObj = jserverContactArray.getJSONObject(k);
                
                vcardID = jserverContactObj.getString("vcardID");
                // A missing or null group flag counts as an ordinary contact.
                group = (jserverContactObj.isNull("group")) ? false : jserverContactObj.getBoolean("group");
                
                if(group == true) {
                    // Group entries skip the contact comparison and are handled by syncGroups at
                    // the end.
                    jroupArray.put(jserverContactObj);
                } else {
                    vcardIDList.add(vcardID);
                    
                    if(jcompareLocalMap.containsKey(vcardID) == true) {
                        // An ORG card is overwritten locally only when the server's updatedAt is
                        // larger than the local sync2, and a missing value counts as 0. Example:
                        // server 1700 and local 1600 give an update, while equal values give none.
                        if(vcardID.startsWith("ORG")) {
                            long serverUpdatedAt = (jserverContactObj.isNull("updatedAt")) ? Long.parseLong("0") : Long.parseLong(jserverContactObj.getString("updatedAt"));
                            long clientUpdatedAt = (jcompareLocalMap.get(vcardID).isNull("sync2")) ? Long.parseLong("0") : Long.parseLong(jcompareLocalMap.get(vcardID).getString("sync2"));

                            if(serverUpdatedAt > clientUpdatedAt) {
                                jserverContactObj.put("_id", jcompareLocalMap.get(vcardID).getLong("_id"));
                                jupdateLocalLists.put(jserverContactObj);
                            }
                        } else {
                            // Every other known card is copied down and takes the local _id, so
                            // the update hits the existing row.
                            jserverContactObj.put("_id", jcompareLocalMap.get(vcardID).getLong("_id"));
                            jupdateLocalLists.put(jserverContactObj);
                        }
                    } else {
                        jcreateLocalLists.put(jserverContactObj);
                    }
                }
            }
            
            // Local cards the server no longer returns are removed locally. Example: local ids X
            // and Y with server ids X and Z give an update for X, a create for Z and a removal for
            // Y.
            for(String key : jcompareLocalMap.keySet()) {
                if(!vcardIDList.contains(key)) {                    
                    jremoveLocalLists.put(jcompareLocalMap.get(key));
                }
            }
            
            Log.d("CONTACT_SYNC", "    createLocalLists: " + jcreateLocalLists.toString());
            Log.d("CONTACT_SYNC", "    updateLocalLists: " + jupdateLocalLists.toString());
            Log.d("CONTACT_SYNC", "    removeLocalLists: " + jremoveLocalLists.toString());

            // Local creates, updates and deletes run in this order, followed by groups.
            createContactsOnLocal(jcreateLocalLists);
            updateContactsOnLocal(jupdateLocalLists);
            deleteContactsOnLocal(jremoveLocalLists);
            
            syncGroups(jroupArray);
            
            Log.d("CONTACT_SYNC", "DOWNSYNC DESTROYED");
            
            context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"));

        } catch (AuthException e) {
            // An authentication failure sends the auth-error broadcast and shows a notification;
            // the end-of-sync broadcast is not sent on this path.
            FileLogger.writeLog(31, e.toString());
            
            context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"));
            PushNotificationHelper.getInstance(context).showSyncErrorNotification();            
            
        } catch (Exception e) {
            // Any other failure is counted as an I/O error in syncResult, and the end-of-sync
            // broadcast is still sent.
            FileLogger.writeLog(31, e.toString());
            
            e.printStackTrace();
            syncResult.stats.numIoExceptions++;
            
            context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"));
        }
        
        SyncPreferences.getInstance(context).putBoolean("syncServerCarddavSyncStatus", false);
        
        // Elapsed time in ms, logged as minutes:seconds; for example, 125000 ms gives 125.0 s,
        // logged as 2:5.
        long endTime = System.currentTimeMillis() - startTime;
        float endSecond = endTime / 1000.0f;
        Log.d("CONTACT_SYNC", "@@@ <<<<<<<<<<< during Time : " + (int)(endSecond / 60) + ":" + (int)(endSecond % 60));
        
        // The same duration is loaded into a Calendar so that its minute, second and millisecond
        // fields can be logged separately.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(endTime);
        
        Log.d("CONTACT_SYNC", "@@@ <<<<<<<<<<< Contact Sync during Time : "+ c.get(Calendar.MINUTE) +"분 " + c.get(Calendar.SECOND) + "." + c.get(Calendar.MILLISECOND) + "초");
    }
}
