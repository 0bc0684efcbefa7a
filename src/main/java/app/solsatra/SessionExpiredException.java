/*
 * Package-private checked exception with a fixed 401 session-expired message.
 */
package app.solsatra;

class SessionExpiredException extends Exception {
    SessionExpiredException() { super("401 Unauthorized – session expired"); }
}
