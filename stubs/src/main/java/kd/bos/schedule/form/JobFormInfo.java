// Stand-in for the platform's JobFormInfo: a job as the job form shows it: close callback and the click handler's class.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private final JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;
    private boolean canBackground;
    private String clickClassName;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    /**
     * The caption and the background flag are only kept here: JobForm never reads them, since it
     * runs the task at once and shows no progress form.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }
}
