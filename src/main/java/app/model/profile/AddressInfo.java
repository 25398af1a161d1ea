package app.model.profile;

import app.util.CommonUtils;
import org.json.JSONObject;

/**
 * 주소 데이터 정보
 */
public class AddressInfo {

    private String address = "";

    private String detail = "";

    private int type;

    private String typeLabel = "";

    public String getAddress() {
        return address;
    }

    public String getDetail() {
        return detail;
    }

    public int getType() {
        return type;
    }

    /**
     * 같은 주소인지 확인
     *
     * @param info 대상 주소
     * @return 주소가 같으면 true
     */
    public boolean isSameAddress(final AddressInfo info) {
        // A null address counts as empty. The detail and label are not compared. info must be
        // non-null.
        return (address == null ? "" : address)
                .equals(info.address != null ? info.address : "")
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

        // A null json leaves every field as it was.
        final String address = CommonUtils.optString(json, "address");
        final String postCode = CommonUtils.optString(json, "postCode");

        // 1 is the fallback code given to optIntOr.
        final int type = CommonUtils.optIntOr(json, "type", 1);

        this.address = address;
        // The post code is kept as the detail.
        this.detail = postCode;

        // Goes through setType so the label follows the code.
        setType(type);
    }

    /**
     * 주소 유형 코드 설정
     *
     * @param value 유형 코드
     */
    public void setType(int value){
        type = value;

        // Codes outside 0 to 3 change type but keep the previous label.
        switch (type) {
            case 0 ->  typeLabel = "맞춤설정";
            case 1 ->  typeLabel = "집";
            case 2 ->  typeLabel = "직장";
            case 3 ->  typeLabel = "기타";
        }

    }

    /**
     * JSON 형식으로 변환
     *
     * @return JSON 객체
     */
    public JSONObject toJson() {

        var json = new JSONObject();

        try{
            json.put("address", address);

            // The detail goes out as postCode. The label is not written.
            json.put("postCode", detail);

            json.put("type", type);
        } catch (Exception e) {
        }

        return json;
    }
}
