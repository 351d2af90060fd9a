// Stand-in for the write-off module's WriteOffService: starts an automatic write-off.
package kd.mpscmm.mscommon.mservice.common.writeoff;

import java.util.Date;
import java.util.Map;

public interface WriteOffService {
    void startAutoManualWriteOff(long wfType, Map<String, Object> schemaMap, Date wfDate, Map<String, Map<String, String>> conditions, Map<String, Object> extParam);
}
