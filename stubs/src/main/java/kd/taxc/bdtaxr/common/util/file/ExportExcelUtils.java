// Stand-in for the base tax module's ExportExcelUtils: an .xlsx temp file, one sheet per entry, a header row of the DTO's field names, one row per DTO.
package kd.taxc.bdtaxr.common.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.MultipleSheetPropety;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ExportExcelUtils {
    /** Null when there is no sheet. */
    public static File exportExcelWithMultipleSheet(List<MultipleSheetPropety> sheets, Object ignored) {
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (MultipleSheetPropety sheetProperty : sheets) {
                XSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetProperty.getSheet().getSheetName()));
                List<Field> fields = new ArrayList<>();
                List<? extends BaseRowModel> data = sheetProperty.getData();
                if (!data.isEmpty()) {
                    for (Field f : data.get(0).getClass().getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            fields.add(f);
                        }
                    }
                }
                Row header = sheet.createRow(0);
                for (int i = 0; i < fields.size(); i++) {
                    header.createCell(i).setCellValue(fields.get(i).getName());
                }
                for (BaseRowModel dto : data) {
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    for (int i = 0; i < fields.size(); i++) {
                        Object v = fields.get(i).get(dto);
                        if (v instanceof Number) {
                            row.createCell(i).setCellValue(((Number) v).doubleValue());
                        } else if (v != null) {
                            row.createCell(i).setCellValue(v instanceof Date ? DateUtils.format((Date) v) : v.toString());
                        }
                    }
                }
                if (Boolean.TRUE.equals(sheetProperty.getSheet().getAutoWidth())) {
                    for (int i = 0; i < fields.size(); i++) {
                        int chars = 8;
                        for (Row row : sheet) {
                            chars = Math.max(chars, row.getCell(i) == null ? 0 : row.getCell(i).toString().length() + 2);
                        }
                        sheet.setColumnWidth(i, Math.min(chars, 255) * 256);
                    }
                }
            }
            File file = File.createTempFile("export", ".xlsx");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
