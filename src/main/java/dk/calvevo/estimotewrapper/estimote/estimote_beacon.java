/*
 * Holds what is known about one beacon as plain fields with getters and setters and no logic of
 * its own: the cloud's name, region values, colour and battery life, then the MAC address, device
 * id and latest telemetry readings as they arrive. Every field starts null and stays null until
 * its setter runs, and nothing here checks, converts or derives a value.
 */
package dk.calvevo.estimotewrapper.estimote;

import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.util.UUID;

/**
 * A beacon resolved through the cloud, with the MAC address and device id learnt later and the
 * last telemetry packet of that device.
 */
public class estimote_beacon {
    private String name;
    private UUID proximityUUID;
    /**
     * Boxed, so null until set; compare two of these with equals, since == on Integer compares
     * identity for values outside the small cached range.
     */
    private Integer major;
    private Integer minor;
    private Color color;
    private Double batLife;
    /**
     * Null until a setter supplies it, so a beacon known only from the cloud has no MAC address
     * yet.
     */
    private String macAddress;
    private DeviceId deviceId;
    /**
     * The setter keeps the given Vector object itself; null until a telemetry reading is stored.
     */
    private EstimoteTelemetry.Vector acc;
    private EstimoteTelemetry.Vector mag;
    private Double pressure;
    private Double light;
    private Double temp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProximityUUID(UUID proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Double getBatLife() {
        return batLife;
    }

    public void setBatLife(Double batLife) {
        this.batLife = batLife;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    public EstimoteTelemetry.Vector getAcc() {
        return acc;
    }

    public void setAcc(EstimoteTelemetry.Vector acc) {
        this.acc = acc;
    }

    public EstimoteTelemetry.Vector getMag() {
        return mag;
    }

    public void setMag(EstimoteTelemetry.Vector mag) {
        this.mag = mag;
    }

    public Double getPressure() {
        return pressure;
    }

    public void setPressure(Double pressure) {
        this.pressure = pressure;
    }

    public Double getLight() {
        return light;
    }

    public void setLight(Double light) {
        this.light = light;
    }

    public Double getTemp() {
        return temp;
    }

    public void setTemp(Double temp) {
        this.temp = temp;
    }
}
