/*
 * Shows the cards already chosen for a transfer in a RecyclerView, each with its card number and
 * transfer amount, and passes taps back to the owner through the Listener. The owner supplies the
 * list at construction or through setDataAndRefresh, which swaps the list and redraws every row.
 * The row layout is shared with CardTransferSelectCardListAdapter, so binding hides the check box
 * and shows the amount and the money-or-delete area. Delete and select-card taps are wired once
 * per holder, while the amount tap is rewired on every bind.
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

public class CardTransferSelectAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<CardTransferShowInfoDto> cardTransferShowInfoDtoList;

    /**
     * Receives all three row callbacks and is called without a null check, so a listener must be
     * passed to the constructor.
     */
    private Listener mListener;

    /**
     * Replaces the list reference rather than copying into it, then rebinds all rows; positions
     * given to the listener afterwards index into this new list.
     */
    public void setDataAndRefresh(List<CardTransferShowInfoDto> cardTransferShowInfoDtoList) {
        this.cardTransferShowInfoDtoList = cardTransferShowInfoDtoList;
        notifyDataSetChanged();
    }

    public interface Listener {
        void onClickDeleteSingleCardListener(int position);

        void onClickSingleSelectCardListener(int position);

        /**
         * Also receives the row's amount TextView, the same view bound at that position.
         */
        void onClickSelectMoneyListener(int position, TextView tv_transfer_money);
    }

    public CardTransferSelectAdapter(Context context, Listener listener, List<CardTransferShowInfoDto> cardTransferShowInfoDtoList) {
        mContext = context;
        mListener = listener;
        this.cardTransferShowInfoDtoList = cardTransferShowInfoDtoList;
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
        CardTransferShowInfoDto cardTransferShowInfoDto = cardTransferShowInfoDtoList.get(position);
        String cardNo = cardTransferShowInfoDto.getCardMDL().getCardNo();
        // A missing card number shows "卡号：--" (card number: --) instead of an empty label.
        cardHolder.tv_card_number.setText(TextUtils.isEmpty(cardNo) ? "卡号：--" : "卡号：" + cardNo);
        cardHolder.check_box_select_card.setTag(position);
        cardHolder.check_box_select_card.setVisibility(View.GONE);
        cardHolder.tv_transfer_money.setTag(position);
        cardHolder.tv_transfer_money.setVisibility(View.VISIBLE);
        // The amount is appended unformatted after the yuan label.
        cardHolder.tv_transfer_money.setText("划拨金额（元）：" + cardTransferShowInfoDto.getTransferAmount());
        cardHolder.layout_select_transfer_money_or_delete.setVisibility(View.VISIBLE);
        // A new listener is set on each bind, so the captured position matches the item now shown
        // in this holder.
        cardHolder.tv_click_select_money.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickSelectMoneyListener(position, cardHolder.tv_transfer_money);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardTransferShowInfoDtoList.size();
    }

    private class CardHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout_container;
        CheckBox check_box_select_card;
        TextView tv_card_number;
        ImageView iv_select_card;
        TextView tv_transfer_money;
        TextView tv_click_select_money;
        ImageView iv_delete_card;
        RelativeLayout layout_select_transfer_money_or_delete;

        public CardHolder(@NonNull View itemView) {
            super(itemView);
            layout_container = itemView.findViewById(R.id.layout_container);
            check_box_select_card = itemView.findViewById(R.id.check_box_select_card);
            tv_card_number = itemView.findViewById(R.id.tv_card_number);
            iv_select_card = itemView.findViewById(R.id.iv_select_card);
            tv_transfer_money = itemView.findViewById(R.id.tv_transfer_money);
            layout_select_transfer_money_or_delete = itemView.findViewById(R.id.layout_select_transfer_money_or_delete);
            tv_click_select_money = itemView.findViewById(R.id.tv_click_select_money);
            iv_delete_card = itemView.findViewById(R.id.iv_delete_card);
            iv_delete_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition is read at click time because this listener is set once in
                    // the constructor and must follow the holder as it is rebound to other items.
                    int position = getLayoutPosition();
                    mListener.onClickDeleteSingleCardListener(position);
                }
            });
            iv_select_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getLayoutPosition();
                    mListener.onClickSingleSelectCardListener(position);
                }
            });
        }
    }
}
