/*
 * Builds sector read and write commands for a disk, taking write data from a byte array, a copy
 * buffer or a ByteBuffer. It also tells whether a given command is of the kind this factory
 * builds.
 */
package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;

public interface IReadWriteCommandFactory {
    WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout);

    WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout);

    WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount, int timeout);

    ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout,
            boolean useReadLong, int allocationCount);

    /**
     * SCSIDisk answers this with an instanceof check against its own command classes.
     */
    boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command);

    boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command);
}
