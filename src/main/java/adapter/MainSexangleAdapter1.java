/*
 * Binds plain strings to the same chip layout as MainSexangleAdapter and owns the colour rule that
 * both adapters use. getView reuses a recycled view when one is offered, sets the string as the
 * chip's text and calls setStyle with the adapter's fixed type.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvirio.mijian.R;

import java.util.List;

/**
 * Keyword chips of the search history grid, one stored search text each. The type ("11" for
 * history) picks the chip colours, as in MainSexangleAdapter.
 */
public class MainSexangleAdapter1 extends BaseAdapter {

	private Context context;
	/**
	 * Items are shown exactly as stored; getItem returns the String itself, and the id is only its
	 * position.
	 */
	private List<String> list;
	private String type;

	public MainSexangleAdapter1(Context context, List<String> list, String type) {
		this.context = context;
		this.list = list;
		this.type = type;
	}

	/** Hot keywords ("0") get orange chips, every other type grey ones. */
	static void setStyle(TextView text, String type) {
		// Comparing against the literal first keeps a null type from throwing; null lands in the
		// grey branch, as the history type "11" does.
		if ("0".equals(type)) {
			text.setBackgroundColor(Color.parseColor("#fff0e6"));
			text.setTextColor(Color.parseColor("#ff5a00"));
		} else {
			text.setBackgroundColor(Color.parseColor("#eeeeee"));
			text.setTextColor(Color.parseColor("#333333"));
		}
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_sexangle_item_style, parent, false);
		}
		TextView adapter_text = (TextView) convertView.findViewById(R.id.adapter_text);
		// The stored search text goes in unchanged, so an empty string gives an empty chip.
		adapter_text.setText(list.get(position));
		// Called every time so the colours hold whether the view was just inflated or recycled.
		setStyle(adapter_text, type);
		return convertView;
	}
}
