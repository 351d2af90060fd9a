package kd.taxc.tcetr.business.draft;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申报批次与关联号
 */
public class PatchNumberService {

    /**
     * The next declaration batch of the org and month: one more than the highest batchno of its
     * drawback declarations, zero-padded to 3 digits so that batches order the same as text.
     */
    public String generator(Long orgId, Date sbny) {
        int max = QueryServiceHelper.query("tcetr_declare_main", "batchno", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("type", "=", "drawback"), new QFilter("month", "=", sbny)})
                .stream().mapToInt(d -> d.getInt("batchno")).max().orElse(0);
        return String.format("%03d", max + 1);
    }

    /**
     * Row index to goods association code: yyyyMM + batch + 1-based row number on 4 digits.
     */
    public Map<Integer, String> getAssociationCode(Date sbny, String sbpc, int size) {
        String prefix = new SimpleDateFormat("yyyyMM").format(sbny) + sbpc;
        Map<Integer, String> codes = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            codes.put(i, prefix + String.format("%04d", i + 1));
        }
        return codes;
    }
}
