// Stand-in for the base tax module's operation-log dialog: nothing is logged here.
package kd.taxc.bdtaxr.common.util;

public class OperatorDialogUtils {
    public static void operateDialog(String app, String entity, String operation, String message) {
    }
}
