// Stand-in for the platform's list view: shows the stored rows of a bill form's entity (metadata "list") through its list plug-ins, filters and columns.
package kd.bos.host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public ListView(String billFormId, FormShowParameter param, FormView parent, boolean behindLicence) {
        super(billFormId, param, parent, behindLicence);
    }

    @Override
    void open() {
        start(type.getListPlugins());
        type.getFilterColumns().forEach(c -> filterColumns.add(new CommonFilterColumn(c)));
        fire(p -> p.filterContainerInit(new FilterContainerInitArgs(filterColumns)));
        SetFilterEvent filter = new SetFilterEvent();
        fire(p -> p.setFilter(filter));
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filterColumns.stream().map(ListView::initialFilter).filter(Objects::nonNull).forEach(filters::add);
        getBillList().setQFilters(filters);
        getBillList().refresh();
    }

    /** A common filter column's defaults as the list's initial filter: an F7 column's id (org.name: the org), or a range of days, both ends included. */
    private static QFilter initialFilter(FilterColumn column) {
        String field = column.getFieldName().replaceAll("\\.name$", "");
        List<Object> range = column.getDefaultValues();
        if (range != null && range.size() == 2) {
            return new QFilter(field, ">=", day(range.get(0))).and(field, "<=", day(range.get(1)));
        }
        return column.getDefaultValue() == null ? null : new QFilter(field, "=", column.getDefaultValue());
    }

    private static Object day(Object value) {
        try {
            return value instanceof String ? new SimpleDateFormat("yyyy-MM-dd").parse((String) value) : value;
        } catch (ParseException e) {
            return value;
        }
    }

    /** Fires packageData for one cell; gives the value to show. */
    public Object packageData(PackageDataEvent cell) {
        fire(p -> p.packageData(cell));
        return cell.getFormatValue();
    }

    /** A click on a row's link; unless a plug-in cancels it, the row's bill is shown. */
    void hyperLinkClick(Object pk) {
        BillList list = getBillList();
        list.setCurrentSelectedRowInfo(new ListSelectedRow(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(list);
        fire(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getListEntity());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.EDIT);
            showForm(bill);
        }
    }

    @Override
    public String getBillFormId() {
        return formId;
    }

    public String getListEntity() {
        return type.getListEntity();
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    @Override
    protected Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.newControl(key);
    }

    @Override
    protected String entity() {
        return getListEntity();
    }

    @Override
    protected DynamicObject[] dataEntities() {
        return BusinessDataServiceHelper.load(getBillList().getSelectedRows().getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(entity()));
    }

    @Override
    protected void afterOperation(String operationKey) {
        if ("refresh".equals(operationKey)) {
            getBillList().refresh();
        }
    }
}
