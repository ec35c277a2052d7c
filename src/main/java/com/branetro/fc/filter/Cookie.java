/*
 * Identifies a filter by its numeric id, along with a MAC address and an optional access point id,
 * in the string form id@mac or id@mac@ap. Equality and hashing use the filter id alone.
 */
package com.branetro.fc.filter;

import java.io.UnsupportedEncodingException;

public class Cookie {
    private final int filterId;
    private final String macAddress;
    private final String accessPointID;

    public Cookie(final int filterId, final String macAddress, final String accessPointId) {
        this.filterId = filterId;
        this.macAddress = macAddress;
        this.accessPointID = accessPointId;
    }

    @Override
    public String toString() {
        return accessPointID == null ? "" + filterId + "@" + macAddress: "" + filterId + "@" + macAddress + "@" + accessPointID;
    }

    @Override
    public boolean equals(final Object rhs) {
        // Cookies with the same filter id are equal even if their MAC or access point differ.
        return rhs == this || (rhs instanceof Cookie && ((Cookie)rhs).filterId == this.filterId);
    }

    @Override
    public int hashCode() {
        return filterId;
    }

    /**
     * The input is URI-decoded and split on "@". For example, "7@aa@ap1" gives id 7, MAC "aa" and
     * access point "ap1". Any token count other than three uses only the first two tokens, with no
     * access point. A single token throws ArrayIndexOutOfBoundsException, and a non-numeric id
     * throws NumberFormatException.
     */
    public static Cookie decode(String cookieString) throws UnsupportedEncodingException {
        String decodedCookieString = VerdictUtils.decodeURIComponent(cookieString);
        String[] tokens = decodedCookieString.split("@");
        if (tokens.length == 3) {
            return new Cookie(Integer.parseInt(tokens[0], 10), tokens[1], tokens[2]);
        }

        return new Cookie(Integer.parseInt(tokens[0], 10), tokens[1], null);
    }

    public int getFilterId() {
        return filterId;
    }
}
