package app.api

/**
 * 기본 응답
 *
 * @constructor Create empty Base response listener
 */
abstract class BaseResponseListener : ResponseListener {
    /**
     * Unless overridden, a response is handled exactly as a failure.
     */
    override fun onResponse(responseInfo: ResponseInfo2) {
        onFailure(responseInfo)
    }

    override fun onFailure(responseInfo: ResponseInfo2) {
        throw NullPointerException()
    }

}
