/*
 * Stands in for a hardware ATA channel on the SATA port: it reports an attached, idle device with
 * ready status, ignores register writes, reads registers as zero and completes every command with
 * success and no data.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

public class EmulatedChannel extends ATAChannel {

	public EmulatedChannel(ATAController controller, byte channelIndex) {
		super(controller, channelIndex);
		// The port is fixed to SATA whatever the controller or channel index.
		__Port = PortCommutation.SATA;
	}

	@Override
	public boolean IsDeviceAttached() {
		return true;
	}

	@Override
	public boolean IsCommandRunning() {
		return false;
	}

	@Override
	public void InitChannel(ATADeviceLocation deviceLocation) {
	}

	@Override
	public void Reset(ATADeviceLocation deviceLocation) {
	}

	@Override
	public ATAStatus GetStatusForMonitor(ATADeviceLocation deviceLocation) {
		return ATAStatus.ReadyStatus();
	}

	@Override
	public void WriteB(IDERegister register, byte value) {
	}

	@Override
	public byte ReadB(IDERegister register) {
		return 0;
	}

	@Override
	public void WriteW(IDERegister register, short value) {
	}

	@Override
	public short ReadW(IDERegister register, ATADeviceLocation deviceLocation) {
		return 0;
	}

	@Override
	public ATAStatus ReadStatusImmediate(ATADeviceLocation deviceLocation) {
		return ATAStatus.ReadyStatus();
	}

	@Override
	public ATAStatus ReadStatus(ATADeviceLocation deviceLocation) {
		return ATAStatus.ReadyStatus();
	}

	@Override
	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation deviceLocation, int identifyTimeout) {
		// Reports a detected disk with 512 zero bytes as identify data.
		return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, new byte[512]);
	}

	@Override
	public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection dataDirection, int totalTimeout, int msTimeoutDataTransfer) {
		// Succeeds with a zero count; registers, data and both timeouts are ignored.
		return new ATAResultWithData(ATAResult.ataOk, 0L);
	}

	@Override
	public ATAResultWithData ReadSectorDirect() {
		return new ATAResultWithData(ATAResult.ataOk, 0L);
	}

	@Override
	public int WriteSectorDirect(byte[] data) {
		// Returns 0 without reading data.
		return 0;
	}

}
