// Stand-in for the platform's DispatchServiceHelper: only another app's TaxRefundInfoService, on tpo_taxrefundinfo rows (a row with refunded = true cannot be deleted).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final String REFUND = "tpo_taxrefundinfo";

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        List<Object> fails = new ArrayList<>();
        if ("TaxRefundInfoService".equals(serviceName) && "addTaxRefundInfo".equals(methodName)) {
            for (Map<String, Object> values : (List<Map<String, Object>>) params[0]) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(REFUND));
                row.getValues().putAll(values);
                InMemoryStore.save(new DynamicObject[]{row});
            }
        } else if ("TaxRefundInfoService".equals(serviceName) && "deleteTaxRefundInfo".equals(methodName)) {
            List<String> nums = (List<String>) params[0];
            List<String> refunded = InMemoryStore.rows(REFUND).stream().filter(r -> nums.contains(r.getString("declarenum"))
                    && "true".equals(r.getString("refunded"))).map(r -> r.getString("declarenum")).distinct().collect(Collectors.toList());
            InMemoryStore.delete(REFUND, r -> nums.contains(r.getString("declarenum")) && !refunded.contains(r.getString("declarenum")));
            refunded.forEach(n -> fails.add(Collections.singletonMap("failnum", n)));
        } else {
            throw new KDBizException("服务不存在：" + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", fails.isEmpty());
        result.put("data", fails);
        return result;
    }
}
