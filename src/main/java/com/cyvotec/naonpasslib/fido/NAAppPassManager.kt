package com.cyvotec.naonpasslib.fido

/**
 * File-level vars, so every caller in the process shares and can reassign them.
 */
var _globalAppCode: String = "GWMOBL"
var _globalLog: Boolean =  false
