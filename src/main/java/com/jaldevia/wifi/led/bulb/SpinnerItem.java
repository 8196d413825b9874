package com.jaldevia.wifi.led.bulb;

// One row of the bulbs spinner: a bulb's name and whether it is ticked.
public class SpinnerItem {
    /**
     * title stays null and checked stays false until the setters run.
     */
    private String title;
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
