/*
 * Drives a disk attached to an AHCI channel by turning sector reads, writes, verifies and
 * native-max queries into single ATA commands sent as FIS requests through AHCIChannel. Reads and
 * writes pick an LBA28 or LBA48 opcode from the disk's LBA48 support. When an LBA28 opcode has to
 * move more than 256 sectors, the request is split into portions that share one stopwatch-based
 * timeout budget. Before any transfer, DarthVader.IsRangeDestroyed is consulted, and when it
 * reports the range, an error result is returned without issuing the command. The ByteBuffer-based
 * entry points borrow the channel's native CopyBuffer through RunWithNativeBuffer and reduce the
 * detailed result to an int code.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.Commands.AHCIReadSectorsCommand;
import DalmeTix.Commands.AHCIWriteSectorsCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class AHCIDisk extends ATADisk {
  
  public static final int PRE_READ_WRITE_TIMEOUT = 5000;
  
  private final String __DeviceLetters;
  private final CopyBuffer __TemporaryReadBuffer;
  
  /**
   * The disk is always placed as master, and SetCommandFactory(this) routes command creation
   * through the factory overrides below. The temporary read buffer is one copy-buffer unit, which
   * is enough for the 4096-sector limit that DoReadWithResult enforces.
   */
  public AHCIDisk(ATAChannel channel, byte[] identifyData) {
    super(channel, ATADeviceLocation.dlMaster, -1, identifyData);
    this.__DeviceLetters = "";
    this.SetCommandFactory(this);
    this.__TemporaryReadBuffer = new CopyBuffer(CopyBufferManager.UNIT_SIZE);
  }
  
  // LBA28 commands move at most 256 sectors at once, so larger requests are split into portions.
  private ATAResultWithData ReadInPortions(byte ataCommand, CopyBuffer buffer, long LBA, int LBCount, int timeout) {
    // Example for LBCount 600: the portions are 256, 256 and 88 sectors, at byte offsets 0, 131072
    // and 262144, for a total transfer of 307200 bytes.
    AHCIChannel channel = this.AHCIChannel();
    long lba = LBA;
    // Calculate offset with sector counts.
    int offset = 0;
    int readSectors = 0;
    long stopwatchTime = 0;
    
    int transferSize = LBCount * 512;
    
    // The shared temporary buffer is reset for each call, so two reads on this disk must not
    // overlap.
    this.__TemporaryReadBuffer.Buffer().rewind();
    this.__TemporaryReadBuffer.SetSize(transferSize);
    
    Stopwatch sw = Stopwatch.createStarted();
    try {
      while (readSectors < LBCount) {
        int sectorsToRead = Math.min(256, LBCount - readSectors);
        int portionSize = sectorsToRead *  512;
        // Each portion gets only the time still left in the budget: with a 5000 ms timeout and
        // 1200 ms used, the next portion is given 3800 ms.
        ATAResultWithData res = DarthVader.IsRangeDestroyed(this.AHCIChannel(), LBA, LBCount, true) ? ATAResultWithData.Error() : channel.RunFisRead(ataCommand, buffer, lba, sectorsToRead, offset, portionSize, (int)(timeout - stopwatchTime));
        stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);
        if (!res.IsOK()) {
          return res;
        } else if(stopwatchTime > timeout) {
          return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, readSectors * 512);
        }
        // Each finished portion is copied into the temporary buffer at the running offset; the
        // whole assembly is copied back into the caller's buffer only after the last portion.
        buffer.CopyWithTargetOffset(this.__TemporaryReadBuffer, offset, portionSize);
        lba += sectorsToRead;
        offset += sectorsToRead * 512;
        readSectors += sectorsToRead;
      }
      buffer.SetSize(transferSize);
      this.__TemporaryReadBuffer.CopyWithTargetOffset(buffer, 0, transferSize);
      return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, transferSize); 
    } finally {
    if (sw.isRunning())
      sw.stop();
    }
  }
  
  /**
   * Mirrors ReadInPortions for writes: the caller's data is first copied into a buffer sized
   * LBCount * 512, and each portion is then sent from that buffer at the running offset.
   */
  private ATAResultWithData WriteInPortions(byte ataCommand, CopyBuffer buffer, long LBA, int LBCount, int timeout) {
    AHCIChannel channel = this.AHCIChannel();
    long lba = LBA;
    // Calculate offset with sector counts.
    int offset = 0;
    int writtenSectors = 0;
    long stopwatchTime = 0;
  
    CopyBuffer temporaryBuffer = new CopyBuffer(LBCount * 512);
    buffer.CopyWithTargetOffset(temporaryBuffer, 0, temporaryBuffer.Buffer().capacity());
    
    Stopwatch sw = Stopwatch.createStarted();
    try {
      while (writtenSectors < LBCount) {
        int sectorsToWrite =  Math.min(256, LBCount - writtenSectors);
        int transferSize = sectorsToWrite * 512;
        // ShiftData is called with the portion's offset and size before every RunFisWrite on the
        // same temporary buffer.
        temporaryBuffer.ShiftData(offset, transferSize);
        ATAResultWithData res = DarthVader.IsRangeDestroyed(channel, LBA, LBCount, false) ? ATAResultWithData.Error() : channel.RunFisWrite(ataCommand, temporaryBuffer, lba, sectorsToWrite, offset, transferSize, (int)(timeout - stopwatchTime));
        stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);
        if (!res.IsOK()) {
          return res;
        } else if(stopwatchTime > timeout) {
          // As with reads, the count in a timeout result excludes the portion that has just
          // completed.
          return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, writtenSectors * 512);
        }
        lba += sectorsToWrite;
        offset += sectorsToWrite * 512;
        writtenSectors += sectorsToWrite;
      }
      return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, LBCount * 512);
    } finally {
    if (sw.isRunning())
      sw.stop();
    }
  }
  
  @Override
  public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
    return new AHCIWriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
  }
  
  @Override
  public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
    return new AHCIWriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
  }
  
  @Override
  public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, 
      boolean useReadlong, int allocationCount) {
    ReadSectorsCommand command = new AHCIReadSectorsCommand(this);
    command.Set(LBA, LBCount, mode, timeout, useReadlong, allocationCount);
    return command;
  }
  
  /**
   * The cast assumes the channel given to the constructor is an AHCIChannel; any other channel
   * type makes this throw ClassCastException.
   */
  public AHCIChannel AHCIChannel() {
    return (AHCIChannel) this.__Channel;
  }

  @Override
  public void Uninstall() {
    this.Stop();
  }

  /**
   * A disk counts as identified only when the identify block is exactly 512 bytes and both the
   * model and the serial number are non-empty.
   */
  public boolean IsIdentified() {
    return this.__IdentifyData.length == 512 && !this.Model().isEmpty() && !this.SerialNumber().isEmpty();
  }

  @Override
  public int OpenDevice(boolean readMode, boolean writeMode) {
    // No device handle is opened, and every call returns the fixed id 999.
    return 999;
  }

  @Override
  public void Close(int deviceId) {}

  @Override
  public int DoReadSectors(final ByteBuffer buffer, final int deviceId, final boolean LBA48Supported, final boolean useDMA, final long LBA, final int LBCount, final int timeout) {
    ATAResultWithData result = this.AHCIChannel().RunWithNativeBuffer(new Function<CopyBuffer, ATAResultWithData>() {
      @Override
      public ATAResultWithData apply(CopyBuffer copyBuffer) {
        ATAResultWithData result = DoReadWithResult(copyBuffer, useDMA ? IOMode.DMA : IOMode.PIO, 512 * LBCount, LBA, LBCount, timeout);
        // The limit is cut to the bytes actually read so put copies only those. The caller's
        // buffer needs at least 512 * LBCount bytes remaining, or put throws
        // BufferOverflowException.
        copyBuffer.Buffer().limit(512 * LBCount);
        buffer.put(copyBuffer.Buffer());
        // The full unit limit and position zero are restored because the native buffer is shared
        // with later commands on the channel.
        copyBuffer.Buffer().limit(CopyBufferManager.UNIT_SIZE);
        copyBuffer.Buffer().rewind();
        return result;
      }
    });
    
    if (result.IsTimeout())
      return 0x10000;
    if (result.IsError())
      return -1;
    return ATAStatus.Create(this.AHCIChannel().State().StatusByte(), this.AHCIChannel().State().ErrorByte()).AsInt();
  }
  
  /**
   * With an LBA48 opcode, up to 4096 sectors go out in a single FIS; only LBA28 opcodes above 256
   * sectors take the portioned path.
   */
  public ATAResultWithData DoReadWithResult(CopyBuffer buffer, IOMode mode, int transferSize, long LBA, int LBCount, int timeout) {
    // 4096 sectors of 512 bytes fill one copy buffer unit, the size of the temporary read buffer
    // and of the native buffer limit restored after a read.
    Preconditions.checkArgument(LBCount > 0 && LBCount <= 4096);
    Preconditions.checkArgument(LBA >= 0);
    
    byte ataCommand = this.DetermineReadCommand(mode == IOMode.DMA);
    ATAResultWithData result;
    if (ATACommands.IsLba28(ataCommand) && LBCount > 256) {
      result = ReadInPortions(ataCommand, buffer, LBA, LBCount, timeout);
    } else {
      result = DarthVader.IsRangeDestroyed(this.AHCIChannel(), LBA, LBCount, true) ? ATAResultWithData.Error() : this.AHCIChannel().RunFisRead(ataCommand, buffer, LBA, LBCount, 0, transferSize, timeout);
    }
    return result;
  }

  @Override
  public int DoWriteSectors(final ByteBuffer buffer, final int deviceId, final boolean LBA48Supported, final long LBA, final int LBCount) {
    ATAResultWithData result = this.AHCIChannel().RunWithNativeBuffer(new Function<CopyBuffer, ATAResultWithData>() {
      @Override
      public ATAResultWithData apply(CopyBuffer copyBuffer) {
        copyBuffer.Buffer().put(buffer);
        copyBuffer.Buffer().rewind();
        // Writes use a fixed 10000 ms timeout here, since this entry point receives none.
        return DoWriteWithResult(copyBuffer, 512 * LBCount, LBA, LBCount, 10000);
      }
    });
    
    // The result is 0 on success, 1 on either timeout kind and 2 on any other failure, as
    // WriteSectorsCommand reads it.
    if (result.IsOK())
      return 0;
    if (result.Result().equals(ATAResult.ataRDYTimeout) || result.Result().equals(ATAResult.ataDRQTimeout))
      return 1;
    return 2;
  }
  
  /**
   * The write opcode is always chosen as a DMA command; only the LBA48 support decides between the
   * LBA28 and LBA48 form.
   */
  public ATAResultWithData DoWriteWithResult(CopyBuffer buffer, int transferSize, long LBA, int LBCount, int timeout) {
    Preconditions.checkArgument(LBCount > 0 && LBCount <= 4096);
    Preconditions.checkArgument(LBA >= 0);
    
    byte ataCommand = DetermineWriteCommand(true);
    ATAResultWithData result;
    if (ATACommands.IsLba28(ataCommand) && LBCount > 256) {
      result = WriteInPortions(ataCommand, buffer, LBA, LBCount, timeout);
    } else {
      result = DarthVader.IsRangeDestroyed(this.AHCIChannel(), LBA, LBCount, false) ? ATAResultWithData.Error() : this.AHCIChannel().RunFisWrite(ataCommand, buffer, LBA, LBCount, 0, transferSize, timeout);
    }
    return result;
  }

  public String DeviceLetters() {
    return this.__DeviceLetters;
  }

  /**
   * Returns the standard ATA opcodes: READ DMA EXT 0x25 or READ DMA 0xC8, and READ SECTORS EXT
   * 0x24 or READ SECTORS 0x20.
   */
  public final byte DetermineReadCommand(boolean useDma) {
    if (useDma)
      return this.LBA48Supported() ? (byte) 0x25 : (byte) 0xc8;
    return this.LBA48Supported() ? (byte) 0x24 : (byte) 0x20;
  }
  
  /**
   * Returns the standard ATA opcodes: WRITE DMA EXT 0x35 or WRITE DMA 0xCA, and WRITE SECTORS EXT
   * 0x34 or WRITE SECTORS 0x30.
   */
  public final byte DetermineWriteCommand(boolean useDma) {
    if (useDma)
      return this.LBA48Supported() ? (byte) 0x35 : (byte) 0xca;
    return this.LBA48Supported() ? (byte) 0x34 : (byte) 0x30;
  }
  
  @Override
  public ATAResultWithData ReadNativeMaxAddressExt() {
    return this.AHCIChannel().RunFis((byte) 0x27);
  }
  
  @Override
  public ATAResultWithData ReadNativeMaxAddress() {
    // After READ NATIVE MAX ADDRESS, the 28-bit address is rebuilt from four register bytes,
    // taking only the low nibble of the last. Example: bytes 0xFF, 0xFF, 0xFF, 0x0F give
    // 0x0FFFFFFF, which is 268435455.
    ATAResultWithData result = this.AHCIChannel().RunFis((byte) 0xf8);
    int lba0 = Helper.ToUByte(this.AHCIChannel().ReadB(IDERegister.ir3));
    int lba1 = Helper.ToUByte(this.AHCIChannel().ReadB(IDERegister.ir4));
    int lba2 = Helper.ToUByte(this.AHCIChannel().ReadB(IDERegister.ir5));
    int lba3 = Helper.ToUByte(this.AHCIChannel().ReadB(IDERegister.ir6));
    result.SetShadowRegisters(result.Feature(), lba0 + ((long) lba1 << 8) + ((long) lba2 << 16) + ((long) (lba3 & 0xF) << 24), result.SectorCount(), result.Device());
    return result;
  }
  
  @Override
  public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout) {
    // A reported range yields ataERR with zero time instead of sending READ VERIFY SECTORS (0x40);
    // ReadVerifyLBA48 does the same before READ VERIFY SECTORS EXT (0x42).
    if (DarthVader.IsRangeDestroyed(this.__Channel, lba, sectorCount, true))
      return new ATAResultWithData(ATAResult.ataERR, 0L);
    return this.AHCIChannel().RunFis((byte) 0x40, lba, sectorCount, timeout);
  }
  
  @Override
  public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout) {
    if (DarthVader.IsRangeDestroyed(this.__Channel, lba, sectorCount, true))
      return new ATAResultWithData(ATAResult.ataERR, 0L);
    return this.AHCIChannel().RunFis((byte) 0x42, lba, sectorCount, timeout);
  }
  
  @Override
  public boolean GetPowerOnChannel() {
    boolean isPowered = false;
    // A target channel reads power for its own GPIO index, while any other channel reads the
    // source device power. Each is queried a second time only when the first read reports no
    // power.
    if (this.__Channel.IsTarget()) {
      isPowered = GPIOMediator.Instance().DevicePower(this.AHCIChannel().GPIOIndex());
      if (!isPowered)
        isPowered = GPIOMediator.Instance().DevicePower(this.AHCIChannel().GPIOIndex());
      if (!isPowered)
        return false;
    } else {
      isPowered = GPIOMediator.Instance().SourceDevicePower();
      if (!isPowered)
        isPowered = GPIOMediator.Instance().SourceDevicePower();
      if (!isPowered)
        return false;
    }
    
    // While a transfer is in progress, this waits READ_WRITE_SLEEP_TIME_FOR_GPIO before reporting
    // power.
    if (this.IsDiskReading() || this.IsDiskWriting()) {
      Helper.ThreadSleep(READ_WRITE_SLEEP_TIME_FOR_GPIO);
    }
    return true;
  }

  @Override
  public void SetPower(boolean value) {
    GPIOMediator.Instance().SetPower(this.AHCIChannel().GPIOIndex(), value);
  }
  
  @Override
  public String GetInformationId() {
    return "AHCI " + Integer.toString(this.Channel().Index());
  }

  @Override
  public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
    // A command matches this factory only when it is the AHCI-specific subclass created by the
    // factory methods above.
    if (command instanceof AHCIReadSectorsCommand) {
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command) {
    if (command instanceof AHCIWriteSectorsCommand) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int NativePortNumber() {
    // The native port number is the channel's unique index, not the per-type Index used in
    // GetInformationId.
    return this.__Channel.UniqueIndex();
  }
}
