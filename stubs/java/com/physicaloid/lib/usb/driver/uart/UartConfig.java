package com.physicaloid.lib.usb.driver.uart;

/**
 * Stand-in for the Physicaloid USB serial library's UartConfig (the library is not served): the
 * serial line settings.
 */
public class UartConfig {
    public int baudrate;
    public int dataBits;
    public int stopBits;
    public int parity;
    public boolean dtrOn;
    public boolean rtsOn;

    public UartConfig(int baudrate, int dataBits, int stopBits, int parity, boolean dtrOn, boolean rtsOn) {
        this.baudrate = baudrate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.dtrOn = dtrOn;
        this.rtsOn = rtsOn;
    }
}
