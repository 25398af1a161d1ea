/*
 * Holds a result, a message and a nested trusted-facet block, whose ID list getTrustedFacetIDs
 * exposes directly.
 */
package com.cyvotec.naonpasslib.fido.gson.response;

import java.io.Serializable;
import java.util.List;

public class ResponseFacetIDs extends BaseResponse implements Serializable {
    public String           result;
    public String           resultMsg;
    public TrustedFacet     trustedFacets;

    /**
     * Returns the nested list itself, not a copy; throws NullPointerException when trustedFacets
     * was never set.
     */
    public List<String> getTrustedFacetIDs () {
        return trustedFacets.ids;
    }

    @Override
    public String toString() {
        return "FacetIDs{" +
                "result='" + result + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", trustedFacets=" + trustedFacets +
                '}';
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing ResponseFacetIDs.
     */
    class TrustedFacet {
        public String version;
        public List<String> ids;

        @Override
        public String toString() {
            return "TrustedFacet{" +
                    "version='" + version + '\'' +
                    ", ids=" + ids +
                    '}';
        }
    }
}
