/*
 * Carries a result and result message on top of BaseResponse, and prints both under the label
 * Result.
 */
package com.cyvotec.naonpasslib.fido.gson.response;

public class ResponseDeReg extends BaseResponse{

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
