/*
 * Holds the fields read from a decrypted register document, plus the refreshed token and its
 * expiry.
 */
package com.welmerex.mobiark.sso_v2;

import com.welmerex.mobiark.sso_v2.util.DomElement;

public class RegisterInfo {
    public DomElement register;
    public String    account;
    public String    password;
    public String    esn;
    public String    token;
    public String    tokentimeout;
}
