package com.jaldevia.wifi.led.bulb;

// The default router that the bulbs are joined to.
public class RouterEntry {
    private String ssid;
    private String password;

    /**
     * DeviceDatabase builds these from the routers table, ssid then password.
     */
    public RouterEntry(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
