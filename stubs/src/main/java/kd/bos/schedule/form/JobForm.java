// Stand-in for the platform's job form: runs the job's task at once, then closes, calling back with the TaskInfo; the finished job stays on the parent view to be clicked.
package kd.bos.schedule.form;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    private final JobFormInfo info;
    private final IFormView parent;
    private final TaskInfo taskInfo = new TaskInfo();

    private JobForm(JobFormInfo info, IFormView parent) {
        this.info = info;
        this.parent = parent;
    }

    public static void dispatch(JobFormInfo info, IFormView parent) {
        JobForm job = new JobForm(info, parent);
        job.taskInfo.setJobId(info.getJobInfo().getId());
        ((FormView) parent).record("job", job);
        try {
            AbstractTask task = FormView.newInstance(info.getJobInfo().getTaskClassname());
            task.execute(RequestContext.get(), info.getJobInfo().getParams());
            job.taskInfo.setData(SerializationUtils.toJsonString(task.getCustomData()));
            job.taskInfo.setProgress(100);
            job.taskInfo.setTaskEnd(true);
        } catch (RuntimeException e) {
            //the task threw: the job ends unfinished (taskEnd false)
        }
        CloseCallBack callBack = info.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(),
                    Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(job.taskInfo))));
        }
    }

    /** A click on the finished job: its click handler gets the parent view and the task. */
    public void click() {
        JobFormClickHandler handler = FormView.newInstance(info.getClickClassName());
        handler.click(parent, taskInfo);
    }
}
