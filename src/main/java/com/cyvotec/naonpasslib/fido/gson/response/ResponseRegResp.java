/*
 * Holds a result and result message over BaseResponse; its toString output uses the label Result,
 * as ResponseDeReg does.
 */
package com.cyvotec.naonpasslib.fido.gson.response;

public class ResponseRegResp extends BaseResponse{

    public String result;
    public String resultMsg;

    @Override
    public String toString() {
        return "Result{" +
                "result='" + result + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                '}';
    }
}
