// Stand-in for the write-off module's manual write-off extension point: filters and field values per entry.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;

public interface IWfManualExtService {
    void addBillFilter(String curEntryKey, String selectForm, List<QFilter> filters, Map<String, Object> queryParam);

    void dealFieldsValueByBiz(TableValueSetter data, String curEntryKey);
}
