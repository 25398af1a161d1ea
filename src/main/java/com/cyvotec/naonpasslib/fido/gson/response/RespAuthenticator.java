/*
 * Pairs a key ID with an aaID and defines value equality on that pair, with a matching string form
 * for logging.
 */
package com.cyvotec.naonpasslib.fido.gson.response;

import android.text.TextUtils;

public class RespAuthenticator {
    public String keyID;
    public String aaID;

    public RespAuthenticator(String keyID,  String aaID) {
        this.keyID = keyID;
        this.aaID = aaID;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RespAuthenticator obj = (RespAuthenticator) o;

        // The argument's keyID and aaID must both be non-null and non-empty, so an instance with
        // either missing equals nothing, not even itself; otherwise both fields must match
        // exactly.
        return !(TextUtils.isEmpty(obj.keyID) || TextUtils.isEmpty(obj.aaID))
                && (obj.keyID.equals(keyID) && obj.aaID.equals(aaID));
    }

    @Override
    public int hashCode() {
        int result = keyID != null ? keyID.hashCode() : 0;
        return 31 * result + (aaID != null ? aaID.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Authenticator{" +
                "keyID='" + keyID + '\'' +
                ", aaID='" + aaID + '\'' +
                '}';
    }
}
