/*
 * Shows the user's toll cards from a first page handed over by the previous screen, and adds more
 * pages as the list is scrolled to the end. Right after start it also pages through the whole card
 * list in the background, from page 1, into mdlsAll, and the search box filters that full copy.
 * Every server reply lands in OnHttpTaskComplete and is routed by its tag. mdls is the same list
 * object the adapter displays, so each change to it is followed by notifyDataSetChanged.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.PassCardAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.searchbox.IconCenterEditText;
import com.belrero.gxetc.webservice.CardWS;
import com.belrero.gxetc.widget.LoadMoreListView;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的卡列表
 */
public class CardListActivity extends BaseActivity {

    private IconCenterEditText cardInfo_search;

    /**
     * The list currently shown; it comes from the intent and is changed in place by paging and
     * search.
     */
    List<CardMDL> mdls;
    /**
     * Full card list built one page at a time by the background walk; search reads only this list,
     * so it finds only the pages fetched so far.
     */
    List<CardMDL> mdlsAll=new ArrayList<>();
    LoadMoreListView lv_pop;
    PassCardAdapter adapter;

    /**
     * The previous screen already supplies page 1, so load-more starts at page 2 and only moves
     * forward after a non-empty page.
     */
    int pageNo = 2;// 用于获取列表
    /**
     * Page counter of the background walk; it is kept apart from pageNo so the two paging streams
     * never shift each other.
     */
    int pageNoFrom1 = 1;//用于获取所有卡列表
    /**
     * Blocks a second load-more while one is in flight. OnHttpTaskComplete resets it for every
     * reply except those of the background walk, including rejected ones.
     */
    boolean CanDoRequest = true;

