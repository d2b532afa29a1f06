/*
 * Returns scsiError when any listed LBA lies in the request's inclusive range, e.g. lba 100 with 8
 * sectors covers 100..107.
 */
package DalmeTix.Emulators;

import Common.Enums.SCSIResult;

public class ErrorBehavior extends BehaviorBase{

	protected final long[] __ErrorLbas;
	
	public ErrorBehavior(long... errorLbas) {
		__ErrorLbas = errorLbas;			
	}

	public SCSIResult GetResult(long lba, int sectorCount, int timeout) {
		for (int i = 0; i < __ErrorLbas.length; i++){
			if (lba <=__ErrorLbas[i] && __ErrorLbas[i] <= lba + sectorCount - 1){
				return SCSIResult.scsiError;
			}
		}
		return SCSIResult.scsiOk;
	}

}
