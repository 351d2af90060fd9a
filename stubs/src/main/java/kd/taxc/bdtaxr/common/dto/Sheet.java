// Stand-in for the base tax module's Excel Sheet: a sheet's name and whether its columns fit their content.
package kd.taxc.bdtaxr.common.dto;

public class Sheet {
    private String sheetName;
    private Boolean autoWidth = Boolean.FALSE;

    public Sheet(int sheetNo, int headLineMun) {
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Boolean getAutoWidth() {
        return autoWidth;
    }

    public void setAutoWidth(Boolean autoWidth) {
        this.autoWidth = autoWidth;
    }
}
