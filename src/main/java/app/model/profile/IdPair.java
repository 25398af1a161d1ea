/*
 * Holds a member id and group id, loads them from the JSON keys "mid" and "gid", writes them back
 * under the same keys, and compares two pairs field by field.
 */
package app.model.profile;

import app.util.CommonUtils;
import org.json.JSONObject;

public class IdPair {

    private int memberId;

    private int groupId;

    public int getGroupId() {
        return groupId;
    }

    public int getMemberId() {
        return memberId;
    }

    /**
     * 같은 식별자 조합인지 확인
     *
     * @param values 대상 값
     * @return 값이 같으면 true
     */
    public boolean isSameIds(final IdPair values) {
        // Both ids must match, and the argument must be non-null because its fields are read
        // directly.
        return values.groupId == groupId && values.memberId == memberId;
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

        // -1 is passed as the fallback for both keys; a null json returns early and leaves the
        // current ids unchanged.
        final int mid = CommonUtils.optIntOr(json, "mid", -1);

        final int gid = CommonUtils.optIntOr(json, "gid", -1);

        this.memberId = mid;
        this.groupId = gid;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public JSONObject toJson() {

        var json = new JSONObject();

        try{

            json.put("mid", memberId);

            json.put("gid", groupId);

        } catch (Exception e) {
        }

        return json;
    }
}
