// Replacement for the chip list's item long-click callback.
package com.custom.vg.list;

import android.view.View;
import android.widget.AdapterView;

public interface OnItemLongClickListener {

	boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
}
