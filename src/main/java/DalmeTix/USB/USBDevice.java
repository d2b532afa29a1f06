package DalmeTix.USB;

public interface USBDevice {
    long LastOpeationTime();
}
