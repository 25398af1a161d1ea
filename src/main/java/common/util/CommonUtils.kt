/*
 * Small helpers for exceptions, boxed class lookup, hashing, sniffing text in an okio Buffer,
 * joining collections and starting a coroutine.
 */
package common.util

import okio.Buffer
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.reflect.KClass
import java.io.EOFException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Skips suppressing an exception into itself, which the Java method rejects.
 */
fun Throwable.addSuppressed(exception: Throwable): Unit {
	if (this !== exception) (this as java.lang.Throwable).addSuppressed(exception)
}

// Maps primitive classes to their boxed counterparts.
val <T : Any> KClass<T>.javaObjectType: Class<T>
	get() {
		val type = this.java
		if (!type.isPrimitive) return type
		@Suppress("UNCHECKED_CAST")
		return when (type.name) {
			"double" -> Class.forName("java.lang.Double")
			"int" -> Class.forName("java.lang.Integer")
			"byte" -> Class.forName("java.lang.Byte")
			"char" -> Class.forName("java.lang.Character")
			"long" -> Class.forName("java.lang.Long")
			"void" -> Class.forName("java.lang.Void")
			"boolean" -> Class.forName("java.lang.Boolean")
			"float" -> Class.forName("java.lang.Float")
			"short" -> Class.forName("java.lang.Short")
			else -> type
		} as Class<T>
	}

/**
 * Hashes the string's bytes in the platform default charset. Adding 0x100 before formatting keeps
 * leading zeros, so byte 0x0a gives "10a" and then "0a". Returns an empty string if SHA-256 is
 * unavailable.
 */
fun String.sha256Hex(): String = try {
	val md = MessageDigest.getInstance("SHA-256")
	md.update(this.toByteArray(Charset.defaultCharset()))
	val digest = md.digest()
	val hex = StringBuffer()
	digest.indices.forEach { i ->
		hex.append(Integer.toString((digest[i].toInt() and 0xff) + 0x100, 16).substring(1))
	}
	hex.toString()
} catch (e: NoSuchAlgorithmException) {
	e.printStackTrace()
	""
}

/**
 * Reads a copy of at most the first 64 bytes, leaving this buffer unread, and checks up to 16 code
 * points. Any control character that is not whitespace, or a code point cut off at the end, yields
 * false.
 */
fun Buffer.isProbablyUtf8(): Boolean {
	try {
		val prefix = Buffer()
		val byteCount = this.size.let { if (it > 64L) 64L else it }
		this.copyTo(prefix, 0L, byteCount)
		for (i in 0 until 16) {
			if (prefix.exhausted()) break
			val codePoint = prefix.readUtf8CodePoint()
			if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
				return false
			}
		}
		return true
	} catch (e: EOFException) {
		return false
	}
}

/**
 * Null elements add nothing but still get a separator, so [a, null, b] with "," gives a,,b; an
 * empty collection gives "".
 */
fun Collection<*>.joinWithSeparator(separator: String): String = with(this.iterator()) {
	if (!hasNext()) return@with ""
	val first = next()
	if (!hasNext()) return@with first?.toString() ?: ""
	StringBuilder(256).apply {
		first?.let { this.append(it.toString()) }
		while (hasNext()) {
			this.append(separator)
			next()?.let { this.append(it.toString()) }
		}
	}.toString()
}

/**
 * Starts the coroutine at once through its interceptor; anything thrown while starting is
 * delivered to completion as a failure.
 */
fun <R, T> (suspend R.() -> T).launchCoroutine(
	receiver: R,
	completion: Continuation<T>,
	cancellationHandler: ((Throwable) -> Any?)?,
	mask: Int
) {
	try {
		createCoroutineUnintercepted(receiver, completion).intercepted().resumeWith(Result.success(Unit))
	} catch (e: Throwable) {
		completion.resumeWith(Result.failure(e))
	}
}
