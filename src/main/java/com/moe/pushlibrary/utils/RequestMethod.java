/*
 * HTTP methods RestClient.Execute sends; POST also writes the JSON body.
 */
package com.moe.pushlibrary.utils;

public enum RequestMethod {
    GET, POST
}
