/*
 * Maps FIDO result codes to enum constants, each with a numeric code, a four-digit code text, a
 * default Korean message and a string resource id. The code text matches the hex digits of the
 * code, so 0x1003 pairs with "1003". parse turns such a text back into a constant and uses OX9999
 * for anything it does not list.
 */
package com.cyvotec.naonpasslib.fido.datastore

import com.cyvotec.naonpasslib.R
import com.cyvotec.naonpasslib.fido.common.NAFidoLog

/**
 * code is private, so callers can only reach codeText. codeText, errorMessage and errorMessageId
 * are var on shared enum constants, so any assignment changes that constant for every later user
 * in the process.
 */
enum class FidoError(
        private val code: Int,
        var codeText: String,
        var errorMessage: String,
        var errorMessageId: Int = 0
) {

    OX0000(           code = 0x0000, codeText = "0000", errorMessage = "성공", errorMessageId = 0),
    USER_CANCEL(      code = 0x1001, codeText = "1001", errorMessage = "사용자가 취소하였습니다.", errorMessageId = R.string.fido_err_user_cancelled),
    OX1003(           code = 0x1003, codeText = "1003", errorMessage = "생체인증이 등록되지 않았습니다.", errorMessageId = R.string.fido_err_1003),
    OX1004(           code = 0x1004, codeText = "1004", errorMessage = "로컬에 인증장치가 등록되지 않았습니다.", errorMessageId = R.string.fido_err_1004),
    OX1005(           code = 0x1005, codeText = "1005", errorMessage = "로컬 인증서 오류", errorMessageId = R.string.fido_err_1005),
    OX1006(           code = 0x1006, codeText = "1006", errorMessage = "토큰이 존재하지 않습니다.", errorMessageId = R.string.fido_err_1006),
    PATTERN_AUTH_COUNT(           code = 0x1010, codeText = "1010", errorMessage = "패턴이 5회이상 틀렸습니다. 잠시후 다시 시도해주세요!", errorMessageId = R.string.fido_err_pattern_auth_count),
    PIN_AUTH_COUNT(           code = 0x1011, codeText = "1011", errorMessage = "핀번호가 5회이상 틀렸습니다. 잠시후 다시 시도해주세요!", errorMessageId = R.string.fido_err_pin_auth_count),
    OX1100(           code = 0x1100, codeText = "1100", errorMessage = "허용된 인증장치가 아닙니다.", errorMessageId = R.string.fido_err_1100),
    //Fingerprint
    FP_NOT_ENROLL(        code = 0x2002, codeText = "2002", errorMessage = "지문이 등록되어 있지 않습니다.", errorMessageId = R.string.fido_err_fp_not_enroll),
    //지문 지원하지 않는 단말기
    FP_NOT_SUPPORTED(     code = 0x2003, codeText = "2003", errorMessage = "지문을 지원하지않는 단말기입니다.", errorMessageId = R.string.fido_err_fp_not_supported),
    //지문 최대 5회 횟수만 인증처리 시도 가능
    FP_LOCKOUT(          code = 0x2004, codeText = "2004", errorMessage = "지문이 5회이상 틀렸습니다. 30초 후 다시 시도해주세요!", errorMessageId = R.string.fido_err_fp_auth_count),
    //지문 최대 5회 횟수만 시도하여 틀렸을경우 영구적으로 초기화 해야 사용가능
    FP_LOCKOUT_PERMANENT( code = 0x2005, codeText = "2005", errorMessage = "지문센서가 사용 중지되었습니다. 잠금 해제 후 사용해주세요.", errorMessageId = R.string.fido_error_lockout_permanent),
    //FingerPrintSensors 취소
    FP_CANCELED(          code = 0x2006, codeText = "2006", errorMessage = "지문인증 장치 사용이 취소되었습니다.", errorMessageId = R.string.fingerprint_err_cancelled),
    //Server
    OX9998(           code = 0x9998, codeText = "9998", errorMessage = "서버접속이 원할하지 않습니다. 잠시후 다시 시도하여 주십시오", errorMessageId = R.string.fido_err_fp_9998),
    /**
     * Also serves as the fallback result of parse for unknown code texts.
     */
    OX9999(           code = 0x9999, codeText = "9999", errorMessage = "인증 중 오류가 발생하였습니다.", errorMessageId = R.string.fido_err_fp_9999)
    ;

    /**
     * Prints only codeText and errorMessage; the numeric code never appears.
     */
    override fun toString(): String {
        return "FidoError(codeText='$codeText', errorMessage='$errorMessage')"
    }

    companion object {
        fun parse(code: String): FidoError {
            // Logs the raw input before matching, so unmatched values can still be traced.
            NAFidoLog.log("parse code = $code")

            // Matching is exact string equality. "1100" maps to OX1100. "9998" has no branch, so
            // parse("9998") returns OX9999, not OX9998. Padded or spaced input such as " 1003"
            // also returns OX9999.
            return when(code) {
                "0000" -> OX0000
                "1001" -> USER_CANCEL
                "1003" -> OX1003
                "1004" -> OX1004
                "1005" -> OX1005
                "1006" -> OX1006
                "1010" -> PATTERN_AUTH_COUNT
                "1011" -> PIN_AUTH_COUNT
                "1100" -> OX1100
                "2002" -> FP_NOT_ENROLL
                "2003" -> FP_NOT_SUPPORTED
                "2004" -> FP_LOCKOUT
                "2005" -> FP_LOCKOUT_PERMANENT
                "2006" -> FP_CANCELED
                else -> OX9999
            }
        }
    }
}
