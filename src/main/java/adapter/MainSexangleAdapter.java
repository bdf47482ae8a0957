/*
 * Binds a list of keyword objects to grid cells. getView inflates the chip layout only when no
 * recycled view is offered, writes the item's keyword into its text view, and then styles it
 * through the static setStyle of MainSexangleAdapter1, so both chip grids share one colour rule.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvirio.mijian.R;
import com.talvirio.mijian.model.keyWordsInfo;

import java.util.List;

/**
 * Keyword chips of the hot-search grid; each item is a keyWordsInfo showing its keyword. The
 * type ("0" for hot keywords) picks the chip colours, telling them apart from history chips.
 */
public class MainSexangleAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Typed as Object, but every item must be a keyWordsInfo, or the cast in getView throws
	 * ClassCastException.
	 */
	private List<Object> list;
	private String type;

	public MainSexangleAdapter(Context context, List<Object> list, String type) {
		this.context = context;
		this.list = list;
		this.type = type;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view still carries its last item's text and colours, so everything below is
		// set again on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_sexangle_item_style, parent, false);
		}
		TextView adapter_text = (TextView) convertView.findViewById(R.id.adapter_text);
		adapter_text.setText(((keyWordsInfo) list.get(position)).getKeyword());
		// Applied on every bind, not only after inflation; with one type per adapter, every chip
		// gets the same colours.
		MainSexangleAdapter1.setStyle(adapter_text, type);
		return convertView;
	}
}
