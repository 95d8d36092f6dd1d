/*
 * Lets the user choose which cards get a transfer and how much each gets. Cards come from the
 * launching intent, or, when that list is absent, empty or has 10 or more entries, from paging the
 * card-list web service until an empty page returns. Each card is wrapped in a show-info entry
 * whose tag is its index in the master list. The adapter shows a second list holding the chosen
 * entries, and choose flags in the master list record which cards that list holds. Card swaps and
 * batch picks open SelectTransferCardListActivity and come back through onActivityResult.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.CardTransferSelectAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.model.CardTransferShowInfoDto;
import com.belrero.gxetc.model.CardTransferSubmitDto;
import com.belrero.gxetc.utils.DeepCopyUtil;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.lib.net.FastJsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectTransferCardMainActivity extends BaseActivity {

    private RecyclerView recyclerView;

    /**
     * Master list with one entry per card, in cardMDLList order, so an entry's tag equals its
     * index here.
     */
    private List<CardTransferShowInfoDto> cardTransferShowInfoDtoList = new ArrayList<>();
    /**
     * Entries currently chosen, in the order the adapter shows them; positions from the adapter
     * index this list, not the master list.
     */
    private List<CardTransferShowInfoDto> cardTransferShowInfoDtoListSelect = new ArrayList<>();
    /**
     * Raw cards before conversion; replaced by an empty list before paging so fetched pages start
     * from nothing.
     */
    private List<CardMDL> cardMDLList = new ArrayList<>();

    private double accountBalance = 0.0;//账户余额
    private double surplusBalance = 0.0;//剩余可划拨余额
    private int totalItemNum = 0;//总项数
    private boolean isCanTransfer = false;//是否可以进行划拨

    private CardTransferSelectAdapter cardTransferSelectAdapter;
    private TextView tv_card_transfer_add_item;
    private TextView tv_card_transfer_batch;

    //请求跳转选择划拨卡片的时候标识
    static final int REQUEST_CODE = 100;

    //跳转划拨目录,更改卡片返回
    static final int RESULT_CODE_CHANGE_CARD = 101;

    //跳转划拨目录,点击下一步返回
    static final int RESULT_CODE_BATCH_TRANSFER = 102;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData, because initData can reach setAdapter, which needs
        // recyclerView.
        setBaseContentLayoutWithoutTitle(R.layout.activity_select_transfer_card_main);
        initView();
        initData();
    }

    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_transfer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        tv_card_transfer_add_item = (TextView) findViewById(R.id.tv_card_transfer_add_item);
        tv_card_transfer_add_item.setOnClickListener(onClickAddListener);

        tv_card_transfer_batch = (TextView) findViewById(R.id.tv_card_transfer_batch);
        tv_card_transfer_batch.setOnClickListener(onClickBatchListener);
    }

    private void initData() {
        // With no extras at all, neither path runs, so the lists stay empty and only the balance
        // is set.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cardMDLList = (List<CardMDL>) bundle.getSerializable("cardMDLList");

            if (cardMDLList != null && cardMDLList.size() > 0) {

                // Fewer than 10 cards from the intent are used as they are; otherwise the full
                // list is fetched page by page from the service.
                if (cardMDLList.size() < 10) {
                    isCanTransfer = true;

                    //假数据,实际每一项就是一个查询的卡片
                    for (int i = 1; i < 19; i++) {
                        // Deep copies of the first card are appended with numbered card numbers,
                        // 18 in all (i from 1 to 18), so 3 incoming cards become 21; copying keeps
                        // the renamed entries from altering the first card.
                        CardMDL cardMDL = DeepCopyUtil.deepCopy(cardMDLList.get(0));
                        cardMDL.setCardNo("测试卡片" + i);
                        cardMDLList.add(cardMDL);
                    }

                    // Here the total is just the local count, so it matches what conversCardList
                    // will convert.
                    totalItemNum = cardMDLList.size();
                    conversCardList();
                    setAdapter();

                } else {
                    isCanTransfer = false;
                    cardMDLList = new ArrayList<>();
                    // Paging restarts at page 1; OnHttpTaskComplete keeps calling getCardList
                    // until an empty page arrives.
                    pageNo = 1;
                    getCardList();
                }
            } else {
                isCanTransfer = false;
                cardMDLList = new ArrayList<>();
                pageNo = 1;
                getCardList();
            }

        }

        // Runs on every path, including the one with no extras.
        getAccountBalance();
    }

    /**
     * Next page to request; it advances only after a non-empty page.
     */
    private int pageNo = 1;

    private void getCardList() {
        if (CurrApplication.user != null) {
            // With no logged-in user no request is sent, so no response arrives and isCanTransfer
            // stays false.
            doRequest(CardWS.url, CardWS.getCardListParams(CurrApplication.user.getKey(),
                    CurrApplication.user.getToken(), pageNo + ""), CardWS.getCardList);
        }
    }

    /**
     * Builds submit objects from the chosen entries and only logs them as JSON.
     */
    private void test() {
        List<CardTransferSubmitDto> list = new ArrayList<>();
        for (int i = 0; i < cardTransferShowInfoDtoListSelect.size(); i++) {
            CardTransferSubmitDto cardTransferSubmitDto = new CardTransferSubmitDto();
            cardTransferSubmitDto.setCardNo(cardTransferShowInfoDtoListSelect.get(i).getCardMDL().getCardNo());
            // The amount is multiplied by 100 before being turned into a string, so the preset
            // 1.00 is logged as 100.
            cardTransferSubmitDto.setAmount(cardTransferShowInfoDtoListSelect.get(i).getTransferAmount() * 100 + "");
            list.add(cardTransferSubmitDto);
        }

        LogUtils.LogError("cardtransfer", "list:" + JSON.toJSON(list).toString());

    }

    /**
     * Appends to both lists without clearing them, so calling it twice would duplicate entries.
     */
    private void conversCardList() {
        for (int i = 0; i < cardMDLList.size(); i++) {
            CardTransferShowInfoDto cardTransferShowInfoDto = new CardTransferShowInfoDto();
            cardTransferShowInfoDto.setCardMDL(cardMDLList.get(i));
            // The tag is the index in the master list; the delete, swap and batch handlers all use
            // it to find the master entry.
            cardTransferShowInfoDto.setTag(i);

            // Only the first card starts out chosen, with an amount of 1.00, so the screen opens
            // with one item.
            if (i == 0) {
                cardTransferShowInfoDto.setChoose(true);
                cardTransferShowInfoDto.setIsSelectAmount(true);
                cardTransferShowInfoDto.setTransferAmount(1.00);
                cardTransferShowInfoDtoListSelect.add(cardTransferShowInfoDto);
            } else {
                cardTransferShowInfoDto.setChoose(false);
            }

            cardTransferShowInfoDtoList.add(cardTransferShowInfoDto);
        }

        test();
    }

    /**
     * 获取账户中余额
     */
    private void getAccountBalance() {
        //固定的余额
        accountBalance = 100.0;
        // The balance is a fixed 100 rather than a service result, and the batch button checks
        // only surplusBalance.
        surplusBalance = 100.0;
    }

    private void setAdapter() {

        // The adapter is bound to the chosen list, not the master list; later changes go through
        // setDataAndRefresh.
        cardTransferSelectAdapter = new CardTransferSelectAdapter(this, cardListener, cardTransferShowInfoDtoListSelect);
        recyclerView.setAdapter(cardTransferSelectAdapter);
    }

    @Override
    public void OnHttpTaskComplete(String result, String method) {
        super.OnHttpTaskComplete(result, method);
        // Returns early when checkX rejects the result, before any JSON parsing.
        if (!checkX(result)) {
            return;
        }
        JSONObject data = JSONObject.parseObject(result);
        if (method.equals(CardWS.getCardList)) {
            // The service reports success as the string "true" in the result field.
            if ("true".equals(FastJsonUtils.getString(data, "result"))) {
                List<CardMDL> cardList = JSON.parseArray(FastJsonUtils.getString(data, "list"), CardMDL.class);

                String totalItemNumString = FastJsonUtils.getString(data, "totalCnt");
                // totalCnt sets the expected card count; Integer.valueOf throws if it is missing
                // or not numeric.
                totalItemNum = Integer.valueOf(totalItemNumString);

                LogUtils.LogError("cardtransfer", "totalItemNum = " + totalItemNumString);

                if (cardList != null && cardList.size() > 0) {
                    pageNo++;

                    cardMDLList.addAll(cardList);

                    // Each non-empty page triggers the next request, so all pages load one after
                    // another.
                    getCardList();
                } else {
                    // An empty page ends paging; with totalCnt 25, pages of 20 and 5 then an empty
                    // page give 25 == 25 and transfers are enabled.
                    if (cardMDLList.size() == totalItemNum) {
                        isCanTransfer = true;

                        conversCardList();
                        setAdapter();

                    } else {
                        isCanTransfer = false;
                        // A count mismatch leaves transfers disabled, and the add button then
                        // shows the same message.
                        showShortToastCenter("获取卡列表失败，暂时无法进行划拨，请退出重试");
                    }
                }
            } else {
                LogUtils.LogError("cardtransfer", "CardWS.getCardList " + FastJsonUtils.getString(data, "message"));
                showMsg(data);
            }
        }
    }

    /**
     * 选择卡片信息
     */
    CardTransferSelectAdapter.Listener cardListener = new CardTransferSelectAdapter.Listener() {
        // The position is an index into the chosen list; its tag is sent as oldSelectPosition so
        // the result can clear that master entry.
        @Override
        public void onClickSingleSelectCardListener(int position) {
            // A picker opens only while the master list has more entries than the chosen list,
            // meaning some card is still free.
            if (cardTransferShowInfoDtoList.size() > cardTransferShowInfoDtoListSelect.size()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("singleCardSelect", true);//单个的卡片修改
                bundle.putSerializable("cardTransferShowInfoDtoList", (Serializable) cardTransferShowInfoDtoList);
                bundle.putInt("itemPosition", position);
                bundle.putInt("oldSelectPosition", cardTransferShowInfoDtoListSelect.get(position).getTag());

                showLongToastCenter("你点击了选项卡 = " + position + ",在总控列表的位置为 = " + cardTransferShowInfoDtoListSelect.get(position).getTag());

                openActivityForResult(SelectTransferCardListActivity.class, bundle, REQUEST_CODE);
            } else {
                showLongToastCenter("已经没有可选择的卡片（所有可划拨的卡片都已经在选项卡中）");
            }
        }

        @Override
        public void onClickSelectMoneyListener(int position, TextView textView) {
        }

        @Override
        public void onClickDeleteSingleCardListener(int position) {

            // The tag is read before the entry is removed, because the removal drops the only
            // reference to it here.
            int tag = cardTransferShowInfoDtoListSelect.get(position).getTag();

            cardTransferShowInfoDtoListSelect.remove(position);
            cardTransferSelectAdapter.setDataAndRefresh(cardTransferShowInfoDtoListSelect);

            LogUtils.LogError("cardtransfer", "删除后总控列表要改变状态的位置为：" + tag);
            // The tag indexes the master entry directly, and clearing its flags makes that card
            // available to the add button and the picker again.
            cardTransferShowInfoDtoList.get(tag).setChoose(false);
            cardTransferShowInfoDtoList.get(tag).setIsSelectAmount(false);
            cardTransferShowInfoDtoList.get(tag).setTransferAmount(0.00);
        }
    };


    View.OnClickListener onClickAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isCanTransfer) {
                // Adds the first master entry whose choose flag is false, sharing that same object
                // with the chosen list, and stops after one.
                if (cardTransferShowInfoDtoList.size() > cardTransferShowInfoDtoListSelect.size()) {
                    for (int i = 0; i < cardTransferShowInfoDtoList.size(); i++) {
                        if (!cardTransferShowInfoDtoList.get(i).getChoose()) {
                            cardTransferShowInfoDtoList.get(i).setChoose(true);
                            cardTransferShowInfoDtoListSelect.add(cardTransferShowInfoDtoList.get(i));
                            break;
                        } else {
                            LogUtils.LogError("cardtransfer", "break,看看还有没有循环");
                        }
                    }

                    cardTransferSelectAdapter.setDataAndRefresh(cardTransferShowInfoDtoListSelect);
                } else {
                    showLongToastCenter("选项卡不能超过ETC的卡片数量，无法添加新的选项卡");
                }
            } else {
                showLongToastCenter("获取卡列表失败，暂时无法进行划拨，请退出重试");
            }

        }
    };

    View.OnClickListener onClickBatchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // No picker opens while no balance is left to hand out.
            if (surplusBalance <= 0) {
                showLongToastCenter("账户中已经没有可进行划拨的余额,无法进行批量划拨");
                return;
            }


            if (cardTransferShowInfoDtoList.size() > cardTransferShowInfoDtoListSelect.size()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("singleCardSelect", false);//批量的卡片添加的
                // The whole master list is passed so the picker can see each entry's choose flag.
                bundle.putSerializable("cardTransferShowInfoDtoList", (Serializable) cardTransferShowInfoDtoList);

                openActivityForResult(SelectTransferCardListActivity.class, bundle, REQUEST_CODE);
            } else {
                showLongToastCenter("已经没有可选择的卡片（所有可划拨的卡片都已经在选项卡中）");
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or codes other than these two, are ignored.
        if (requestCode == REQUEST_CODE) {
            switch (resultCode) {
                case RESULT_CODE_CHANGE_CARD:
                    // A missing flag defaults to true and is treated as the same card.
                    boolean isSameCard = data.getBooleanExtra("isSameCard", true);
                    if (isSameCard) {
                        LogUtils.LogError("cardtransfer", "RESULT_CODE_CHANGE_CARD 原来的卡片,不需要返回参数");
                    } else {
                        //更改卡片,这里要把原来的对象额度塞入新的对象中
                        CardTransferShowInfoDto cardTransferShowInfoDto = (CardTransferShowInfoDto) data.getSerializableExtra("cardTransferShowInfoDto");
                        // The returned entry takes over the old entry's amount and amount-selected
                        // state before it replaces it.
                        int itemPosition = data.getIntExtra("itemPosition", 0);

                        double oldSelectAmount = cardTransferShowInfoDtoListSelect.get(itemPosition).getTransferAmount();
                        boolean isSelectAmount = cardTransferShowInfoDtoListSelect.get(itemPosition).getIsSelectAmount();

                        cardTransferShowInfoDto.setIsSelectAmount(isSelectAmount);//沿用原来的金额选择状态
                        cardTransferShowInfoDto.setTransferAmount(oldSelectAmount);//设置转账金额

                        // The new entry is appended at the end rather than put back at
                        // itemPosition, so on-screen order changes after a swap.
                        cardTransferShowInfoDtoListSelect.remove(itemPosition);
                        cardTransferShowInfoDtoListSelect.add(cardTransferShowInfoDto);
                        cardTransferSelectAdapter.setDataAndRefresh(cardTransferShowInfoDtoListSelect);

                        // This is the master index sent out when the picker was opened, used to
                        // free the card that was swapped out.
                        int oldChoosePosition = data.getIntExtra("oldSelectPosition", 0);
                        LogUtils.LogError("cardtransfer", "RESULT_CODE_CHANGE_CARD itemPosition = " + itemPosition +
                                " , oldChoosePosition = " + oldChoosePosition);

                        //设置原来选过的卡片的状态
                        int tag = cardTransferShowInfoDto.getTag();
                        cardTransferShowInfoDtoList.get(oldChoosePosition).setChoose(false);
                        cardTransferShowInfoDtoList.get(oldChoosePosition).setIsSelectAmount(false);
                        cardTransferShowInfoDtoList.get(oldChoosePosition).setTransferAmount(0.00);//原来选中的清空状态

                        //修改最后的卡片的状态
                        cardTransferShowInfoDtoList.get(tag).setChoose(true);
                        // The master entry at the new card's tag is marked chosen with the
                        // carried-over amount, keeping both lists consistent.
                        cardTransferShowInfoDtoList.get(tag).setIsSelectAmount(isSelectAmount);
                        cardTransferShowInfoDtoList.get(tag).setTransferAmount(oldSelectAmount);//选中的卡片的数值
                    }
                    break;
                // Only the size of the batch result is logged here; the lists stay unchanged.
                case RESULT_CODE_BATCH_TRANSFER:
                    List<CardTransferShowInfoDto> cardTransferShowInfoDtosBatchList =
                            (List<CardTransferShowInfoDto>) data.getSerializableExtra("cardTransferShowInfoDtoBatchList");

                    if (cardTransferShowInfoDtosBatchList != null) {
                        LogUtils.LogError("cardtransfer", "RESULT_CODE_BATCH_TRANSFER - cardTransferShowInfoDtosBatchList size = " +
                                cardTransferShowInfoDtosBatchList.size());
                    }
                    break;
            }
        }
    }

    /**
     * For each batch entry, marks the master entry at its tag as chosen with its amount. When the
     * chosen list is not empty, it compares the chosen entry at the same loop index with the tag
     * and updates the chosen entry at index tag if they match, or appends a deep copy if they
     * differ; with an empty chosen list nothing is added.
     */
    private void setTotalList(List<CardTransferShowInfoDto> cardTransferShowInfoDtoBatchList) {
        for (int i = 0; i < cardTransferShowInfoDtoBatchList.size(); i++) {
            int tag = cardTransferShowInfoDtoBatchList.get(i).getTag();
            double amount = cardTransferShowInfoDtoBatchList.get(i).getTransferAmount();
            cardTransferShowInfoDtoList.get(tag).setChoose(true);
            cardTransferShowInfoDtoList.get(tag).setIsSelectAmount(true);
            cardTransferShowInfoDtoList.get(tag).setTransferAmount(amount);

            if (cardTransferShowInfoDtoListSelect.size() > 0) {
                if (cardTransferShowInfoDtoListSelect.get(i).getTag() == tag) {
                    cardTransferShowInfoDtoListSelect.get(tag).setChoose(true);
                    cardTransferShowInfoDtoListSelect.get(tag).setIsSelectAmount(true);
                    cardTransferShowInfoDtoListSelect.get(tag).setTransferAmount(amount);
                } else {
                    CardTransferShowInfoDto cardTransferShowInfoDto = DeepCopyUtil.deepCopy(cardTransferShowInfoDtoBatchList.get(i));
                    cardTransferShowInfoDtoListSelect.add(cardTransferShowInfoDto);
                }

                LogUtils.LogError("cardtransfer", "只循环一次，设置了值不能再循环");
            }
        }
    }
}
