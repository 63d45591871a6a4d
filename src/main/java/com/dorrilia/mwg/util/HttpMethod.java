/*
 * The three HTTP request methods that callers choose from.
 */
package com.dorrilia.mwg.util;

/**
 * Enumeration type of HTTP methods.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
