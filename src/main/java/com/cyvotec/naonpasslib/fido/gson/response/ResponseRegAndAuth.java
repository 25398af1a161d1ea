/*
 * Models a registration or authentication response whose policy arrives as raw JSON accepted
 * entries plus typed disallowed entries. getAcceptedAaids flattens every aaIDs array found in the
 * accepted entries into one list, and getRejectUserIds picks the first rejectUserIds list from the
 * disallowed entries. Both helpers catch and log any exception instead of throwing.
 */
package com.cyvotec.naonpasslib.fido.gson.response;

import com.cyvotec.naonpasslib.fido.common.NAFidoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ResponseRegAndAuth extends BaseResponse implements Serializable {

    public String           result;
    public String           resultMsg;
    public String           appID;
    public String           token;
    public String           loginIdType;
    public Policy           policy;

    /**
     * Example: accepted [{aaIDs:[A,B]}, {other:1}, {aaIDs:[C]}] yields [A, B, C]; entries without
     * an aaIDs key are skipped and duplicates are kept.
     */
    public List<String> getAcceptedAaids() {
        NAFidoLog.INSTANCE.logT("ResponseRegAndAuth getAcceptedAaids()");

        List<String> acceptedAaidList = new ArrayList<>();
        // A null policy or accepted list, or an aaIDs element that cannot be read as a string,
        // ends the loop in the catch block, so the caller gets whatever was collected up to that
        // point.
        try {
            for (JsonObject item : policy.accepted) {
                if (item.has("aaIDs")) {
                    JsonArray aaids = item.getAsJsonArray("aaIDs");
                    for (int i = 0; i < aaids.size(); i++)  {
                        acceptedAaidList.add(aaids.get(i).getAsString());
                    }
                    NAFidoLog.INSTANCE.log(">>> " + acceptedAaidList.toString());
                }
            }
        } catch (Exception e) {
            NAFidoLog.INSTANCE.log(">>> e = " + e.toString());
        }

        return acceptedAaidList;
    }

    /**
     * Returns the first non-null rejectUserIds list in order, or null when none exists or when
     * policy or disallowed is null.
     */
    public List<String> getRejectUserIds() {
        try {
            for (DisallowedItem item : policy.disallowed) {
                if (item.rejectUserIds != null) {
                    return item.rejectUserIds;
                }
            }
        } catch (Exception e) {
            NAFidoLog.INSTANCE.log(">>> e = " + e.toString());
        }
        return null;
    }

    public class Policy {
        /**
         * Raw JsonObject entries, read by key in getAcceptedAaids.
         */
        public List<JsonObject>    accepted;
        public List<DisallowedItem> disallowed;

        @Override
        public String toString() {
            return "Policy{" +
                    "accepted=" + accepted +
                    ", disallowed=" + disallowed +
                    '}';
        }
    }

    public class AcceptedItem {
        public List<String>         aaIDs;

        @Override
        public String toString() {
            return "AcceptedItem{" +
                    "aaIDs=" + aaIDs +
                    '}';
        }
    }

    public class DisallowedItem {
        public List<String>         rejectUserIds;
        public List<String>         rejectDevices;

        @Override
        public String toString() {
            return "DisallowedItem{" +
                    "rejectUserIds=" + rejectUserIds +
                    ", rejectDevices=" + rejectDevices +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "ResponseRegAndAuth{" +
                "result='" + result + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", appID='" + appID + '\'' +
                ", token='" + token + '\'' +
                ", loginIdType='" + loginIdType + '\'' +
                ", policy=" + policy +
                '}';
    }
}
