/*
 * Hosts one InfoFragment in R.id.frameLayout, chosen by the int extra "type". Values 1 to 4 each
 * set a title (system messages, account manager, blacklist, pass records) and pass the type on to
 * the fragment.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.fragment.InfoFragment;
import com.belrero.lib.widget.ToastUtil;

public class InfoCommonActivity extends BaseActivity {
    private InfoFragment infoFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.common_framelayout);
        // A missing "type" defaults to 0. getExtras() itself must not be null.
        int type = getIntent().getExtras().getInt("type", 0);
        if (type == 2) {
            setTitle("账户管家");
            this.infoFragment = new InfoFragment(this, type);
        } else if (type == 4) {
            setTitle("通行记录");
            this.infoFragment = new InfoFragment(this, type);
        } else if (type == 3) {
            setTitle("黑名单");
            this.infoFragment = new InfoFragment(this, type);
        } else if (type == 1) {
            setTitle("系统消息");
            this.infoFragment = new InfoFragment(this, type);
        }
        // Only 0 is rejected here: it shows a toast and leaves the frame empty.
        if (type == 0) {
            ToastUtil.show(this, "不支持的消息类型");
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, this.infoFragment).commit();
        }
    }

    /**
     * Adds nothing; it returns BaseActivity's result unchanged.
     */
    public boolean checkX(String result) {
        return super.checkX(result);
    }
}
