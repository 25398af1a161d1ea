package app.api

/**
 * Success, failure and timeout all receive the same ResponseInfo2 type.
 */
interface ResponseListener {

    /**
     * 응답
     */
    fun onResponse(responseInfo: ResponseInfo2)

    /**
     * 실패
     */
    fun onFailure(responseInfo: ResponseInfo2)

    /**
     * 타임아웃
     */
    fun onTimeout(responseInfo: ResponseInfo2)

}
