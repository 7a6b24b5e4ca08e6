// Stand-in for the Facebook SDK 3.x HttpMethod (com.facebook): the method of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
