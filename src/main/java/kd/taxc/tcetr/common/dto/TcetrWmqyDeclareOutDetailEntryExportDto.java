package kd.taxc.tcetr.common.dto;

import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 外贸企业出口退税出口明细申报表: one row per line of the declaration's entryentity, each column the property of its name.
 */
public class TcetrWmqyDeclareOutDetailEntryExportDto extends BaseRowModel {
    private String glh;
    private String fph;
    private String bgdh;
    private String ckrq;
    private String spdm;
    private String spmc;
    private String jldw;
    private BigDecimal cksl;
    private BigDecimal mylaj;
}
