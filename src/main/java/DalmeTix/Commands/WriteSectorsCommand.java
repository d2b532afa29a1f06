/*
 * Writes LBCount sectors of 512 bytes at LBA to a disk, taking the data from a pooled byte array,
 * a CopyBuffer or a caller's ByteBuffer. run() checks write protection, holds the channel command
 * lock, opens the device, stages the data into one ByteBuffer, calls DoWriteSectors and maps the
 * native return code to a DiskResult. IDE bridge disks have their packed code decoded and can be
 * failed by DarthVader's emulated damaged ranges. The outcome lands in __Result, which the finally
 * block rebuilds from diskResult.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.USB.USBDevice;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Pools.LargeByteArrayPool;

import java.nio.ByteBuffer;

public class WriteSectorsCommand extends ATADiskCommand {

	public WriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout) {
		super(device);
		__ByteData = byteData;
		__CopyBuffer = null;
		__DirectByteBuffer = null;
		Set(LBA,LBCount,timeout);
	}

	public WriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
		super(device);
		__ByteData = null;
		__CopyBuffer = copyBuffer;
		__DirectByteBuffer = null;
		Set(LBA,LBCount,timeout);
	}

	public WriteSectorsCommand(ATADisk device, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
		super(device);
		__ByteData = null;
		__CopyBuffer = null;
		__DirectByteBuffer = byteBuffer;
		Set(LBA,LBCount,timeout);
	}

	/**
	 * Shared by the constructors and by Set(CopyBuffer,...); it clears any earlier result so the
	 * object can be reused for another range.
	 */
	private void Set(long LBA, int LBCount, int timeout) {
		__IsNew = true;
		__Result = DiskResultWithData.CreateEmpty();
		__LBA = LBA;
		__LBCount = LBCount;
		__Timeout = timeout;
	}

	/**
	 * The caller owns a non-null return and must free it; null means write from byteBuffer
	 * directly.
	 */
	protected CopyBuffer AllocateTempCommonBufferIfNeeded(ByteBuffer byteBuffer) throws CopyBufferAllocationException
	{
		if (UseCommonBufferInsteadNative())
		{
			CopyBuffer tempCommonBuffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, __Disk); 
			tempCommonBuffer.FillBuffer(byteBuffer);
			return tempCommonBuffer;
		}
		return null;
	}

	/**
	 * Only a native CopyBuffer on a non-AHCI disk takes the temporary-buffer path; byte-array and
	 * direct ByteBuffer commands never do.
	 */
	protected boolean UseCommonBufferInsteadNative()
	{
		return (__CopyBuffer != null) && (__CopyBuffer.IsNative()) && !(__Disk instanceof AHCIDisk);
	}
	
	@Override
	protected ByteBuffer GetByteBuffer() {
		if (__DirectByteBuffer != null)
		{
			return __DirectByteBuffer;
		}
		else if (__CopyBuffer != null)
		{
			return __CopyBuffer.Buffer();
		}
		return super.GetByteBuffer();
	}

	@Override
	public void run() {
		DiskResult diskResult = DiskResult.Error;
		__Result = DiskResultWithData.CreateEmpty();
		// A write-protected source blocks writes unless the channel is the target; this return is
		// outside the try, so the zero-byte Error result stays.
		if (GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget())
		{
			AtolaLogger.Write("Write Sectors command blocked by Write Protection");
			__Result = DiskResultWithData.Create(DiskResult.Error, 0);
			return;
		}
		// For example, 256 sectors need 131072 bytes of buffer capacity.
		int transferSize = __LBCount * 512;
		int deviceId = -1;
		synchronized (__Disk.ChannelCommandLock())
		{
			try
			{
				try
				{
					deviceId = OpenDevice(false, true);
				}
				catch (Exception e)
				{
					AtolaLogger.WriteError(e);
					diskResult = DiskResult.Error;
					__Result = DiskResultWithData.Create(diskResult, 0);
					return;
				}
	
				ByteBuffer byteBuffer = GetByteBuffer();
	
				if (transferSize > byteBuffer.capacity())
				{
					throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
				}
	
				// Byte array data is copied into the command buffer and returned to the pool
				if (__CopyBuffer == null && __DirectByteBuffer == null)
				{
					byte[] byteData = __ByteData;
					byteBuffer.position(0);
					byteBuffer.put(byteData, 0, transferSize);
					LargeByteArrayPool.Free(byteData);
				}
				__Disk.Channel().TurnOnIRQ();
				int jniResult;
	
				// If allocation throws, the outer catch handles it and diskResult stays Error.
				CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(byteBuffer);
				try 
				{
					jniResult = __Disk.DoWriteSectors(tempCommonBuffer == null ? byteBuffer : tempCommonBuffer.Buffer(), deviceId, __Disk.LBA48Supported(), __LBA, __LBCount);
				} finally
				{
					// Same test as the allocation, so the temporary buffer is freed even when
					// DoWriteSectors throws.
					if (UseCommonBufferInsteadNative() && (tempCommonBuffer != null))
					{
						CopyBufferManager.Instance().Free(tempCommonBuffer);
					}
				}

				if (__Disk instanceof IDEBridgeDisk)
				{
					jniResult = ExtractResultForIDEBridge(jniResult);
					// false means only write-flagged emulated ranges count; an overlap forces -1
					// and the Error branch.
					if (DarthVader.IsRangeDestroyed(__Disk.Channel(), __LBA, __LBCount, false))
					{
						jniResult = -1;
					}
				}
	
				// 0 lets the status register decide Ok or Error, 1 is Timeout, and any other code
				// is Error recorded by SetErrorStatus.
				if (jniResult == 0)
				{
					ATAStatus status = __Disk.ReadStatusImmediate();
					diskResult = status.Error ? DiskResult.Error : DiskResult.Ok;
				}
				else if (jniResult == 1)
				{
					diskResult = DiskResult.Timeout;
				}
				else
				{
					diskResult = DiskResult.Error;
					SetErrorStatus();
				}
			}
			catch (Exception e)
			{
				AtolaLogger.WriteError(e);
				__Result = new DiskResultWithData(e);
			}
			finally
			{
				// Always runs, so the final result is built from diskResult. This replaces both
				// the early-return result and the exception result, which ends up as Error.
				DiskResultWithData result = new DiskResultWithData(diskResult, transferSize, __LBA, __LBCount);
				if (__Disk instanceof USBDevice)
				{
					result.SetOperationTime(((USBDevice) __Disk).LastOperationTime());
				}
				__Result = result;
			}
		}
	}

	public long LBA() {
		return __LBA;
	}

	public int LBCount() {
		return __LBCount;
	}

	public byte[] ByteData() {
		return __ByteData;
	}

	/**
	 * Keeps the earlier timeout; __DirectByteBuffer is left as it is, and GetByteBuffer checks it
	 * first.
	 */
	public void Set(CopyBuffer copyBuffer, long LBA, int LBCount)
	{
		if (copyBuffer == null)
		{
			throw new IllegalArgumentException("copyBuffer");
		}
		__ByteData = null;
		__CopyBuffer = copyBuffer;
		Set(LBA,LBCount,__Timeout);
	}

	public CopyBuffer CopyBuffer() {
		return __CopyBuffer;
	}
	
	/**
	 * Bit 16 set gives 1 (Timeout), e.g. 0x10000; otherwise the low two bytes build an ATAStatus
	 * whose Error flag keeps the raw code, else 0.
	 */
	public int ExtractResultForIDEBridge(int jniResult)
	{
		ATAStatus tempStatus = ATAStatus.Create((byte) (jniResult & 0xff), (byte) (jniResult >> 8));
		int result;
		if (((jniResult >> 16) & 1) == 1)
		{
			result = 1;
		} 
		else if (tempStatus.Error) 
		{
			result = jniResult;
		} 
		else 
		{
			result = 0;
		}
		return result;
	}

	protected long __LBA;
	protected int __LBCount;
	/**
	 * Each constructor sets one of these three data sources and nulls the other two.
	 */
	protected byte[] __ByteData;
	protected CopyBuffer __CopyBuffer;
	protected ByteBuffer __DirectByteBuffer;
}
