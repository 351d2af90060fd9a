// Stand-in for the platform's InteServiceHelper: every user's date format is yyyy-MM-dd.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }
}
