package common.util

import c6.f_2
import kotlin.reflect.KClass
import java.io.EOFException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import l4.g_2

/**
 * Self-suppression is skipped because java.lang.Throwable.addSuppressed throws
 * IllegalArgumentException when passed itself.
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
			"double" -> java.lang.Double::class.java
			"int" -> java.lang.Integer::class.java
			"byte" -> java.lang.Byte::class.java
			"char" -> java.lang.Character::class.java
			"long" -> java.lang.Long::class.java
			"void" -> java.lang.Void::class.java
			"boolean" -> java.lang.Boolean::class.java
			"float" -> java.lang.Float::class.java
			"short" -> java.lang.Short::class.java
			else -> type
		} as Class<T>
	}

/**
 * Bytes come from the platform default charset, so non-ASCII input may hash differently where that
 * charset differs. Returns "" if SHA-256 is unavailable.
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

fun f_2.isProbablyUtf8(): Boolean {
	try {
		val prefix = f_2()
		// Copies at most 64 bytes.
		val byteCount = this.T().let { if (it > 64L) 64L else it }
		this.i(prefix, 0L, byteCount)
		// Checks at most 16 code points. Any non-whitespace control character, or an EOFException,
		// gives false.
		for (i in 0 until 16) {
			if (prefix.E()) break
			val codePoint = prefix.R()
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
 * Null elements add no text, but their separators are still written. An empty collection gives ""
 * and a single element skips the buffer.
 */
fun Collection<*>.joinWithSeparator(separator: String): String = with(this.iterator()) {
	if (!hasNext()) return@with ""
	val first = next()
	if (!hasNext()) return@with first?.toString() ?: ""
	e6.a_2(256).apply {
		first?.let { this.a(it.toString()) }
		while (hasNext()) {
			this.a(separator)
			next()?.let { this.a(it.toString()) }
		}
	}.toString()
}

fun <R, T> w4.p_2<R, o4.d_2<T>, Any?>.launchCoroutine(
	receiver: R,
	completion: o4.d_2<T>,
	cancellationHandler: w4.l_2<Throwable, Any?>?,
	mask: Int
) {
	try {
		kotlinx.coroutines.internal.f_2.b(p4.b_2.b(p4.b_2.a(this, receiver, completion)), l4.l_2.a, null)
	} catch (e: Throwable) {
		// Failures while starting go to completion instead of being thrown to the caller.
		completion.a(g_2.a(e))
	}
}
