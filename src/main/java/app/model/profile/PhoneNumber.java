/*
 * Holds a phone number with an integer type and a display label derived from that type, loading
 * and saving only the number and type through JSON.
 */
package app.model.profile;

import app.util.CommonUtils;
import org.json.JSONObject;

public class PhoneNumber {

    private String number = "";

    String label = "";

    private int type;

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    /**
     * 같은 전화번호인지 확인
     *
     * @param data 대상 데이터
     * @return 전화번호가 같으면 true
     */
    public boolean isSameNumber(final PhoneNumber data){

        // The label is not compared, only the number (null counted as "") and the type; data must
        // be non-null.
        return (number == null ? "" : number).equals(data.number != null ? data.number : "") && type == data.type;

    }

    /**
     * JSON 데이터로 설정
     *
     * @param json 원본 JSON
     */
    public void fromJson(JSONObject json){

        if(json == null){
            return;
        }

        final String number = CommonUtils.optString(json, "number");

        final String displayName = CommonUtils.optString(json, "displayName");

        // 2 is passed as the fallback type; setType then also refreshes label, so a type of 3
        // gives the label "직장".
        final int type = CommonUtils.optIntOr(json, "type", 2);

        this.number = number;

        setType(type);

    }

    public void setType(int value) {

        type = value;

        // Only codes 0 to 7 have labels; any other code stores the type but leaves label at its
        // previous value.
        switch (value){
            case 0 -> {
                label = "맞춤설정";
            }
            case 1 -> {
                label = "집";
            }
            case 2 -> {
                label = "휴대전화";
            }
            case 3 -> {
                label = "직장";
            }
            case 4 -> {
                label = "직장 팩스";
            }
            case 5 -> {
                label = "집(팩스)";
            }
            case 6 -> {
                label = "호출기";
            }
            case 7 -> {
                label = "기타";
            }
        }

    }

    /**
     * JSON 형식으로 변환
     *
     * @return JSON 객체
     */
    public JSONObject toJson(){

        var json = new JSONObject();

        try{

            // The label is not written, so it is rebuilt only when fromJson calls setType.
            json.put("number", number);

            json.put("type", type);

        } catch (Exception e) {
        }

        return json;
    }

}
