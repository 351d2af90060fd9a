package kd.taxc.tcetr.common.dto;

import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 外贸企业出口退税申报表 基本信息: one row from the declaration (tcetr_declare_main), each column the property of its name.
 */
public class TcetrWmqyDeclareBaseInfoExportDto extends BaseRowModel {
    private String billno;
    private String nsrsbh;
    private String nsrmc;
    private String month;
    private String batchno;
    private BigDecimal sbtse;
    private BigDecimal zzsamount;
    private BigDecimal xfsamount;
}
