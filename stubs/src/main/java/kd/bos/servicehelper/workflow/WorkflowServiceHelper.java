// Stand-in for the platform's WorkflowServiceHelper: a bill is in a workflow when a wf_processinstance row has its pk as businesskey.
package kd.bos.servicehelper.workflow;

import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkflowServiceHelper {
    public static void viewFlowchart(String pageId, Object pk, OpenStyle openStyle) {
        if (!QueryServiceHelper.exists("wf_processinstance", new QFilter[]{new QFilter("businesskey", "=", pk)})) {
            throw new KDBizException("单据不在流程中。");
        }
    }
}
