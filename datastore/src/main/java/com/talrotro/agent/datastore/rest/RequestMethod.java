/*
 * HTTP request methods as named constants, from GET through TRACE.
 */
package com.talrotro.agent.datastore.rest;

public enum RequestMethod {
    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    TRACE
}
