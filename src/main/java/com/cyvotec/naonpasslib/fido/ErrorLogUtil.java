/*
 * Logs an exception by appending its string form straight after the tag, with no separator.
 */
package com.cyvotec.naonpasslib.fido;

import com.cyvotec.naonpasslib.fido.common.NAFidoLog;

public final class ErrorLogUtil {
    /**
     * 에러를 로그에 남기는 유틸리티
     */
    public static void logError(String tag, Exception e, NAFidoLog logger) {
        logger.log(tag + e);
    }
}
