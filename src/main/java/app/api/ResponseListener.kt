package app.api

/**
 * onSuccess, onResponse and onFailure all receive the same ResponseInfo2 type.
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
     * 성공
     */
    fun onSuccess(responseInfo: ResponseInfo2)

}
