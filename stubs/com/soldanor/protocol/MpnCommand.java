/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a client's MPN request, as the client protocol parses it: a command name
 * and its parameters.
 */
package com.soldanor.protocol;

import java.util.Map;

public class MpnCommand {

    private final String name;
    private final Map<String, String> params;

    public MpnCommand(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public boolean isDeviceRegistration() {
        return name.equals("register");
    }

    public boolean isActivation() {
        return name.equals("activate");
    }

    public boolean isModification() {
        return name.equals("modify");
    }

    public boolean isDeactivation() {
        return name.equals("deactivate") || name.equals("inquire");
    }

    public boolean isDeviceOperation() {
        return name.equals("suspend") || name.equals("reset");
    }

    public String getPlatform() {
        return params.get("platform");
    }

    public String getApplicationId() {
        return params.get("app");
    }

    public String getDeviceToken() {
        return params.get("token");
    }

    public String getNewDeviceToken() {
        return params.get("newToken");
    }

    public String getDeviceId() {
        return params.get("device");
    }

    public String getSubscriptionId() {
        return params.get("sub");
    }

    public String getCoalescing() {
        return params.get("coalescing");
    }

    public String getTrigger() {
        return params.get("trigger");
    }

    public String getNotificationFormat() {
        return params.get("format");
    }

    public String getStatusFilter() {
        return params.get("status");
    }
}
