package app.caldav;

/**
 * Thrown by CaldavClient when the DAV server refuses the user name and password (HTTP 401/403).
 * Unchecked, since the sync code declares only the checked exceptions of its JSON handling.
 */
public class AuthException extends RuntimeException {

    public AuthException(String message) {
        super(message);
    }
}
