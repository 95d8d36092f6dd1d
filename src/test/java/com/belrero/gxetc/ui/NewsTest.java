package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.widget.PointView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** 资讯: the rolling banner, the three categories, the article page; the lists by type. */
public class NewsTest extends AppTest {

    private static void settle() {
        // Moves the looper clock 200 ms forward, so delayed posts such as a page switch or a
        // fragment's list load run before the test reads views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The list of the news category shown on the pager's page. */
    private static ListView list(NewsActivity screen, int page) {
        ViewPager pager = screen.findViewById(R.id.pager_content);
        // The fragment comes from the pager's adapter by page index; its view exists only once the
        // pager has created that page, hence settle before calling this.
        return ((com.belrero.gstbaselib.adapter.FragmentAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.listView);
    }

    private static int rows(ListView list) {
        // The list keeps footer views after the data rows; subtracting them counts articles only.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static String row(ListView list, int position, int id) {
        // Each call builds a fresh row view from the adapter, so text is read without scrolling
        // the list.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row and returns the url of the page it opened. */
    private static String tap(Activity screen, ListView list, int position) {
        // The rendered row is passed as the clicked view, so a click handler that reads it gets a
        // real view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    @Test
    public void theNewsTabShowsTheBannerAndEachCategory() throws Exception {
        NewsActivity news = start(NewsActivity.class);
        ViewPager banner = news.findViewById(R.id.pager_top);
        await(() -> banner.getAdapter().getCount() == 2);
        banner.getChildAt(0).performClick();
        // Banner page 0 and the first tips article below open the same mid=3104 page.
        assertEquals(BaseWS.url + "mMessage.do?method=show&mid=3104", shadowOf(news).getNextStartedActivity().getStringExtra("url"));

        settle();
        ListView hot = list(news, 0);
        await(() -> rows(hot) == 2);
        assertEquals("春节期间小型客车免费通行", row(hot, 0, R.id.tvTitle));
        assertEquals("2021-01-20", row(hot, 0, R.id.tvDate));
        assertEquals("ETC客服热线调整", row(hot, 1, R.id.tvTitle));

        click(news, R.id.rb1);
        settle();
        // rb1 and rb2 move the content pager to pages 1 and 2.
        assertEquals(1, ((ViewPager) news.findViewById(R.id.pager_content)).getCurrentItem());
        ListView guide = list(news, 1);
        await(() -> rows(guide) == 1);
        assertEquals("记账卡申办指南", row(guide, 0, R.id.tvTitle));

        click(news, R.id.rb2);
        settle();
        assertEquals(2, ((ViewPager) news.findViewById(R.id.pager_content)).getCurrentItem());
        ListView tips = list(news, 2);
        await(() -> rows(tips) == 1);
        String url = tap(news, tips, 0);
        assertEquals(BaseWS.url + "mMessage.do?method=show&mid=3104", url);

        Intent open = new Intent(news, WebViewActivity.class).putExtra("url", url);
        // WebViewActivity is built from an intent carrying the url, as the tap would start it, to
        // check its WebView loads exactly that url; fetch then reads the page from the server.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wv_webview)).getLastLoadedUrl());
        assertTrue(fetch(url).contains("高速公路出行提示"));
    }

    @Test
    public void theBannerDotsCountAndFollowTheBannerPages() throws Exception {
        // the server's JSON is outside the sandbox: reached as a List, given Maps
        List<Object> rolling = ReflectionHelpers.getField(server().state(), "news");
        // After three more rolling items are added, one with an empty image, the banner is
        // expected to have exactly four pages.
        for (String mid : new String[]{"3106", "3107", "3108"}) {
            rolling.add(Map.of("mid", mid, "roll", true, "submitTimeStr", "2021-01-01", "image", mid.equals("3108") ? "" : "img/news-" + mid + ".png"));
        }
        NewsActivity news = start(NewsActivity.class);
        ViewPager banner = news.findViewById(R.id.pager_top);
        await(() -> banner.getAdapter().getCount() == 4);
        PointView dots = news.findViewById(R.id.point);
        // The dot indicator has one child per banner page; moving to page 3 selects dot 3 and not
        // dot 0.
        assertEquals(4, dots.getChildCount());
        banner.setCurrentItem(3);
        assertTrue(dots.getChildAt(3).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());
    }

    @Test
    public void productIntroAndBusinessGuideListTheirArticles() throws Exception {
        Bundle type = new Bundle();
        // The type extra picks the category: "10" gives the product intro list and "22" the
        // business guide, each with its own title.
        type.putString("type", "10");
        NewsCommonActivity intro = start(NewsCommonActivity.class, type);
        assertEquals("产品介绍", text(intro, R.id.tvBaseTitle));
        settle();
        ListView products = intro.findViewById(R.id.listView);
        await(() -> rows(products) == 1);
        assertEquals("八桂行卡产品介绍", row(products, 0, R.id.tvTitle));
        assertEquals("储值卡与记账卡的区别", row(products, 0, R.id.tvContent));

        // The same Bundle is reused; putString replaces type before the second start.
        type.putString("type", "22");
        NewsCommonActivity guide = start(NewsCommonActivity.class, type);
        assertEquals("业务指南", text(guide, R.id.tvBaseTitle));
        settle();
        ListView help = guide.findViewById(R.id.listView);
        await(() -> rows(help) == 1);
        assertEquals("使用帮助", row(help, 0, R.id.tvTitle));
        String url = tap(guide, help, 0);
        assertEquals(BaseWS.url + "mMessage.do?method=show&mid=2529", url);
        assertTrue(fetch(url).contains("使用帮助"));
    }
}
