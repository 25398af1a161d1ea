/*
 * Carries the result, result message and token of a response on top of BaseResponse; toString
 * prints all three, quoting each value.
 */
package com.cyvotec.naonpasslib.fido.gson.response;

public class ResponseAuthResp extends BaseResponse{

    public String result;
    public String resultMsg;
    public String token;

    @Override
    public String toString() {
        return "ResponseAuthResp{" +
                "result='" + result + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
