/*
 * Holds the byte counters, a last date and a quantity for one named interface, starting at zero,
 * with each getter and setter synchronized on the instance so threads share one consistent view of
 * each field.
 */
package com.renmeza.statslibrary.backend;

public class InterfaceStats {

    /**
     * Set only by the constructor and never changed afterwards, since no setter exists.
     */
    private String interfaceName = null;

    private long bytesReceived = 0;

    private long bytesSent = 0;

    private long lastDate = 0;

    private long quantity = 0;

    /**
     * Counters start at zero until a caller stores values through the setters.
     */
    public InterfaceStats(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public synchronized long getBytesSent() {
        return bytesSent;
    }

    public synchronized long getBytesReceived() {
        return bytesReceived;
    }

    public synchronized long getLastDate() {
        return lastDate;
    }

    public synchronized long getQuantity() {
        return quantity;
    }

    public synchronized void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public synchronized void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public synchronized String getInterfaceName() {
        return interfaceName;
    }

    public synchronized void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    public synchronized void setQuantity(long quantity) {
        this.quantity = quantity;
    }

}
