// Stand-in for the base tax module's report-hide extension point: no declaration type has a hide handler.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;

public class DeclareReportHideFactory {
    public static DeclareReportHideService createHandler(String type) {
        return null;
    }
}
