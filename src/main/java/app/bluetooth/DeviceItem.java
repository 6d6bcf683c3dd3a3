package app.bluetooth;

/**
 * One row of the Bluetooth screen's lists: a device and the status shown under its name (none
 * when null).
 */
public class DeviceItem {
    public String name;
    public String address;
    public String status;

    public DeviceItem(String name, String address, String status) {
        this.name = name;
        this.address = address;
        this.status = status;
    }
}
