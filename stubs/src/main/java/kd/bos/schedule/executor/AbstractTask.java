// Stand-in for the platform's AbstractTask: a scheduled task; keeps the progress (percent -> message) and the custom data it reports.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final Map<Integer, String> progress = new LinkedHashMap<>();
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String message, Object data) {
        progress.put(percent, message);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public Map<Integer, String> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
