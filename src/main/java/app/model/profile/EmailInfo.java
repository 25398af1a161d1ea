package app.model.profile;

import app.util.CommonUtils;
import org.json.JSONObject;

/**
 * 이메일 데이터 정보
 */
public class EmailInfo {

    private String emailName = "";

    private int type;

    public String getEmailName() {
        return emailName;
    }

    public int getType() {
        return type;
    }

    /**
     * 같은 이메일인지 확인
     *
     * @param info 대상 이메일
     * @return 이메일이 같으면 true
     */
    public boolean isSameEmail(final EmailInfo info) {
        // A null name counts as empty, and the type must also match. info must be non-null.
        return (emailName == null ? "" : emailName)
                .equals(info.emailName != null ? info.emailName : "")
                && type == info.type;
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

        final String emailName = CommonUtils.optString(json, "emailName");

        // 2 is the fallback code given to optIntOr.
        final int type = CommonUtils.optIntOr(json, "type", 2);

        this.emailName = emailName;
        this.type = type;

    }

    /**
     * JSON 형식으로 변환
     *
     * @return JSON 객체
     */
    public JSONObject toJson() {

        var json = new JSONObject();

        // A failing put is swallowed, so a partly filled object can be returned.
        try{
            json.put("emailName", emailName);

            json.put("type", type);
        } catch (Exception e) {
        }

        return json;
    }
}
