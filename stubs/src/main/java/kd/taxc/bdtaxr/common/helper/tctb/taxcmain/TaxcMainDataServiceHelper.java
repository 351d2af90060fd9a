// Stand-in for the base tax module's tax-org look-ups: a tax org is a bastax_taxorg row (org, taxoffice), usable when enable is "1" and status "C".
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    private static final String TAXORG = "bastax_taxorg";

    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return new TaxResult<>(true, QueryServiceHelper.exists(TAXORG, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")}));
    }

    public static TaxResult<List<Long>> queryTaxOfficeIdByOrgId(List<Long> orgIds) {
        return new TaxResult<>(true, QueryServiceHelper.query(TAXORG, "taxoffice", new QFilter[]{new QFilter("org", "in", orgIds)})
                .stream().map(r -> r.getLong("taxoffice")).filter(id -> id != 0).collect(Collectors.toList()));
    }
}
