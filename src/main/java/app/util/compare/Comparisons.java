package app.util.compare;

import java.util.Comparator;

/**
 * 비교 로직 유틸 모음
 */
public final class Comparisons extends Ordering {

    /**
     * null 허용 비교 수행
     *
     * @param left 비교 대상 A
     * @param right 비교 대상 B
     * @param <T> 비교 타입
     * @return 비교 결과
     */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<?>> int compareNullable(T left, T right) {
        // The same reference, including both null, returns 0 without calling compareTo.
        if (left == right) return 0;
        // Null orders before any non-null value.
        if (left == null) return -1;
        if (right == null) return 1;
        // The unchecked cast means mismatched types throw ClassCastException here.
        return ((Comparable<Object>) left).compareTo(right);
    }

    /**
     * 자연 정렬의 Comparator 반환
     *
     * @param <T> 비교 타입
     * @return Comparator 객체
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        // Every T gets the same shared instance, and both casts are unchecked.
        return (Comparator<T>) (Comparator) OrderingHolder.INSTANCE;
    }
}
