/*
 * Names the TOR indicator file for each address family; only IPv4 exists, and its file name is the
 * base name plus ".bin".
 */
package com.zoho.security.tip;

public enum TORType {

    IPV4("TOR_IPV4");


    private final String baseName;

    TORType(String baseName) {
        this.baseName = baseName;
    }

    public String getFileName() {
        return baseName + TIPAgentConstants.BIN_FILE_EXTENSION;
    }


}
