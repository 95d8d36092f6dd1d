/*
 * Test screen that reads a contactless card over NFC on demand and shows its number. NFC is not
 * opened automatically because isOpenNfc returns false; tapping the image calls
 * initNfcManagerByManual. When a tag is delivered through onNewIntent, the card is read with
 * REQ_READ_CARD, and the result comes back in onReadEvent.
 */
package com.belrero.gxetc.testfolder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.nfc.SPEC;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.reader.ReaderListener;
import com.belrero.nfc.tools.EtcUtils;

public class PhotographActivity extends TestNfcBaseActivity implements ReaderListener {

    public static final int REQ_READ_CARD = 1;

    ImageView imageView; //点击
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.test_nfc_activity);

       initView();


    }

    @Override
    public boolean isOpenNfc() {
        return false;
    }

    private void initView() {
        imageView = (ImageView)findViewById(R.id.iv_nfc_click);
       imageView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               initNfcManagerByManual();
           }
       });




    }


    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i("onNewIntent Thread ID:" + Thread.currentThread().getId());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // readCard is posted to the UI thread with this activity as its listener.
                readCard(intent, REQ_READ_CARD, PhotographActivity.this);
            }
        });

    }

    @Override
    public void onReadEvent(int requestCode, SPEC.EVENT event, Object... objects) {
        if (requestCode == REQ_READ_CARD) {
            //读卡
            if (event == SPEC.EVENT.SUCCESS) {
                // On success the first extra is the parsed card; a toast appears only for cards
                // whose issue flag EtcUtils accepts, showing the serial prefix joined to the card
                // number.
                PCard comCard = (PCard) objects[0];
                LogUtils.e(comCard.toString());
                //只处理gxetc卡
                if (EtcUtils.isGxEtcCard(comCard.getIssueFlag())) {
                  String cardNumber  = comCard.getSn() +comCard.getCardNumber();
                    showLongToastCenter("卡号为：" + cardNumber);

                }

            }


        } else {
            // For any other request code only errors are handled, with objects[0] expected to hold
            // an Integer code.
            if (event == SPEC.EVENT.ERROR) {
                int erroCode = (Integer) objects[0];
                LogUtils.e("onReadEvent - error - code :" + erroCode);
                showLongToastCenter(getString(R.string.info_nfc_read_card_error));
            }
        }
    }
}
