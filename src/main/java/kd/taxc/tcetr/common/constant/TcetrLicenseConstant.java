/*
 * Holds the switch that decides whether enterprise license checks run; it is set to true.
 */
package kd.taxc.tcetr.common.constant;

/**
 * @description 校验企业license常量
 */
public class TcetrLicenseConstant {

    /**
     * 是否校验企业license
     */
    public static final boolean TCETR_LICENSE = true;

    public static boolean isCheckoutLicense() {
        return TCETR_LICENSE;
    }
}
