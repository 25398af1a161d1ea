package typetoken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import types.TypeUtil;

/**
 * Captures a generic {@link Type} together with its raw class.
 */
public class TypeToken<T> {

	final Type type;
	final Class<? super T> rawType;
	final int hash;

	/**
	 * Constructs a new type literal. Derives represented class from type parameter.
	 * <p>
	 * Clients create an empty anonymous subclass. Doing so embeds the type parameter in the anonymous class's type
	 * hierarchy so we can reconstitute it at runtime despite erasure.
	 */
	@SuppressWarnings("unchecked")
	protected TypeToken() {
		Type superclass = getClass().getGenericSuperclass();
		// A subclass created without a type argument has a plain Class superclass and no type to
		// capture.
		if (superclass instanceof Class) {
			throw new RuntimeException("Missing type parameter.");
		}
		// Uses the first type argument, and canonicalizing it lets equals compare tokens built
		// from different Type implementations.
		this.type = TypeUtil.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
		this.rawType = (Class<? super T>) TypeUtil.getRawType(this.type);
		// The hash is computed once because the type never changes after construction.
		this.hash = this.type.hashCode();
	}

	/** Create a new instance for a fixed class - i.e. parameter T is a {@link Class}. */
	public static <T> TypeToken<T> of(Class<T> type) {
		return new TypeToken<T>(type);
	}

	/**
	 * The result is wildcard-typed because the static type isn't known at compile time.
	 */
	public static TypeToken<?> ofType(Type type) {
		return new TypeToken<>(type);
	}

	public final Class<? super T> getRawType() {
		return rawType;
	}

	public final Type getType() {
		return type;
	}

	/** Check if this token matches another by type. */
	@Override
	public final boolean equals(Object o) {
		// Compares the canonical types only, since rawType is derived from type.
		return o instanceof TypeToken<?> && TypeUtil.typesEqual(type, ((TypeToken<?>) o).type);
	}

	/** Compute hashcode for type based on the hash of it's backing {@link Type} value. */
	@Override
	public final int hashCode() {
		return hash;
	}

	@Override
	public final String toString() {
		return TypeUtil.typeToString(type);
	}

	/**
	 * Rejects null with NullPointerException before canonicalizing.
	 */
	TypeToken(Type type) {
		Objects.requireNonNull(type);
		this.type = TypeUtil.canonicalize(type);
		this.rawType = (Class<? super T>) TypeUtil.getRawType(this.type);
		this.hash = this.type.hashCode();
	}
}
