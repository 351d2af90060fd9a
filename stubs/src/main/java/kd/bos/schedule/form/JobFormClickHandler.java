// Stand-in for the platform's job-form click handler: what the job form calls when a finished job is clicked (class named by JobFormInfo.setClickClassName).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public interface JobFormClickHandler {
    /** view: the form that dispatched the job; task: the finished job's task. */
    void click(IFormView view, TaskInfo task);
}
