// Stand-in for the platform's list view: a form showing the rows of a bill form.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
}
