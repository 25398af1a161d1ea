/*
 * Stores three name strings whose meaning depends on the kind fixed at construction: kind 0 uses
 * them as given, family and display name, and every other kind uses them as company, department
 * and title. fromJson and toJson both switch on kind to pick the JSON keys, so one instance reads
 * and writes the same key set. The comparison methods treat null and empty strings as equal.
 */
package app.model.profile;

import app.util.CommonUtils;
import org.json.JSONObject;

/**
 * 사람/조직 이름 정보
 */
public class PersonName {

    /**
     * Final, so an instance cannot move between the contact key set and the organization key set
     * after creation.
     */
    public final int kind;

    private String first;

    private String second;

    private String display;

    public PersonName(int type){

        kind = type;

        // 유형 1은 필드를 null 상태로 둠
        if (type != 1) {
            // Kinds other than 1 start with empty strings, so their getters return "" rather than
            // null until fromJson runs.
            first = "";
            second = "";
            display = "";
        }
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * 표시 이름 반환
     *
     * @return 표시 이름
     */
    public String getDisplayName() {
        return display;
    }

    /**
     * 표시 이름 일치 여부 확인
     *
     * @param data 대상 데이터
     * @return 일치 시 true
     */
    public boolean isSameDisplay(final PersonName data) {

        if(data == null){
            return false;
        }

        // Null is treated as "" on both sides, so a kind-1 instance with a null display matches
        // one whose display is empty.
        return (display != null ? display : "").equals(data.display != null ? data.display : "");
    }

    /**
     * 이름 필드 일치 여부 확인
     *
     * @param data 대상 데이터
     * @return 일치 시 true
     */
    public boolean isSameNames(final PersonName data){

        if(data == null){
            return false;
        }

        // Each of the three fields must match under the same null-as-empty rule; for an
        // organization the display slot holds the title.
        boolean res = (first != null ? first : "").equals(data.first != null ? data.first : "");

        res = res && (second != null ? second : "").equals(data.second != null ? data.second : "");

        res = res && (display != null ? display : "").equals(data.display != null ? data.display : "");

        return res;
    }

    /**
     * JSON 데이터로 설정
     *
     * @param json 원본 JSON
     */
    public void fromJson(JSONObject json) {

        switch (kind){
            // 주소록 정보
            case 0 -> {
                if(json == null){
                    return;
                }

                final String first = CommonUtils.optString(json, "givenName");
                final String second = CommonUtils.optString(json, "familyName");
                final String display = CommonUtils.optString(json, "displayName");

                this.first = first;
                this.second = second;
                this.display = display;
            }
            // 조직 정보
            default -> {
                if(json == null){
                    return;
                }

                final String first = CommonUtils.optString(json, "company");
                final String second = CommonUtils.optString(json, "department");
                final String display = CommonUtils.optString(json, "title");

                this.first = first;
                this.second = second;
                this.display = display;
            }

        }
    }

    /**
     * JSON 형식으로 변환
     *
     * @return JSON 객체
     */
    public JSONObject toJson() {

        switch (kind){
            case 0 -> {
                var json = new JSONObject();

                try{
                    // For kind 1 before fromJson the fields are still null, and with org.json a
                    // null value removes the key instead of writing it.
                    json.put("givenName", first);

                    json.put("familyName", second);

                    json.put("displayName", display);
                } catch (Exception e) {
                }

                return json;
            }
            default -> {
                var json = new JSONObject();

                try{
                    json.put("company", first);

                    json.put("department", second);

                    json.put("title", display);
                } catch (Exception e) {
                }

                return json;
            }
        }
    }
}
