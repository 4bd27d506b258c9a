/*
 * Supplies the fixed app id string that getAppId returns.
 */
package com.amazon.klite.authentication;

import unnamed.AuthenticationProvider;

public class MAPProvider extends AuthenticationProvider {
    @Override
    public final String getAppId() {
        return "YOUR_APP_ID";
    }
}
