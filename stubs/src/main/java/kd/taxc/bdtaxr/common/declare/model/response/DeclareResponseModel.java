// Stand-in for the base tax module's DeclareResponseModel: a declaration's values by key, and its dynamic rows (a JSON bean).
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.List;
import java.util.Map;

public class DeclareResponseModel {
    private Map<String, String> data;
    private List<Map<String, Object>> dynRowList;

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<Map<String, Object>> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<Map<String, Object>> dynRowList) {
        this.dynRowList = dynRowList;
    }
}
