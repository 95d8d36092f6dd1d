/*
 * Lists cards that can be picked for a transfer, each row with a check box, in either multi-select
 * or single-select mode chosen by which constructor is used. In multi mode a tap on a row toggles
 * the item's choose flag and its check box, setIsAllSelect sets the flag on every item, and the
 * owner reads the results through getSelectList. In single mode a tap checks the box and reports
 * the item to the Listener, together with whether its tag equals the starting selectPosition.
 * Binding sets the check box from the item's flag each time, so recycled rows show the right
 * state.
 */
package com.belrero.gxetc.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardTransferShowInfoDto;

import java.util.List;

/**
 * 划拨选择卡列表（可多选，也可单选）
 */
public class CardTransferSelectCardListAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<CardTransferShowInfoDto> cardTransferShowInfoDtoListCanSelect;
    /**
     * True only when built with the four-argument constructor; it decides how a row tap is
     * handled.
     */
    private boolean mIsSelectSingleCard;
    /**
     * Used only in single mode, where it holds currentTabIndex and is compared with each tapped
     * item's tag, not with its adapter position.
     */
    private int selectPosition = 0;

    private Listener mListener;

    public interface Listener {
        void onClickMultiItemListener();

        void onClickSingleItemListener(CardTransferShowInfoDto cardTransferShowInfoDto, boolean isSelected);
    }

    public CardTransferSelectCardListAdapter(Context context, Listener listener, List<CardTransferShowInfoDto> cardTransferShowInfoDtoListCanSelect) {
        mContext = context;
        mListener = listener;
        this.cardTransferShowInfoDtoListCanSelect = cardTransferShowInfoDtoListCanSelect;
        mIsSelectSingleCard = false;
    }

    /**
     * With currentTabIndex 2, tapping an item whose getTag() is 2 reports isSelected true; any
     * other item reports false.
     */
    public CardTransferSelectCardListAdapter(Context context, Listener listener, List<CardTransferShowInfoDto> cardTransferShowInfoDtoListCanSelect, int currentTabIndex) {
        mContext = context;
        mListener = listener;
        this.cardTransferShowInfoDtoListCanSelect = cardTransferShowInfoDtoListCanSelect;
        mIsSelectSingleCard = true;
        selectPosition = currentTabIndex;
    }


    /**
     * Returns the backing list itself, chosen and unchosen items together, not a filtered copy.
     */
    public List<CardTransferShowInfoDto> getSelectList() {
        return cardTransferShowInfoDtoListCanSelect;
    }

    /**
     * Writes the flag into every item and then redraws all rows, since the visible check boxes are
     * only refreshed on bind.
     */
    public void setIsAllSelect(boolean isAllSelect) {
        for (int i = 0; i < cardTransferShowInfoDtoListCanSelect.size(); i++) {
            cardTransferShowInfoDtoListCanSelect.get(i).setChoose(isAllSelect);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_card_select_item, parent, false);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final CardHolder cardHolder = (CardHolder) holder;
        final CardTransferShowInfoDto cardTransferShowInfoDto = cardTransferShowInfoDtoListCanSelect.get(position);
        String cardNo = cardTransferShowInfoDto.getCardMDL().getCardNo();
        cardHolder.tv_card_number.setText(TextUtils.isEmpty(cardNo) ? "卡号：--" : "卡号：" + cardNo);
        cardHolder.layout_container.setTag(position);
        cardHolder.check_box_select_card.setTag(position);
        cardHolder.tv_transfer_money.setTag(position);
        cardHolder.check_box_select_card.setVisibility(View.VISIBLE);
        cardHolder.tv_transfer_money.setVisibility(View.GONE);
        // Hides the amount and delete controls of the shared row layout, which this list does not
        // use.
        cardHolder.layout_select_transfer_money_or_delete.setVisibility(View.GONE);
        cardHolder.check_box_select_card.setChecked(cardTransferShowInfoDto.getChoose());
        cardHolder.layout_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击选中此条
                if (mIsSelectSingleCard) {
                    //判断是不是点击的当前信息
                    boolean isReturnInfo = false;
                    if (selectPosition == cardTransferShowInfoDtoListCanSelect.get(position).getTag()) {
                        isReturnInfo = true;
                    }
                    // Single mode only checks the visible box in this handler and does not uncheck
                    // it; the item's choose flag is left unchanged.
                    cardHolder.check_box_select_card.setChecked(true);
                    mListener.onClickSingleItemListener(cardTransferShowInfoDtoListCanSelect.get(position), isReturnInfo);
                } else {
                    // Multi mode flips the model flag first and mirrors it on the box, so the
                    // state survives the row being recycled and rebound.
                    boolean isChecked = cardTransferShowInfoDtoListCanSelect.get(position).getChoose();
                    cardTransferShowInfoDtoListCanSelect.get(position).setChoose(!isChecked);
                    cardHolder.check_box_select_card.setChecked(!isChecked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardTransferShowInfoDtoListCanSelect.size();
    }

    private class CardHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout_container;
        CheckBox check_box_select_card;
        TextView tv_card_number;
        TextView tv_transfer_money;
        TextView tv_click_select_money;
        ImageView iv_delete_card;
        RelativeLayout layout_select_transfer_money_or_delete;

        public CardHolder(@NonNull View itemView) {
            super(itemView);
            layout_container = itemView.findViewById(R.id.layout_container);
            check_box_select_card = itemView.findViewById(R.id.check_box_select_card);
            tv_card_number = itemView.findViewById(R.id.tv_card_number);
            tv_transfer_money = itemView.findViewById(R.id.tv_transfer_money);
            layout_select_transfer_money_or_delete = itemView.findViewById(R.id.layout_select_transfer_money_or_delete);
            tv_click_select_money = itemView.findViewById(R.id.tv_click_select_money);
            iv_delete_card = itemView.findViewById(R.id.iv_delete_card);
        }
    }
}
