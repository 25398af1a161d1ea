package app.message;

import android.os.Bundle;

public final class BundleFactory {

    /**
     * This method returns a Bundle object consisting of data type as String and with KeyValue.
     * @Param : key, value - String Data type
     * @return : Bundle object.
     */
    public static Bundle createBundle(String key, String value) {
        // Each call returns a new Bundle that holds only this one string entry.
        Bundle data = new Bundle();
        data.putString(key, value);
        return data;
    }
}
