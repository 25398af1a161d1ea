package com.cyvotec.framework.jni;

import android.content.Context;

public class NaonJNI {
	
	static {
		// The library loads once, when the class is first used; if it cannot be found,
		// UnsatisfiedLinkError is thrown there.
		System.loadLibrary("naonjni");
	}
	
	public static String getDeviceUUID(Context context) {
		// The native call is made without a Context.
		return jgetDeviceUUID(null);
	}

	private static native String jgetDeviceUUID(Context context);
}
