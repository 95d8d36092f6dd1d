/*
 * Shows an editable form of the signed-in user's account details and submits changes to the
 * server. onCreate binds the views, builds four pick-list popups whose callbacks write coded
 * selections into fields, then loads the MyInfoMDL from the launch extras, which may also turn
 * canEdit off. The submit button checks required fields, shows a loading dialog and sends an
 * update request. OnHttpTaskComplete chains a successful update into a coupon request, and that
 * reply opens UpdateMyInfoSuccess, passing whether a coupon was received.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.MyInfoMDL;
import com.belrero.gxetc.utils.DialogHelper;
import com.belrero.gxetc.webservice.CouponWS;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

public class UpdateMyInfoActivity extends BaseActivity{
	/**
	 * These are the two values usertype takes; the submitted type is this int as text, so "0" for
	 * personal and "1" for company.
	 */
	private final int USER_TYPE_PERSONAL=0; 
	private final int USER_TYPE_COMPANY=1;
	
	private EditText et_name;//姓名
	private EditText et_id;//证件号码
	private EditText et_phone;//联系手机
	private EditText et_tel;//联系电话
	private EditText et_address;//联系地址
	private EditText et_email;//电子邮箱
	private EditText et_invoiceTitle;//发票抬头
	private EditText et_vatInvoiceName;//增值税发票名称
	private EditText et_bank;//开户银行
	private EditText et_shortname;
	private TextView tv_shortnametext;
	private EditText et_vatInvoiceNo;
	private EditText et_vatAddress;//电话地址
	private EditText et_people;//联系人
	private TextView tv_type;
	private TextView tv_invoiceType;
	private TextView tv_flag;
	private TextView tv_user_type;
	private TextView tv_nametext;
	private LinearLayout ll_bg;
	private LinearLayout ll_fapiao;
	private LinearLayout ll_briefname;

	private LinearLayout ll_show;
	
	private LinearLayout ll_people;
	private LinearLayout ll_user_type;
	
	private Button btn_next;
	
	private LinearLayout ll_type;
	private LinearLayout ll_invoiceType;
	private LinearLayout ll_flag;
	Bundle bundle;
	MyInfoMDL myInfoMDL; 
	
	DialogHelper getInvoiceTypeDialog;
	DialogHelper idtypeDialog;
	DialogHelper takeVatInvoiceFlagDialog;
	
	//0个人，1单位
	private int usertype=USER_TYPE_PERSONAL;
	/**
	 * Each selection is stored as the chosen list index in string form, e.g. picking the second
	 * entry stores "1"; "0" is the default until the extras or a popup overwrite it.
	 */
	private String getInvoiceType="0";
	private String idtype="0";
	private String takeVatInvoiceFlag="0";
	
	/**
	 * List positions are the codes stored on selection, so reordering entries changes what gets
	 * submitted and breaks the label-to-code mapping in initIntentData.
	 */
	List<String> getInvoiceTypes=new ArrayList<String>();
	List<String> idtypes=new ArrayList<String>();
	List<String> takeVatInvoiceFlags=new ArrayList<String>();
	List<String> userType=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: views must be bound before initData and initIntentData use them, and
		// initIntentData runs last so its values replace the defaults set in initData.
		setBaseContentLayout(R.layout.activity_update_myinfo);
		setTitle("修改个人信息");
		initView();
		initData();
		initIntentData();
	}
	
	private void initView() {
		et_name=(EditText) findViewById(R.id.et_name);
		et_id=(EditText) findViewById(R.id.et_id);
		et_phone=(EditText) findViewById(R.id.et_phone);
		et_tel=(EditText) findViewById(R.id.et_tel);
		et_address=(EditText) findViewById(R.id.et_address);
		et_email=(EditText) findViewById(R.id.et_email);
		et_invoiceTitle=(EditText) findViewById(R.id.et_invoiceTitle);
		et_vatInvoiceName=(EditText) findViewById(R.id.et_vatInvoiceName);
		et_vatInvoiceNo=(EditText) findViewById(R.id.et_vatInvoiceNo);
		et_vatAddress=(EditText) findViewById(R.id.et_vatAddress);
		et_bank=(EditText) findViewById(R.id.et_bank);
		et_shortname=(EditText) findViewById(R.id.et_shortname);
		et_people=(EditText) findViewById(R.id.et_people);
		
		tv_type=(TextView) findViewById(R.id.tv_type);
		tv_invoiceType=(TextView) findViewById(R.id.tv_invoiceType);
		tv_flag=(TextView) findViewById(R.id.tv_flag);
		tv_user_type=(TextView) findViewById(R.id.tv_user_type);
		tv_nametext=(TextView) findViewById(R.id.tv_nametext);
		tv_shortnametext=(TextView) findViewById(R.id.tv_shortnametext);
		
		ll_bg=(LinearLayout) findViewById(R.id.ll_bg);
		ll_fapiao=(LinearLayout) findViewById(R.id.ll_fapiao);
		ll_type=(LinearLayout) findViewById(R.id.ll_type);
		ll_invoiceType=(LinearLayout) findViewById(R.id.ll_invoiceType);
		ll_flag=(LinearLayout) findViewById(R.id.ll_flag);
		
		ll_show=(LinearLayout) findViewById(R.id.ll_show);
		ll_people=(LinearLayout) findViewById(R.id.ll_people);
		ll_user_type=(LinearLayout) findViewById(R.id.ll_user_type);
		ll_briefname=(LinearLayout) findViewById(R.id.ll_briefname);
		
		btn_next=(Button) findViewById(R.id.btn_next);
		
		// Every clickable row and the submit button share one listener that dispatches on the view
		// id.
		ll_type.setOnClickListener(onclickListener);
		ll_invoiceType.setOnClickListener(onclickListener);
		ll_flag.setOnClickListener(onclickListener);
		ll_user_type.setOnClickListener(onclickListener);
		btn_next.setOnClickListener(onclickListener);
	}
	
	private void initData() {
		// Hidden because the default usertype is personal; choosing company in the popup, or
		// company data from the extras, shows it again.
		ll_people.setVisibility(View.GONE);
		
		idtypes.add("身份证");//0
		idtypes.add("军官证");//1
		idtypes.add("护照");//2
		idtypes.add("入境证");//3
		idtypes.add("临时身份证");//4
		
		idtypeDialog=new DialogHelper();
		idtypeDialog.initPopupWindow(UpdateMyInfoActivity.this, "请选择证件类型", new DialogHelper.Itemclick() {
			
			@Override
			public void OnItemClickListener(int index) {
				// Selections are ignored in read-only mode, in addition to the popups being
				// blocked in onClick.
				if(!canEdit) return;
				idtype=index+"";
				tv_type.setText(idtypes.get(index));
			}
		});
		
		getInvoiceTypes.add("消费后领取");//0
		getInvoiceTypes.add("预存时领取");//1

		getInvoiceTypeDialog=new DialogHelper();
		getInvoiceTypeDialog.initPopupWindow(UpdateMyInfoActivity.this, "请选择获取发票类型", new DialogHelper.Itemclick() {
			
			@Override
			public void OnItemClickListener(int index) {
				if(!canEdit) return;
				getInvoiceType=index+"";
				tv_invoiceType.setText(getInvoiceTypes.get(index));
			}
		});
		
		takeVatInvoiceFlags.add("否");//0
		takeVatInvoiceFlags.add("是");//1
		
		takeVatInvoiceFlagDialog=new DialogHelper();
		takeVatInvoiceFlagDialog.initPopupWindow(UpdateMyInfoActivity.this, "是否领取增值税发票", new DialogHelper.Itemclick() {
			
			@Override
			public void OnItemClickListener(int index) {
				if(!canEdit) return;
				takeVatInvoiceFlag=index+"";
				tv_flag.setText(takeVatInvoiceFlags.get(index));
				// 0不领取，  1领取
				if(index==0){
					ll_show.setVisibility(View.GONE);
				}else {
					ll_show.setVisibility(View.VISIBLE);
				}

			}
		});
		
		userType.add("个人");
		userType.add("单位");
		
		userTypeDialog=new DialogHelper();
		userTypeDialog.initPopupWindow(UpdateMyInfoActivity.this, "用户类型", new DialogHelper.Itemclick() {
			
			@Override
			public void OnItemClickListener(int index) {
				if(!canEdit) return;
				// An index other than 0 or 1 leaves usertype unchanged, but the blocks below still
				// redraw the labels for the current type.
				if(index==0){
					usertype=USER_TYPE_PERSONAL;
				}else if (index==1) {
					usertype=USER_TYPE_COMPANY;
				}
				if (usertype==USER_TYPE_PERSONAL) {
					// Personal mode relabels the name field and hides the contact and short-name
					// rows; company mode does the reverse.
					tv_nametext.setText("*  姓名");
					et_name.setHint("请输入姓名");
					ll_people.setVisibility(View.GONE);
					ll_briefname.setVisibility(View.GONE);
					tv_user_type.setText("个人");
				}
				if (usertype==USER_TYPE_COMPANY) {
					tv_nametext.setText("*  单位名称");
					et_name.setHint("请输入单位名称");
					ll_people.setVisibility(View.VISIBLE);
					ll_briefname.setVisibility(View.VISIBLE);
					tv_user_type.setText("单位");
				}
			}
		});
	}
	
	private void initIntentData() {
		// Without extras the form stays empty, keeps the default selections and stays editable.
		bundle=this.getIntent().getExtras();
		if(bundle!=null){
			myInfoMDL=(MyInfoMDL) bundle.getSerializable("MyInfoMDL");
			
			// A user type matching neither label keeps usertype at personal, while tv_user_type
			// still shows the raw text.
			if(myInfoMDL.getEtcUserType().equals("个人")){
				usertype=USER_TYPE_PERSONAL;
			}else if (myInfoMDL.getEtcUserType().equals("单位")) {
				usertype=USER_TYPE_COMPANY;
				ll_briefname.setVisibility(View.VISIBLE);
				ll_people.setVisibility(View.VISIBLE);
			}
			tv_user_type.setText(myInfoMDL.getEtcUserType());
			
			// Maps the certificate label back to its index in idtypes; an unknown label keeps
			// idtype "0" but tv_type still shows that label.
			if(myInfoMDL.getCertificateType().equals("身份证")){
				idtype="0";
			}else if (myInfoMDL.getCertificateType().equals("军官证")) {
				idtype="1";
			}else if (myInfoMDL.getCertificateType().equals("护照")) {
				idtype="2";
			}else if (myInfoMDL.getCertificateType().equals("入境证")) {
				idtype="3";
			}else if (myInfoMDL.getCertificateType().equals("临时身份证")) {
				idtype="4";
			}
			tv_type.setText(myInfoMDL.getCertificateType());
			
			// The invoice type code is copied as-is, and only "0" or "1" gets a label; any other
			// code is submitted unchanged with an empty label.
			getInvoiceType=myInfoMDL.getGetInvoiceType();
			if(myInfoMDL.getGetInvoiceType().equals("0")){
				tv_invoiceType.setText("消费后领取");//0
				
			}else if (myInfoMDL.getGetInvoiceType().equals("1")) {
				tv_invoiceType.setText("预存时领取");//1
			}
			
			// The VAT flag also decides whether the VAT section is shown, as the popup callback
			// does.
			takeVatInvoiceFlag=myInfoMDL.getTakeVatInvoiceFlag();
			if(myInfoMDL.getTakeVatInvoiceFlag().equals("0")){
				tv_flag.setText("否");// 0不领取 
				ll_show.setVisibility(View.GONE);
			}else if (myInfoMDL.getTakeVatInvoiceFlag().equals("1")) {
				tv_flag.setText("是");// 1领取 
				ll_show.setVisibility(View.VISIBLE);
			}
			
			
			et_name.setText(myInfoMDL.getEtcUserName());
			et_id.setText(myInfoMDL.getCertificateId());
			et_people.setText(myInfoMDL.getEtcUserContact());
			et_phone.setText(myInfoMDL.getEtcUserMobile());
			et_tel.setText(myInfoMDL.getEtcUserTel());
			et_email.setText(myInfoMDL.getEtcUserEmail());
			et_invoiceTitle.setText(myInfoMDL.getInvoiceName());
			et_vatInvoiceName.setText(myInfoMDL.getVatInvoiceName());
			et_vatInvoiceNo.setText(myInfoMDL.getVatInvoiceNo());
			et_vatAddress.setText(myInfoMDL.getVatInvoiceAddressAndTel());
			et_address.setText(myInfoMDL.getMailAddress());
			et_bank.setText(myInfoMDL.getVatInvoiceBankNo());
			et_shortname.setText(myInfoMDL.getEtcUserBriefName());
			
			// Bundle.getBoolean returns false when the key is missing, so extras without this flag
			// make the form read-only.
			canEdit = bundle.getBoolean("canPersonalInfoUpdate");
			if (!canEdit) {
				et_name.setEnabled(canEdit);//姓名
				et_id.setEnabled(canEdit);//证件号码
				et_phone.setEnabled(canEdit);//联系手机
				et_tel.setEnabled(canEdit);//联系电话
				et_address.setEnabled(canEdit);//联系地址
				et_email.setEnabled(canEdit);//电子邮箱
				et_invoiceTitle.setEnabled(canEdit);//发票抬头
				et_vatInvoiceName.setEnabled(canEdit);//增值税发票名称
				et_vatInvoiceNo.setEnabled(canEdit);
				et_vatAddress.setEnabled(canEdit);//电话地址
				et_bank.setEnabled(canEdit);//开户银行
				et_shortname.setEnabled(canEdit);
				et_people.setEnabled(canEdit);//联系人
				et_shortname.setEnabled(canEdit);//简称
				// Read-only mode disables every text field and changes the two section
				// backgrounds.
				ll_bg.setBackgroundResource(R.color.bg);
				ll_fapiao.setBackgroundResource(R.color.bg);
			}
		}
	}
	
	/**
	 * Sends the update with the current user's key and token; the reply reaches OnHttpTaskComplete
	 * tagged with UserInfoWS.updateMyInfo. With no user, the login dialog is shown instead.
	 */
	private void goNext(String name,String idtype,String id,String tel,String phone,String address,String vegtAddressTel,
			String email,String getInvoiceType,String invoiceTitle,String takeVatInvoiceFlag,
			String vegtName,String vegtNo,String vegtBank,String idcardNo,String type,String shortName,String transactor){
		if(CurrApplication.user!=null){
			doRequest(UserInfoWS.url,UserInfoWS.updateMyInfoParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()
					, name, idtype, id, tel, phone, address, vegtAddressTel, email, getInvoiceType, invoiceTitle, 
					takeVatInvoiceFlag, vegtName, vegtNo, vegtBank, idcardNo, type, shortName,transactor),UserInfoWS.updateMyInfo);
		}else {
			showLoginDialog();
		}
	}
	
	/*
	 * 是否允许修改个人信息
	 */
	boolean canEdit=true;
	private View.OnClickListener onclickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String name=et_name.getText().toString();//姓名
        	String id=et_id.getText().toString();//证件号码
    		String tel=et_tel.getText().toString();//联系电话
    		String phone=et_phone.getText().toString();//联系手机
    		String address=et_address.getText().toString();//联系地址
    		String email=et_email.getText().toString();//电子邮箱
    		String invoiceTitle=et_invoiceTitle.getText().toString();//发票抬头
    		
    		String vatInvoiceName=et_vatInvoiceName.getText().toString();//增值发票名称
    		String vatInvoiceNo=et_vatInvoiceNo.getText().toString();
    		String vatAddress=et_vatAddress.getText().toString();//电话地址
    		String bank=et_bank.getText().toString();//开户银行
    		
    		// Every field is read on each click, though only the submit branch uses the values.
    		String shortName=et_shortname.getText().toString();//简称
    		//个人单位类型
    		String type=""+usertype;
    		
    		String transactor=et_people.getText().toString();//经办人
    		
    		switch (v.getId()) {
			case R.id.btn_next:
				// Checks stop at the first empty required field and show its message; the VAT
				// invoice name is required only when the VAT flag is "1".
				if(TextUtils.isEmpty(name)){
		    		showShortToastCenter("请输入姓名");
		    		return;
		    	}
		    	if(TextUtils.isEmpty(id)){
		    		showShortToastCenter("请输入证件号码");
		    		return;
		    	}
		    	if (takeVatInvoiceFlag.equals("1")) {
					if (TextUtils.isEmpty(vatInvoiceName)) {
						showShortToastCenter("请输入增值税发票名称");
						return;
					}
				}
		    	if(TextUtils.isEmpty(phone)){
		    		showShortToastCenter("请输入手机号码");
		    		return;
		    	}
		    	if(TextUtils.isEmpty(address)){
		    		showShortToastCenter("请输入邮寄地址");
		    		return;
		    	}
		    	if(TextUtils.isEmpty(invoiceTitle)){
		    		showShortToastCenter("请输入发票抬头");
		    		return;
		    	}				
				
					com.belrero.gstbaselib.util.DialogHelper.showLoading(UpdateMyInfoActivity.this, "");
					// The loading dialog is closed in OnHttpTaskComplete when the reply arrives.
					goNext(name, idtype, id,tel,phone,address,address, email,
							getInvoiceType,invoiceTitle,takeVatInvoiceFlag,vatInvoiceName,vatInvoiceNo,vatAddress,bank,type,shortName,transactor);
				
				break;
			case R.id.ll_type:
				// In read-only mode none of the pickers open.
				if(!canEdit) return;
				idtypeDialog.showPopupWindow(idtypes);
				break;
			case R.id.ll_invoiceType:
				if(!canEdit) return;
				getInvoiceTypeDialog.showPopupWindow(getInvoiceTypes);
				break;
			case R.id.ll_flag:
				if(!canEdit) return;
				takeVatInvoiceFlagDialog.showPopupWindow(takeVatInvoiceFlags);
				break;
			case R.id.ll_user_type:
				if(!canEdit) return;
				userTypeDialog.showPopupWindow(userType);
				break; 

			default:
				break;
			}
		}
	};
	DialogHelper userTypeDialog;
	
	@Override
	public void OnHttpTaskComplete(String content, String bizMethod) {
		// The loading dialog is ended first, whatever the reply is.
		com.belrero.gstbaselib.util.DialogHelper.endLoading();
		super.OnHttpTaskComplete(content, bizMethod);
		LogUtils.i(bizMethod+": "+content);
		
		// Replies that fail checkX are neither parsed nor acted on here.
		if(checkX(content)){
			JSONObject ret=JSONObject.parseObject(content);
			// Coupon reply: a result of "true" opens the success screen, flagged when "received"
			// is "true", and finishes this form so Back does not return to it; any other result is
			// shown as a toast.
			if (bizMethod.equals(CouponWS.fillUserInfoCoupon)) {
				if(FastJsonUtils.getString(ret, "result").equals("true")){
					if(FastJsonUtils.getString(ret, "received").equals("true")){
						Bundle mbundle=new Bundle();
						mbundle.putBoolean("received", true);
						openActivity(UpdateMyInfoSuccess.class, mbundle);
						finish();
					} else {
						openActivity(UpdateMyInfoSuccess.class);
						finish();
					}
				}else{
					showShortToastCenter(FastJsonUtils.getString(ret, "result"));
				}
			}else if(bizMethod.equals(UserInfoWS.updateMyInfo)){
				
				// A successful update is followed by the coupon request, whose reply comes back
				// here under CouponWS.fillUserInfoCoupon.
				if("true".equals(FastJsonUtils.getString(ret, "result"))){
					checkCouponAvailable();
				} else {
					showMsg(ret);
				}
			}
		}
	}
	
	/*
	 * 判断完善信息优惠券是否可用
	 */
	private void checkCouponAvailable() {
		com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
		// Uses the same user key and token as the update; this runs only after a successful update
		// reply.
		doRequest(CouponWS.url, CouponWS.fillUserInfoCoupon(CurrApplication.user.getKey(), CurrApplication.user.getToken()), CouponWS.fillUserInfoCoupon);
	}
}