    String searchCardNo="";
    String searchCarNo="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_card_list);
        setTitle("我的八桂行卡");
        // The passed-in list object itself becomes mdls, and later the adapter's data.
        mdls = (List<CardMDL>) getIntent().getExtras().get("cardMDLList");
        initView();
        initData();
        getAllCardList();
    }

    private void initView() {

        cardInfo_search = (IconCenterEditText) findViewById(R.id.cardInfo_search);

        lv_pop = (LoadMoreListView) findViewById(R.id.listview);
        lv_pop.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (CanDoRequest&&CurrApplication.user!=null) {
                    DialogHelper.showLoading(CardListActivity.this, "");
                    CanDoRequest = false;
                    doRequest(
                            CardWS.url,
                            CardWS.getCardListParams(CurrApplication.user.getKey(),
                                    CurrApplication.user.getToken(), pageNo + ""),
                            CardWS.getCardList);
                }
            }
        });

        // A first page of exactly 10 cards may have more behind it; 1 to 9 means it was the last
        // page; 0 or more than 10 leaves the list's own default.
        if (mdls.size() > 0 && mdls.size() < 10) {//上一个页面的列表小于10，表示不能加载更多了
            lv_pop.setCanLoadMore(false);
        } else if (mdls.size() == 10) {
            lv_pop.setCanLoadMore(true);
        }

        //搜索
        cardInfo_search.setOnSearchClickListener(new IconCenterEditText.OnSearchClickListener() {
            @Override
            public void onSearchClick(View view) {
                // The same text goes into both search fields, but only the car-plate search is run
                // below.
                searchCardNo=cardInfo_search.getText().toString();
                searchCarNo=cardInfo_search.getText().toString();
                //通过车牌号查询
                mdls.clear();
                mdls.addAll(searchCardInfoByCarNo(searchCarNo));
                // Search results are not paged, so load-more stays off until the screen is opened
                // again.
                lv_pop.setCanLoadMore(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initData() {
        if (mdls != null && mdls.size() > 0) {
            adapter = new PassCardAdapter(this, mdls,"CardListActivity");
            lv_pop.setAdapter(adapter);
        }
    }

    @Override
    public void OnHttpTaskComplete(String result, String tag) {
        // Background-walk replies skip the loading dialog, the base handling and the CanDoRequest
        // reset, so the walk never unblocks or closes a load-more started by the user.
        boolean background = "getAllCardList".equals(tag);
        if (!background) {
            DialogHelper.endLoading();
            super.OnHttpTaskComplete(result, tag);
            CanDoRequest = true;
        }
        if (checkX(result)) {
            JSONObject jsonObject = JSONObject.parseObject(result);

            if (tag.equals("getFirstPageCardList")) {
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    List<CardMDL> tempMdls = JSON.parseArray(FastJsonUtils.getString(jsonObject, "list"), CardMDL.class);
                    mdls.addAll(tempMdls);
                }
            }

            //获取卡列表
            if (tag.equals(CardWS.getCardList)) {
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    List<CardMDL> tempMdls = JSON.parseArray(FastJsonUtils.getString(jsonObject, "list"), CardMDL.class);
                    if (tempMdls != null && tempMdls.size() > 0) {

                        // Example: page 2 returns 10 cards, so pageNo becomes 3 and load-more
                        // stays on; if it returns 4, pageNo still becomes 3 but loading stops.
                        pageNo++;//加载一页+1
                        if(tempMdls.size()>=10){//下拉下一页仍有10条以上的
                            lv_pop.setCanLoadMore(true);
                        }else {
                            lv_pop.setCanLoadMore(false);
                            lv_pop.setLoadComplete();
                        }

                        mdls.addAll(tempMdls);
                        adapter.notifyDataSetChanged();
                    } else {
                        lv_pop.setCanLoadMore(false);
                        lv_pop.setLoadComplete();
                    }
                } else {
                    showMsg(jsonObject);
                }
                //根据卡号获取卡信息
            }else if(tag.equals(CardWS.getCardInfo)){

                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {

                    String dto = FastJsonUtils.getString(jsonObject, "dto");
                    LogUtils.LogError("devlog","根据卡号查询卡信息返回dto：" +dto );

                    List<CardMDL> tempMdls = JSON.parseArray(dto, CardMDL.class);
                    if (tempMdls != null && tempMdls.size() > 0) {

                        lv_pop.setCanLoadMore(false);
                        lv_pop.setLoadComplete();

                        mdls.addAll(tempMdls);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    LogUtils.LogError("devlog","请求失败：");
                    showMsg(jsonObject);
                }

                //获取全部卡列表
            }else if(tag.equals(CardWS.getAllCardList)){
                if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                    List<CardMDL> tempMdls = JSON.parseArray(FastJsonUtils.getString(jsonObject, "list"), CardMDL.class);
                    if (tempMdls != null && tempMdls.size() > 0) {

                        // Each non-empty page moves the counter on and asks for the next page, so
                        // the walk continues until a page comes back empty or the reply is
                        // rejected.
                        pageNoFrom1++;
                        mdlsAll.addAll(tempMdls);
                        getAllCardList();

                    }
                }else{
                    LogUtils.LogError("devlog","CardWS.getCardList "+FastJsonUtils.getString(jsonObject, "message") );
                    showMsg(jsonObject);
                }
            }
        }
    }

    private void getAllCardList(){

        if(CurrApplication.user!=null){
            doRequest(
                    CardWS.url,
                    CardWS.getCardListParams(CurrApplication.user.getKey(),
                            CurrApplication.user.getToken(), pageNoFrom1+""),
                    "getAllCardList");
        }
    }

    /**
     * Returns at most one card: the first whose number ends with the given digits.
     */
    private List<CardMDL> searchCardInfoByCardNo( String cardNo){
        List<CardMDL> temp=new ArrayList<>();
        LogUtils.LogError("devlog","mdlsAll："+mdlsAll.size() );
        for (int i = 0; i < mdlsAll.size(); i++) {
            if(mdlsAll.get(i).getCardNo().endsWith(cardNo)){
                temp.add(mdlsAll.get(i));
                break;
            }
        }
        return temp;
    }

    /**
     * Returns every card whose plate contains the text, in mdlsAll order.
     */
    private List<CardMDL> searchCardInfoByCarNo( String carNo){
        List<CardMDL> temp=new ArrayList<>();
        for (int i = 0; i < mdlsAll.size(); i++) {
            if(mdlsAll.get(i).getCarLicense().contains(carNo)){
                temp.add(mdlsAll.get(i));
            }
        }
        return temp;
    }



}
