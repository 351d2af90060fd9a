// Stand-in for the write-off module's engine: keeps each call's arguments in CALLS and refuses a call with no type (0) or no date.
package kd.mpscmm.mscommon.mservice.common.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.mservice.common.writeoff.WriteOffService;

public class WriteOffServiceImpl implements WriteOffService {
    /** Each call's arguments {wfType, schemaMap, wfDate, conditions, extParam}, in call order. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void startAutoManualWriteOff(long wfType, Map<String, Object> schemaMap, Date wfDate, Map<String, Map<String, String>> conditions, Map<String, Object> extParam) {
        CALLS.add(new Object[]{wfType, schemaMap, wfDate, conditions, extParam});
        if (wfType == 0 || wfDate == null) {
            throw new KDBizException("核销类型和核销日期不能为空。");
        }
    }
}
