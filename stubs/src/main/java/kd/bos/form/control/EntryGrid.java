// Stand-in for the platform's EntryGrid: the grid of an entry, with the rows the user selected.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int... selectRows) {
        this.selectRows = selectRows;
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
