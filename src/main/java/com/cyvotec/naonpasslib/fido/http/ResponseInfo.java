/*
 * Gathers the outcome of a server exchange into one mutable holder with non-null defaults: empty
 * strings, a status code of -1, empty lists and no error. setFidoError copies a FidoError's code
 * text, message and message id into the plain fields, and toErrorMsg builds the user-facing text
 * from either the error's string resource or the stored message.
 */
package com.cyvotec.naonpasslib.fido.http;

import android.content.Context;

import com.cyvotec.naonpasslib.fido.common.NAFidoLog;
import com.cyvotec.naonpasslib.fido.datastore.FidoError;
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator;

import java.util.ArrayList;

public class ResponseInfo {

    public String          resultCode           = "";
    public String          resultMsg            = "";
    public int             resultMsgId          = 0;

    /**
     * Stays -1 until a caller assigns a status.
     */
    public int             statusCode           = -1;
    public String          appID                = "";

    public String          token                = "";
    public String          version              = "";
    public String          loginIdType          = "";

    public ArrayList<String> acceptedAaidList       = new ArrayList<>();
    public ArrayList<String> rejectUserIdList       = new ArrayList<>();
    public ArrayList<String> rejectUUIDList         = new ArrayList<>();
    public ArrayList<String> trustedIdList          = new ArrayList<>();

    public ArrayList<RespAuthenticator> authenticators = new ArrayList<>();
    public ArrayList<String> fidoAAIDs              = new ArrayList<>();

    public FidoError fidoError = null;

    public FidoError getFidoError() {
        return fidoError;
    }

    /**
     * The argument must be non-null; copying the three fields keeps resultCode, resultMsg and
     * resultMsgId in step with the stored error.
     */
    public void setFidoError(FidoError fidoError) {
        this.resultCode = fidoError.getCodeText();
        this.resultMsg = fidoError.getErrorMessage();
        this.resultMsgId = fidoError.getErrorMessageId();

        this.fidoError = fidoError;
    }

    public String toErrorMsg(Context context) {
        NAFidoLog.INSTANCE.log("toErrorMsg ()");
        NAFidoLog.INSTANCE.log("fidoError = " + fidoError);

        // Both a context and an error are needed to resolve the localized resource string;
        // otherwise the stored message is used, e.g. resultMsg Timeout with resultCode E01 gives
        // Timeout, a newline, then (E01).
        if (context != null && fidoError != null) {
            return context.getString(fidoError.getErrorMessageId()) + "\n(" + resultCode + ")";
        }
        else {
            return resultMsg + "\n(" + resultCode + ")";
        }
    }

    /**
     * resultMsgId is left out of this output.
     */
    @Override
    public String toString() {
        return "ResponseInfo{" +
                "resultCode='" + resultCode + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", statusCode=" + statusCode +
                ", appID='" + appID + '\'' +
                ", token='" + token + '\'' +
                ", version='" + version + '\'' +
                ", loginIdType='" + loginIdType + '\'' +
                ", acceptedAaidList=" + acceptedAaidList +
                ", rejectUserIdList=" + rejectUserIdList +
                ", rejectUUIDList=" + rejectUUIDList +
                ", trustedIdList=" + trustedIdList +
                ", authenticators=" + authenticators +
                ", fidoAAIDs=" + fidoAAIDs +
                ", fidoError=" + fidoError +
                '}';
    }
}
