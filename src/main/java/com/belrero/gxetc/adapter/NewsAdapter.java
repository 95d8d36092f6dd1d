/*
 * Adapts NewsMDL items into news rows with a title, content, submit time and an optional picture.
 * Views from view_item_news are created once per row and reached afterwards through the ViewHolder
 * tag. Each bind resets every text field, so recycled rows show only the current item.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.NewsMDL;

import java.util.List;

public class NewsAdapter extends BaseAdapter{

	
	Context mContext;
	List<NewsMDL> mylist;
	
	public NewsAdapter(Context context,List<NewsMDL> list){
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
		ViewHolder vh=null;
		if(convertView==null){
			vh=new ViewHolder();
			convertView=LayoutInflater.from(mContext).inflate(R.layout.view_item_news, null);
			vh.imgPic=(ImageView)convertView.findViewById(R.id.ivIcon);
			vh.tvTitle=(TextView)convertView.findViewById(R.id.tvTitle);
			vh.tvContent=(TextView)convertView.findViewById(R.id.tvContent);
			vh.tvDate=(TextView)convertView.findViewById(R.id.tvDate);
			convertView.setTag(vh);
		}else{
			vh=(ViewHolder)convertView.getTag();
		}
		NewsMDL mdl= mylist.get(position);
		if(!TextUtils.isEmpty(mdl.getMessageTitle())){
			vh.tvTitle.setText(mdl.getMessageTitle());
		}else{
			vh.tvTitle.setText("");
		}
		if(!TextUtils.isEmpty(mdl.getContent())){
			vh.tvContent.setText(mdl.getContent());
		}else{
			vh.tvContent.setText("");
		}
		// The submit time arrives as a ready-made string from the model; nothing is parsed or
		// formatted here.
		if(!TextUtils.isEmpty(mdl.getSubmitTimeStr())){
			vh.tvDate.setText(mdl.getSubmitTimeStr());
		}else{
			vh.tvDate.setText("");
		}
		// Visibility is set on both branches because a recycled row may have had its picture shown
		// or hidden for an earlier item; when an image string exists, loading it into the
		// ImageView is handed to the shared imgHelper on CurrApplication.
		if(!TextUtils.isEmpty(mdl.getImage())){
			vh.imgPic.setVisibility(View.VISIBLE);
			CurrApplication.imgHelper.display(vh.imgPic,mdl.getImage());
		}else{
			vh.imgPic.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tvTitle;
		ImageView imgPic;
		TextView tvContent;
		TextView tvDate;
	}

}
