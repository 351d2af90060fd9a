// Stand-in for the base tax module's TemplateShowUtils: a declaration's values as an .xlsx, one sheet named after the template, one row per value (key, value).
package kd.taxc.bdtaxr.common.refactor.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateShowUtils {
    public static InputStream getDownResultExcelFileNew(DynamicObject template, List<String> hideSheets, Map<String, String> values,
                                                        Map<String, EntityField> types, Map<String, FormulaVo> formulas) throws IOException {
        String number = template.getString("number");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(StringUtils.isNotBlank(number) ? number : template.getString("name")));
            new TreeMap<>(values).forEach((key, value) -> {
                Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                row.createCell(0).setCellValue(key);
                row.createCell(1).setCellValue(value);
            });
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
