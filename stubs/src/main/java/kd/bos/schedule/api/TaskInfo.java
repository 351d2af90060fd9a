// Stand-in for the platform's TaskInfo: the state of a job's task, as the job form reports it (JSON).
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private String data;
    private boolean taskEnd;
    private int progress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
