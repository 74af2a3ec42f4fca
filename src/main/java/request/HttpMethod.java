/*
 * Lists three HTTP request methods, GET, POST and DELETE, as enum constants.
 */
package request;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
