/*
 * Shows transfer cards for the user to pick one or several, and returns the pick as an activity
 * result. initData reads the mode, the full card list and the positions from the extras, and
 * initAdapter builds the adapter over the filtered, deep-copied list from formatCardSelectList.
 * The order in onCreate matters: initData needs the views from initView, and initAdapter needs the
 * mode and list from initData. A single pick returns code 101 through the adapter listener. A
 * multi pick returns code 102 with the adapter's selection when the confirm button is pressed.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.CardTransferSelectCardListAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.model.CardTransferShowInfoDto;
import com.belrero.gxetc.utils.DeepCopyUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 说明：选择卡片页面
 */
public class SelectTransferCardListActivity extends BaseActivity {
	private RecyclerView recyclerView;
	private TextView tv_card_transfer_tip;
	//是单选列表还是多选列表
	private boolean isSelectSingleCard = true;
	//如果是单选，原先卡片位置
	private int itemPosition = 0;
	private int oldSelectPosition = 0;
	//所有的卡片列表
	private List<CardTransferShowInfoDto> cardTransferShowInfoDtoList;
	//全选或否布局
	private RelativeLayout layout_multi_choose;
	//选中的卡片列表
	private List<CardTransferShowInfoDto> cardTransferShowInfoDtoListChoose = new ArrayList<>();
	//全选选择框
	private CheckBox check_box_select_all_or_not;
	private CardTransferSelectCardListAdapter cardTransferSelectCardListAdapter;
	private Button btn_card_choose_sure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_select_transfer_card_list);
		setTitle("选择卡片");
		initView();
		initData();
		initAdapter();
	}

	/**
	 * 初始化adapter
	 */
	private void initAdapter(){
		// The single-mode constructor also gets oldSelectPosition, so the adapter can tell when
		// the original card is picked again.
		if (isSelectSingleCard){
			cardTransferSelectCardListAdapter = new CardTransferSelectCardListAdapter(this,adepterListener,formatCardSelectList(),oldSelectPosition);

		} else {
			cardTransferSelectCardListAdapter = new CardTransferSelectCardListAdapter(this,adepterListener,formatCardSelectList());
		}

		recyclerView.setAdapter(cardTransferSelectCardListAdapter);
	}

	/**
	 * 需要展示卡片列表格式化
	 */
	private List<CardTransferShowInfoDto> formatCardSelectList(){
		List<CardTransferShowInfoDto> cardTransferShowInfoDtoListCanSelect = new ArrayList<>();
		for (int i=0;i<cardTransferShowInfoDtoList.size();i++){
			if (isSelectSingleCard){
				if (i==oldSelectPosition)
					cardTransferShowInfoDtoListCanSelect.add(DeepCopyUtil.deepCopy(cardTransferShowInfoDtoList.get(i)));
				else {
					if (!cardTransferShowInfoDtoList.get(i).getChoose())
						cardTransferShowInfoDtoListCanSelect.add(DeepCopyUtil.deepCopy(cardTransferShowInfoDtoList.get(i)));
				}
			} else {
				if (!cardTransferShowInfoDtoList.get(i).getIsSelectAmount()) {
					CardTransferShowInfoDto cardTransferShowInfoDto =DeepCopyUtil.deepCopy(cardTransferShowInfoDtoList.get(i));
					cardTransferShowInfoDto.setChoose(false);
					cardTransferShowInfoDtoListCanSelect.add(cardTransferShowInfoDto);
				}
			}

		}

		LogUtils.LogError("devuser","cardTransferShowInfoDtoListCanSelect.size() = "+cardTransferShowInfoDtoListCanSelect.size());
		return cardTransferShowInfoDtoListCanSelect;
	}

	private void initView() {
		tv_card_transfer_tip = (TextView) findViewById(R.id.tv_card_transfer_tip);
		recyclerView = (RecyclerView) findViewById(R.id.rv_transfer_card_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		layout_multi_choose = (RelativeLayout) findViewById(R.id.layout_multi_choose);
		check_box_select_all_or_not = (CheckBox) findViewById(R.id.check_box_select_all_or_not);
		check_box_select_all_or_not.setOnClickListener(allSelectListener);
		btn_card_choose_sure = (Button) findViewById(R.id.btn_card_choose_sure);
		btn_card_choose_sure.setOnClickListener(sureSelectListener);
	}


	/**
	 * 全选按钮
	 */
	View.OnClickListener allSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The adapter is null until initAdapter runs.
			if (cardTransferSelectCardListAdapter != null){
				boolean isAllSelect = check_box_select_all_or_not.isChecked();
				cardTransferSelectCardListAdapter.setIsAllSelect(isAllSelect);
			}
		}
	};



	View.OnClickListener sureSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cardTransferSelectCardListAdapter != null){
				// An empty selection only shows a toast and keeps the screen open.
				if (cardTransferSelectCardListAdapter.getSelectList().size() > 0 ){
					Bundle bundle = new Bundle();
					// The adapter's list is cast to Serializable, so it must be a serializable
					// List implementation.
					bundle.putSerializable("cardTransferShowInfoDtoBatchList", (Serializable) cardTransferSelectCardListAdapter.getSelectList());
					setResult(102, new Intent().putExtras(bundle));
					finish();
				} else {
					showShortToastCenter("请选择卡片进行批量划拨");
				}
			}
		}
	};



	CardTransferSelectCardListAdapter.Listener adepterListener = new CardTransferSelectCardListAdapter.Listener() {
		@Override
		public void onClickSingleItemListener(CardTransferShowInfoDto cardTransferShowInfoDto, boolean isSameCard) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSameCard",isSameCard);
			// Result code 101 is used either way; for the same card only isSameCard is returned.
			if (isSameCard) {//如果是原来的卡片，则不需要传递
				LogUtils.LogError("devuser","onClickSingleItemListener 原来的卡片,不需要返回参数");
			} else {
				LogUtils.LogError("devuser","onClickSingleItemListener 换了新的卡片，传回卡片信息等参数");
				bundle.putSerializable("cardTransferShowInfoDto",cardTransferShowInfoDto);
				bundle.putInt("itemPosition",itemPosition);
				bundle.putInt("oldSelectPosition",oldSelectPosition);
			}
			setResult(101,new Intent().putExtras(bundle));
			finish();
		}

		@Override
		public void onClickMultiItemListener() {
			if (cardTransferSelectCardListAdapter != null){
				cardTransferShowInfoDtoListChoose = cardTransferSelectCardListAdapter.getSelectList();
			}
		}
	};


	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Missing position keys read as 0. Without any extras, cardTransferShowInfoDtoList
			// stays unset, so callers are expected to always supply the list.
			isSelectSingleCard = bundle.getBoolean("singleCardSelect",true);
			cardTransferShowInfoDtoList = (List<CardTransferShowInfoDto>) bundle.getSerializable("cardTransferShowInfoDtoList");
			if (cardTransferShowInfoDtoList == null) cardTransferShowInfoDtoList = new ArrayList<>();
			if (isSelectSingleCard){
				itemPosition = bundle.getInt("itemPosition");
				oldSelectPosition = bundle.getInt("oldSelectPosition");
			}
		}

		if (isSelectSingleCard) {
			tv_card_transfer_tip.setText("已经在要进行划拨列表的卡不显示在此可选列表中");
			layout_multi_choose.setVisibility(View.GONE);
		} else {
			tv_card_transfer_tip.setText("已经在要进行划拨列表且已选择划拨金额的卡不显示在此可选列表中");
			layout_multi_choose.setVisibility(View.VISIBLE);
		}
	}


}
