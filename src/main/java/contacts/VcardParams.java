package contacts;

import android.content.ContentProviderOperation.Builder;

/**
 * Puts one int column of a data row together with the row's mimetype.
 */
public class VcardParams {

	public static Builder withIntValue(int value, Builder builder, String key, String mimeKey, String mimeType) {
		return builder.withValue(key, value).withValue(mimeKey, mimeType);
	}
}
