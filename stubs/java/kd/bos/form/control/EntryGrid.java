/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): an entry's grid, with its selected rows and footer data.
 */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private Map<String, String> floatButtomData = new HashMap<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user's selection of rows. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }

    public void setFloatButtomData(Map<String, String> floatButtomData) {
        this.floatButtomData = floatButtomData;
    }
}
