// Stand-in for the platform's JobInfo: a job to run: its id, task class and parameters.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    /**
     * This stub keeps appId, jobType, runByUserId and name without getters, so nothing reads them
     * back.
     */
    private String appId;
    private JobType jobType;
    private long runByUserId;
    private String name;
    private String id;
    private String taskClassname;
    private Map<String, Object> params;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
