// Stand-in for the OAuth 1.0 library, which no registry serves; see README.md.
package com.branerix.erpln.utils.oauth10;

/**
 * Stand-in for the OAuth 1.0 library that no registry serves: the outcome of one signature check.
 */
public enum AuthorizationStatus {
    OK, REFUSED;

    public boolean isOk() {
        return this == OK;
    }
}
