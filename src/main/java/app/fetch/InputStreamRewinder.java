/*
 * Wraps an input stream in a buffered stream that borrows its buffer from an array pool and is
 * marked at its start, so a consumer can read ahead and later return to the first byte. The nested
 * factory builds one per incoming stream, all sharing the factory's pool, and release hands the
 * buffer back.
 */
package app.fetch;

import a1.RecyclableBufferedInputStream;
import t0.ArrayPool;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamRewinder implements Rewinder<InputStream> {
    private final RecyclableBufferedInputStream stream;

    public static final class Factory implements Rewinder.Factory<InputStream> {
        private final ArrayPool arrayPool;

        public Factory(ArrayPool arrayPool) {
            this.arrayPool = arrayPool;
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public Rewinder<InputStream> build(InputStream inputStream) {
            return new InputStreamRewinder(inputStream, this.arrayPool);
        }
    }

    InputStreamRewinder(InputStream inputStream, ArrayPool arrayPool) {
        this.stream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        // Allow rewinding over the first 5 MB read from the stream
        this.stream.mark(5242880);
    }

    @Override
    public InputStream rewind() throws IOException {
        // Reset moves the read position back to the mark set in the constructor, so each rewind
        // hands out the same stream positioned at its start.
        this.stream.reset();
        return this.stream;
    }

    @Override
    public void release() {
        // Returns the borrowed buffer to the pool supplied through the factory.
        this.stream.release();
    }
}
