/*
 * Shows a list of strings as simple popup rows, one TextView per item.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrero.gxetc.R;

import java.util.List;

public class PopCommonAdapter extends BaseAdapter{

	
	Context mContext;
	List<String> mylist;
	
	public PopCommonAdapter(Context context,List<String> list){
		this.mContext=context;
		this.mylist=list;
	}
	
	@Override
	public int getCount() {
		return mylist.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mylist.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row from view_item_pop_common and ignores convertView, so no
		// holder or tag is kept and every row reflects only its own string.
		convertView=LayoutInflater.from(mContext).inflate(R.layout.view_item_pop_common, null);
		TextView tvContent=(TextView)convertView.findViewById(R.id.tvContent);
		tvContent.setText(mylist.get(position));
		return convertView;
	}

}
