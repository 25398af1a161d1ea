/*
 * Callback through which dialogs report a request code and optional payload.
 */
package app.menu;

public interface ResultListener {
    void onResult(int requestCode, Object extra);
}
