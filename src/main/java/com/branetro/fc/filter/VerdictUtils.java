/*
 * A static wrapper over `URLDecoder`. Note that '+' decodes to a space, unlike JavaScript's
 * `decodeURIComponent`.
 */
package com.branetro.fc.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decodes a URL-encoded string using UTF-8.
 */
public class VerdictUtils
{
    public static String decodeURIComponent(String decoded) throws UnsupportedEncodingException
    {
        return URLDecoder.decode(decoded, "UTF-8");
    }
}
