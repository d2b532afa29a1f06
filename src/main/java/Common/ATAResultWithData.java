/*
 * Holds one command's outcome. The result, time, transferred size and data are fixed at
 * construction. Four shadow registers stay 0 until SetShadowRegisters copies in the device's
 * answer. IsOK, IsTimeout and IsError split the results so that each result falls in exactly one
 * group.
 */
package Common;

import Common.Enums.ATAResult;

/**
 * The outcome of an ATA command: its result, time, transferred size (SectorInfo), data and the
 * shadow registers that the device answered with.
 */
public class ATAResultWithData {
    /**
     * Shared empty array, so Data() is never null: the data constructor swaps a null for it and
     * the other constructors always use it.
     */
    private static final byte[] NO_DATA = new byte[0];

    private final ATAResult __Result;
    private final long __Time;
    private final long __SectorInfo;
    private final byte[] __Data;
    private int __Feature;
    private long __LBA;
    private int __SectorCount;
    private int __Device;

    public ATAResultWithData(ATAResult result, long time) {
        this(result, time, 0L, NO_DATA);
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo) {
        this(result, time, sectorInfo, NO_DATA);
    }

    /**
     * Time is 0 here; this overload differs from the (result, time, sectorInfo) one only by its
     * byte[] third argument.
     */
    public ATAResultWithData(ATAResult result, long sectorInfo, byte[] data) {
        this(result, 0L, sectorInfo, data == null ? NO_DATA : data);
    }

    private ATAResultWithData(ATAResult result, long time, long sectorInfo, byte[] data) {
        __Result = result;
        __Time = time;
        __SectorInfo = sectorInfo;
        __Data = data;
    }

    public static ATAResultWithData Error() {
        return new ATAResultWithData(ATAResult.ataERR, 0L);
    }

    public ATAResult Result() {
        return __Result;
    }

    public boolean IsOK() {
        return __Result == ATAResult.ataOk;
    }

    public boolean IsTimeout() {
        return __Result == ATAResult.ataRDYTimeout || __Result == ATAResult.ataDRQTimeout;
    }

    /**
     * With the current enum this is ataERR alone.
     */
    public boolean IsError() {
        return !IsOK() && !IsTimeout();
    }

    public long Time() {
        return __Time;
    }

    public long SectorInfo() {
        return __SectorInfo;
    }

    public byte[] Data() {
        return __Data;
    }

    public long LBA() {
        return __LBA;
    }

    public int Feature() {
        return __Feature;
    }

    public int SectorCount() {
        return __SectorCount;
    }

    public int Device() {
        return __Device;
    }

    public void SetShadowRegisters(int feature, long lba, int sectorCount, int device) {
        __Feature = feature;
        __LBA = lba;
        __SectorCount = sectorCount;
        __Device = device;
    }
}
