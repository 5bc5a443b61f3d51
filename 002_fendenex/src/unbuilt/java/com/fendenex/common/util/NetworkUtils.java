/*
 * Validation helpers that return false, rather than throwing, for null, blank or unparseable
 * input.
 */
package com.fendenex.common.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class NetworkUtils {
    public static boolean ipAddressIsValid(String ip) {
        boolean isValid = false;

        try {
            if (!StringUtils.isNullOrBlank(ip)) {
                // getByName also accepts host names and may do a DNS lookup, so a name that
                // resolves counts as valid too.
                InetAddress.getByName(ip);
                isValid = true;
            }
        } catch (UnknownHostException e) {

        }
        return isValid;
    }

    public static boolean isValidURL(String url) {
        boolean isValid = false;

        try {
            if (!StringUtils.isNullOrBlank(url)) {
                // The URL constructor only checks the syntax and that a handler exists for the
                // protocol. It opens no connection.
                new URL(url);
                isValid = true;
            }
        } catch (MalformedURLException e) {

        }
        return isValid;
    }
}
