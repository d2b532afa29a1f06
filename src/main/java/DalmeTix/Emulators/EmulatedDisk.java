/*
 * Emulates a disk with no stored data: each read or write sleeps for a fixed operation time, then
 * asks a BehaviorBase for the DiskResult. Create builds minimal identify data holding the sector
 * count, constructs the disk as master and installs it on the channel. Reads hand back a freshly
 * allocated common CopyBuffer sized to the block, zero-filled unless disabled, which the caller
 * then owns. The static factories differ only in the behavior they pass and whether reads
 * zero-fill.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWriteable;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;

import com.google.common.base.Preconditions;

public class EmulatedDisk extends ATADevice implements ReadWriteable {
	
	private final int __OperationTime;
	private final BehaviorBase __Behavior;
	private final byte[] __Zeroes;
	private final boolean __FillBufferInReadSectors;
	
	public EmulatedDisk(BehaviorBase behavior, ATAChannel channel, byte[] identifyData, int operationTime, boolean fillBufferInReadSectors) {
		super(channel, ATADeviceLocation.dlMaster, 0, identifyData);
		Preconditions.checkNotNull(behavior);
		__Behavior = behavior;
		__OperationTime = operationTime;
		__Zeroes = new byte [2*1024*1024]; 
		
		__FillBufferInReadSectors = fillBufferInReadSectors;
		
	}

	@Override
	public void Uninstall() {
	}

	@Override
	public void Stop() {
	}

	@Override
	public void Reset() {
		AtolaLogger.Write("Resetting device " +toString());
		
	}

	@Override
	public DiskResultWithData Write(CopyBuffer data, long lba, int sectorCount, int timeout) throws ATADeviceException {
		Helper.ThreadSleep(__OperationTime);
		DiskResult diskResult = __Behavior.GetWriteResult(lba, sectorCount, timeout);
		return DiskResultWithData.Create(diskResult, sectorCount*512);
	}

	/**
	 * Absolute 8-byte writes clear just the block's bytes without moving position; 4 sectors are
	 * 2048 bytes and 256 putLong calls. Capacity must cover that length or limit() throws
	 * IllegalArgumentException.
	 */
	private void FillBufferWithZeroes(Block block, CopyBuffer result){
		int length = block.LBCountAsInt()*512;
		result.Buffer().limit(length ); 
		result.Buffer().rewind();
		
		for (int offset = 0; offset < length; offset+=8){
			result.Buffer().putLong(offset, 0);
		}
	}
	
	@Override
	public CopyBuffer Read(Block block, IOMode ioMode,
			int timeout, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException {
		try{
			Helper.ThreadSleep(__OperationTime);
			// Allocation count is 2 when useTwoAllocationCount is set, else 1, and the owner is
			// the calling thread.
			CopyBuffer result = CopyBufferManager.Instance().AllocateCommonBuffer(useTwoAllocationCount ? 2 : 1, Thread.currentThread());
			if (__FillBufferInReadSectors){
				FillBufferWithZeroes(block, result);
			}
			// Read-long requests skip the behavior and report Ok.
			DiskResult diskResult = useReadLong ? DiskResult.Ok : __Behavior.GetReadResult(block.LBA(), block.LBCountAsInt(), timeout);
			result.Setup(DiskResultWithData.Create(diskResult, block.LBCountAsInt()*512), block.LBCountAsInt()*512);
			// Rewind and limit leave exactly the block's bytes visible to the reader.
			result.Buffer().rewind();
			result.Buffer().limit(block.LBCountAsInt()*512);
			return result;
		}catch(CopyBufferAllocationException ex){
			AtolaLogger.Write(ex);
		}
		return null;
	}

	@Override
	public void SetPower(boolean on) {
	}

	@Override
	public ATAResult WaitRDY(int millisecondsTimeout) {
		return ATAResult.ataOk;
	}

	public static final EmulatedDisk Create(BehaviorBase behavior, ATAChannel channel, long lbCount, int operationTime) {
		return Create(behavior, channel, lbCount, operationTime, true);
	}

	public static final EmulatedDisk Create(BehaviorBase behavior, ATAChannel channel, long lbCount, int operationTime, boolean fillBufferInReadSectors) {
		byte[] identifyData = new byte[512];
		// Sets bit 2 (value 4) of byte 167; the other bytes stay zero except the count below.
		identifyData[167] |= 4;

		// Stores lbCount little-endian in bytes 200 to 207; e.g. 0x1000 puts 0x10 in byte 201 and
		// zero in the rest.
		int shift = 0;
		for (int i = 200; i <= 207; i++)
		{
			identifyData[i] = (byte) ((lbCount >> shift) & 0xFF);
			shift += 8;
		}

		EmulatedDisk result = new EmulatedDisk(behavior, channel, identifyData, operationTime, fillBufferInReadSectors);
		
		// The new disk becomes the channel's master device as a side effect.
		channel.SetMasterDevice(result);
		return result;
	}

	public static EmulatedDisk CreateDiskForBenchmark(ATAChannel channel, long lbCount, int operationTime) {
		// Benchmark disks pass false, so Read does not clear its buffers.
		return Create(new GoodDiskBehavior(), channel, lbCount, operationTime, false);
	}
	
	public static EmulatedDisk CreateGoodDisk(ATAChannel channel, long lbCount, int operationTime) {
		return Create(new GoodDiskBehavior(), channel, lbCount, operationTime);
	}

	public static EmulatedDisk CreateWithReadErrors(ATAChannel channel, long lbCount, int operationTime, long... lbasWithErrorResult) {
		return Create(new ErrorReadBehavior(lbasWithErrorResult), channel, lbCount, operationTime);
	}

	public static EmulatedDisk CreateWithWriteErrors(ATAChannel channel, long lbCount, int operationTime, long... lbasWithErrorResult) {
		return Create(new ErrorWriteBehavior(lbasWithErrorResult), channel, lbCount, operationTime);
	}

	public static EmulatedDisk CreateWithTimeouts(ATAChannel channel, long lbCount, int operationTime) {
		return Create(new TimeoutBehavior(operationTime), channel, lbCount, operationTime);
	}
	
	public static EmulatedDisk CreateCustom(ATAChannel channel, long lbCount, int operationTime, long... lbasWithErrorResult) {
		return Create(new ErrorWithTimeoutBehavior(operationTime, lbasWithErrorResult), channel, lbCount, operationTime);
	}
}
