/*
 * Stand-in for the app's native library libnaonjni.so, which the tree does not ship: answers
 * NaonJNI.jgetDeviceUUID with this machine's id (/etc/machine-id, else the kernel's boot id) in
 * UUID form. Built by the Maven build with gcc for the tests.
 */
#include <jni.h>
#include <stdio.h>
#include <ctype.h>

static int read_hex_id(const char *path, char *hex, int size) {
	FILE *f = fopen(path, "r");
	int n = 0, c;
	if (f == NULL) return 0;
	while (n < size && (c = fgetc(f)) != EOF) {
		if (isxdigit(c)) hex[n++] = (char) tolower(c);
	}
	fclose(f);
	return n == size;
}

JNIEXPORT jstring JNICALL
Java_com_cyvotec_framework_jni_NaonJNI_jgetDeviceUUID(JNIEnv *env, jclass cls, jobject context) {
	char hex[32], uuid[37];
	if (!read_hex_id("/etc/machine-id", hex, 32) && !read_hex_id("/proc/sys/kernel/random/boot_id", hex, 32))
		return NULL;
	snprintf(uuid, sizeof(uuid), "%.8s-%.4s-%.4s-%.4s-%.12s", hex, hex + 8, hex + 12, hex + 16, hex + 20);
	return (*env)->NewStringUTF(env, uuid);
}
