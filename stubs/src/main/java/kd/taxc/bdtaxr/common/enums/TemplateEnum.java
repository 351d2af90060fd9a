// Stand-in for the base tax module's TemplateEnum: this app's declaration types and the page that shows their declarations.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    DRAWBACK("drawback"), ETRSCSUM("etrscsum");

    private static final String DECLARE_PAGE = "tcetr_declare_page";
    private final String declareType;

    TemplateEnum(String declareType) {
        this.declareType = declareType;
    }

    public static TemplateEnum getEnumByDeclareType(String type) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equals(type)) {
                return e;
            }
        }
        return null;
    }

    public String getDeclarePage() {
        return DECLARE_PAGE;
    }

    public String getDeclareShowPage() {
        return DECLARE_PAGE;
    }
}
