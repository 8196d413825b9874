package com.jaldevia.wifi.led.bulb;

// A stored bulb: the name of its network and its password.
public class BulbDevice {
    private String name;
    private String password;

    /**
     * DeviceDatabase builds these from the name and password columns, in that order.
     */
    public BulbDevice(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
