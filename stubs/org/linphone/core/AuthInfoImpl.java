// Stand-in for the org.linphone.core SDK: credentials kept by the core (our own code, no media, no network).
package org.linphone.core;

/** Credentials as given; the stand-in never sends them anywhere. */
final class AuthInfoImpl implements AuthInfo {
    final String username;
    final String userid;
    final String passwd;
    final String ha1;
    final String realm;
    final String domain;

    AuthInfoImpl(String username, String userid, String passwd, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.passwd = passwd;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }
}
