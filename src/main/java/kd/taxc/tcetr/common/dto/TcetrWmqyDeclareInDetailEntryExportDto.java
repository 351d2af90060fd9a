package kd.taxc.tcetr.common.dto;

import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 外贸企业出口退税进货明细申报表: one row per line of the declaration's entryentity1, each column the property of its name.
 */
public class TcetrWmqyDeclareInDetailEntryExportDto extends BaseRowModel {
    private String glh;
    private String jhpzh;
    private String ghfnsrsbh;
    private String kprq;
    private String spdm;
    private String spmc;
    private String jldw;
    private BigDecimal jhsl;
    private BigDecimal jsje;
    private BigDecimal zsl;
    private BigDecimal tsl;
    private BigDecimal ktse;
}
