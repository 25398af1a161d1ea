package com.cyvotec.naonpasslib.fido.gson.response;

import java.io.Serializable;

/**
 * Common type of the FIDO server replies. Each reply declares its own result fields.
 */
public class BaseResponse implements Serializable {
}
