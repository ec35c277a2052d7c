/*
 * Keeps a copy of a list of regular expressions, empty when given null, and reports whether a
 * URI's host fully matches any of them. A URI without a host never matches.
 */
package com.branetro.fc.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class WhiteList {
    private List<String> whiteList = new ArrayList<>();

    WhiteList(List<String> whiteList) {
        this();
        setWhiteList(whiteList);
    }

    private WhiteList() {
    }

    private void setWhiteList(List<String> newWhiteList) {
        this.whiteList.clear();
        if (newWhiteList != null) {
            this.whiteList.addAll(newWhiteList);
        }
    }

    public boolean isInWhiteList(URI uri) {
        String path = uri.getHost();
        if (path == null) {
            return false;
        }
        for (String item : whiteList) {
            // Match regex
            if (path.matches(item)) {
                return true;
            }
        }
        return false;
    }
}
