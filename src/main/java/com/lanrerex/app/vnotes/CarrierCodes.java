/*
 * Keeps a lazily created singleton list of named entries. Each entry pairs an activate code that
 * embeds a configured string with a fixed deactivate code. getInstance fills the list on first
 * use, and findCarrier searches it by name in insertion order, ignoring case.
 */
package com.lanrerex.app.vnotes;

import app.config4.ConfigManager;

import java.util.Vector;

public class CarrierCodes {


    class CarrierEntry {
        CarrierEntry(String name, String activate, String deactivate) {
            this.name = name;
            this.activateCode = activate;
            this.deactivateCode = deactivate;
        }

        public String name;
        public String activateCode;
        public String deactivateCode;
    }


    private void loadCarriers() {

        // Emptying the list first means a repeated load replaces the entries instead of appending
        // duplicates.
        carriers.removeAllElements();

        // The configured string is read on each load, with a fixed fallback when unset; every
        // activate code below embeds it.
        String vmail = ConfigManager.getInstance()
                                    .getStringOr(263, 0, "15555550100");

        CarrierEntry carrier = new CarrierEntry("Sprint", "*28" + vmail, "*38");
        carriers.add(carrier);
        carrier = new CarrierEntry("T-mobile", "**004*" + vmail + "%23", "%23%23004%23");
        carriers.add(carrier);
        carrier = new CarrierEntry("Verizon", "*71" + vmail, "*73");
        carriers.add(carrier);
        carrier = new CarrierEntry("ATT", "*004*" + vmail + "%23", "%23%23004%23");
        carriers.add(carrier);
        carrier = new CarrierEntry("Boost", "*28" + vmail, "*38");
        carriers.add(carrier);
        carrier = new CarrierEntry("Virgin", "*28" + vmail, "*38");
        carriers.add(carrier);
    }

    /**
     * Public and mutable, so outside code can change the list that findCarrier searches.
     */
    public Vector<CarrierEntry> carriers = new Vector<CarrierEntry>();

    public static CarrierCodes getInstance() {
        // loadCarriers runs only when the instance is first created, so later config changes are
        // not picked up.
        if (instance == null) {
            instance = new CarrierCodes();
            instance.loadCarriers();
        }
        return instance;
    }// getInstance()


    public CarrierEntry findCarrier(String name) {

        if (carriers != null) {
            int count = carriers.size();
            for (int i = 0; i < count; ++i) {
                // A name that differs only in case matches; a null name makes compareToIgnoreCase
                // throw, and among duplicate names the first one added wins.
                if (carriers.elementAt(i).name.compareToIgnoreCase(name) == 0) {
                    return (CarrierEntry) carriers.elementAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Public static field; only getInstance assigns it here.
     */
    public static CarrierCodes instance;
}
