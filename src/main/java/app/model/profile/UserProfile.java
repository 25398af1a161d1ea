/*
 * Holds a user's member id, group id, uid and name along with account name and type, loaded from
 * and saved to a flat JSON object in which the account fields sit beside the profile fields. A
 * null or empty uid is stored as "N", and null or empty account values are written out as "N".
 */
package app.model.profile;

import app.util.CommonUtils;
import org.json.JSONObject;

public class UserProfile {

    private int memberId = -1;

    private int groupId = -1;

    private String name;

    private String uid = "N";

    AccountInfo account = new AccountInfo();

    public int getGroupId() {
        return groupId;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    /**
     * JSON 데이터로 설정
     *
     * @param json 원본 JSON
     */
    public void fromJson(JSONObject json) {

        if(json == null){
            return;
        }

        final int mid = CommonUtils.optIntOr(json, "mid", -1);

        final int gid = CommonUtils.optIntOr(json, "gid", -1);

        final String uid = CommonUtils.optString(json ,"uid");

        final String name = CommonUtils.optString(json, "name");

        this.memberId = mid;
        this.groupId = gid;
        // A null or empty uid becomes "N", matching the field's initial value and the fallback
        // used in toJson.
        this.uid = (uid == null || uid.length() == 0) ? "N" : uid;

        this.name = name;

        String accountName = CommonUtils.optString(json ,"accountName");
        String accountType = CommonUtils.optString(json, "accountType");

        // Account name and type are handed to the AccountInfo instance as read, without the "N"
        // substitution applied to uid.
        this.account.setAccountName(accountName);
        this.account.setAccountType(accountType);

    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * JSON 형식으로 변환
     *
     * @return JSON 객체
     */
    public JSONObject toJson() {

        var json = new JSONObject();

        try{

            json.put("mid", memberId);

            json.put("gid", groupId);

            json.put("uid", uid != null ? uid : "N");

            json.put("name", name);

            String accountName = account.getAccountName();

            String accountType = account.getAccountType();

            // Null or empty account values are written as "N", so the output carries both keys; a
            // non-empty value such as "work" passes through unchanged.
            json.put("accountName", (accountName == null || accountName.length() == 0) ? "N" : accountName);

            json.put("accountType", (accountType == null || accountType.length() == 0) ? "N" : accountType);

        } catch (Exception e) {
        }

        return json;
    }
}
