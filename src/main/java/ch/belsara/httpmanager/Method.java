/*
 * Fixed set of HTTP verbs a queued request can carry.
 */
package ch.belsara.httpmanager;

public enum Method {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH
}
