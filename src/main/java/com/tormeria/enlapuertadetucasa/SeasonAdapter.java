package com.tormeria.enlapuertadetucasa;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The chapters of one season: a row shows the chapter's name and duration. The urls array is
 * kept beside them, indexed the same way.
 */
public class SeasonAdapter extends BaseAdapter {

	private final Context context;
	private String[] names;
	private String[] durations;
	private String[] urls;

	public SeasonAdapter(Context context, String[] names, String[] durations, String[] urls) {
		this.context = context;
		this.names = names;
		this.durations = durations;
		this.urls = urls;
	}

	/**
	 * Replaces the data when a cached list is reused for another season, and refreshes the rows.
	 */
	public void setChapterData(String[] names, String[] durations, String[] urls) {
		this.names = names;
		this.durations = durations;
		this.urls = urls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = View.inflate(context, R.layout.item_list, null);
		}
		((TextView) row.findViewById(R.id.textName)).setText(names[position]);
		((TextView) row.findViewById(R.id.textDuration)).setText(durations[position]);
		return row;
	}
}
