/*
 * Builds the request parameter sets for the electronic invoice service: saving and reading a
 * user's invoice details, listing invoiceable products, fetching a PDF link and issuing an
 * invoice. Most builders start from BaseWS.getBaseParams() and add form body fields, naming the
 * server operation in a method field. getETCProductListParams and getInvoiceUrlParams add their
 * fields without one. issueElectronicInvoiceNewParams starts from an empty RequestParams and sends
 * every field as one UTF-8 JSON body. The endpoint strings are static fields for callers to pair
 * with these parameter sets; no builder sends a request itself.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.common.GlobalData;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceWS {

	/**
	 * Chosen once, when the class is initialised, from GlobalData.Is_Debug and passed through
	 * BaseWS.server, so changing the flag later does not change this value.
	 */
	public static String invoiceUrl = BaseWS.server(GlobalData.Is_Debug ? "http://staging.tollcard.example/cardAccount.do"
			: "http://billing.tollcard.example/invoice.do");
	/**
	 * A relative path, unlike the two URLs built through BaseWS.server.
	 */
	public static String url = "invoice.do";
	
	/**
	 * A second full URL, also built through BaseWS.server when the class is initialised.
	 */
	public static String invoiceNewUrl = BaseWS.server("https://service.tollcard.example/api/service-api");
	
	/**
	 * Operation names sent as the method body field; a builder that uses one writes the string
	 * verbatim, so changing a value changes which operation the server is asked for.
	 */
	public static String postUsrInvoiceInfo = "postUsrInvoiceInfo";
	public static String getUsrInvoiceInfo = "getUsrInvoiceInfo";
	public static String getProductList = "getProductList";
	public static String getPdfUrl = "getPdfUrl";
	public static String issueElectronicInvoice = "issueElectronicInvoice";
	public static String getProductList1 = "getProductList1";
	public static String getInvoiceUrl = "getInvoiceUrl";
	public static String issueElectronicInvoiceNew= "issueElectronicInvoiceNew";
	

	/**
	 * 提交用户发票信息
	 * @param key
	 * @param secret
	 * @param type
	 * @param email
	 * @param title
	 * @param taxPayerNo
	 * @param address
	 * @param mobile
	 * @param bank
	 * @param bankno
	 * @return
	 */
	public static RequestParams postUsrInvoiceInfoParams(String key, String secret, String type, String email,
			String title, String taxPayerNo, String address, String mobile, String bank, String bankno) {
		// Each argument becomes a form body field with exactly its parameter name, after the
		// method field that selects the operation.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", postUsrInvoiceInfo);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		params.addBodyParameter("type", type);
		params.addBodyParameter("email", email);
		params.addBodyParameter("title", title);
		params.addBodyParameter("taxPayerNo", taxPayerNo);
		params.addBodyParameter("address", address);
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("bank", bank);
		params.addBodyParameter("bankno", bankno);
		return params;
	}
	
	/**
	 * 获取用户发票信息
	 * @param key
	 * @param secret
	 * @return
	 */
	public static RequestParams  getUsrInvoiceInfoParams(String key, String secret) {
		// Only the method, key and secret are added.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", getUsrInvoiceInfo);
		params.addBodyParameter("key", key);
		params.addBodyParameter("secret", secret);
		return params;
	}
	
	
	/**
	 * 获取开票服务支持的商品类型
	 * @return
	 */
	public static RequestParams getProductListParams(String custMastId) {
		// custMastId is the only field added besides the getProductList operation name.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", getProductList);
		params.addBodyParameter("custMastId", custMastId);
		return params;
	}

	/**
	 * 获取发票pdf文件
	 * @param uuid
	 * @return
	 */
	public static RequestParams getPdfUrlParams( String uuid) {
		// uuid is the only field added besides the operation name.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", getPdfUrl);
		params.addBodyParameter("uuid", uuid);
		return params;
	}

	/**
	 * 申请发票接口
	 * @param kplx
	 * @param gmfNsrsbh
	 * @param gmfMc
	 * @param gmfDzdh
	 * @param gmfYhzh
	 * @param gmfLxfs
	 * @param gmfType
	 * @param channel
	 * @param custMastId
	 * @param cardMastIds
	 * @param obuMastIds
	 * @param bz
	 * @param yfpDm
	 * @param yfphm
	 * @return
	 */
	public static RequestParams issueElectronicInvoiceParams(String kplx, String gmfNsrsbh, String gmfMc,
			String gmfDzdh, String gmfYhzh, String gmfLxfs, String gmfType, String channel, String custMastId,
			String cardMastIds, String obuMastIds, String bz, String yfpDm, String yfphm) {
		// Fourteen fields follow the method field, each under exactly its parameter name, so
		// renaming a field string changes the request the server receives.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("method", issueElectronicInvoice);
		params.addBodyParameter("kplx", kplx);
		params.addBodyParameter("gmfNsrsbh", gmfNsrsbh);
		params.addBodyParameter("gmfMc", gmfMc);
		params.addBodyParameter("gmfDzdh", gmfDzdh);
		params.addBodyParameter("gmfYhzh", gmfYhzh);
		params.addBodyParameter("gmfLxfs", gmfLxfs);
		params.addBodyParameter("gmfType", gmfType);
		params.addBodyParameter("channel", channel);
		params.addBodyParameter("custMastId", custMastId);
		params.addBodyParameter("cardMastIds", cardMastIds);
		params.addBodyParameter("obuMastIds", obuMastIds);
		params.addBodyParameter("bz", bz);
		params.addBodyParameter("yfpDm", yfpDm);
		params.addBodyParameter("yfphm", yfphm);
		return params;
	}

	/**
	 * 获取开票服务支持的商品类型
	 * @param custMastId
	 * @return
	 */
	public static RequestParams getETCProductListParams(String custMastId) {
		// Unlike getProductListParams, no method field is added; only custMastId goes onto the
		// base parameters.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("custMastId", custMastId);
		return params;
	}

	/**
	 * 获取发票pdf文件
	 * @param uuid
	 * @return
	 */
	public static RequestParams getInvoiceUrlParams(String uuid) {
		// Like getETCProductListParams, no method field is added; uuid is the only field put onto
		// the base parameters.
		RequestParams params = BaseWS.getBaseParams();
		params.addBodyParameter("uuid", uuid);
		return params;
	}

	/**
	 * 申请发票接口
	 * @param branchCode
	 * @param bz
	 * @param cardMastIds
	 * @param cardTotalCount
	 * @param cardTotalPrice
	 * @param channel
	 * @param createBy
	 * @param custMastId
	 * @param fhr
	 * @param fpqqlsh
	 * @param gmfDzdh
	 * @param gmfLxfs
	 * @param gmfMc
	 * @param gmfNsrsbh
	 * @param gmfType
	 * @param gmfYhzh
	 * @param goodsInfoVoList
	 * @param kplx
	 * @param kpr
	 * @param obuMastIds
	 * @param obuTotalCount
	 * @param obuTotalPrice
	 * @param skr
	 * @param updateBy
	 * @param yfpDm
	 * @param yfphm
	 * @return
	 */
	public static RequestParams issueElectronicInvoiceNewParams(String branchCode, String bz, String cardMastIds,
																String cardTotalCount, String cardTotalPrice, String channel, String createBy,
																String custMastId, String fhr, String fpqqlsh, String gmfDzdh, String gmfLxfs,
																String gmfMc, String gmfNsrsbh, String gmfType, String gmfYhzh, JSONArray goodsInfoVoList,
																String kplx, String kpr, String obuMastIds, String obuTotalCount, String obuTotalPrice,
																String skr, String updateBy, String yfpDm, String yfphm) {
		// Writes every argument, one per line, to the error log under a fixed tag before the body
		// is built; goodsInfoVoList appears through JSONArray.toString().
		LogUtils.LogError("lenita", " \n" +
				"branchCode:" + branchCode +"\n"+
				"bz:" + bz+"\n"+
				"cardMastIds:" + cardMastIds+"\n"+
				"cardTotalCount:" + cardTotalCount+"\n"+
				"cardTotalPrice:" + cardTotalPrice+"\n"+
				"channel:" + channel+"\n"+
				"createBy:" + createBy+"\n"+
				"custMastId:" + custMastId+"\n"+
				"fhr:" + fhr+"\n"+
				"fpqqlsh:" + fpqqlsh+"\n"+
				"gmfDzdh:" + gmfDzdh+"\n"+
				"gmfLxfs:" + gmfLxfs+"\n"+
				"gmfMc:" + gmfMc+"\n"+
				"gmfNsrsbh:" + gmfNsrsbh+"\n"+
				"gmfType:" + gmfType+"\n"+
				"gmfYhzh:" + gmfYhzh+"\n"+
				"goodsInfoVoList:" + goodsInfoVoList+"\n"+
				"kplx:" + kplx+"\n"+
				"kpr:" + kpr+"\n"+
				"obuMastIds:" + obuMastIds+"\n"+
				"obuTotalCount:" + obuTotalCount+"\n"+
				"obuTotalPrice:" + obuTotalPrice+"\n"+
				"skr:" + skr+"\n"+
				"updateBy:" + updateBy+"\n"+
				"yfpDm:" + yfpDm+"\n"+
				"yfphm:" + yfphm+"\n"
		)	;

		// 请求体以JSON格式提交
		RequestParams params = new RequestParams();
		// Declares the body as JSON; this builder does not start from BaseWS.getBaseParams(), so
		// any fields that method adds are absent from this request.
		params.setContentType("application/json");
		JSONObject object = new JSONObject();
		// With org.json, put with a null value removes the key, so any null argument is left out
		// of the JSON body rather than sent as null.
		try {
			object.put("branchCode",branchCode);
			object.put("bz",bz);
			object.put("cardMastIds",cardMastIds);
			object.put("cardTotalCount",cardTotalCount);
			object.put("cardTotalPrice",cardTotalPrice);
			object.put("channel",channel);
			object.put("createBy",createBy);
			object.put("custMastId",custMastId);
			object.put("fhr",fhr);
			object.put("fpqqlsh",fpqqlsh);
			object.put("gmfDzdh",gmfDzdh);
			object.put("gmfLxfs",gmfLxfs);
			object.put("gmfMc",gmfMc);
			object.put("gmfNsrsbh",gmfNsrsbh);
			object.put("gmfType",gmfType);
			object.put("gmfYhzh",gmfYhzh);
			object.put("goodsInfoVoList",goodsInfoVoList);
			object.put("kplx",kplx);
			object.put("kpr",kpr);
			object.put("obuMastIds",obuMastIds);
			object.put("obuTotalCount",obuTotalCount);
			object.put("obuTotalPrice",obuTotalPrice);
			object.put("skr",skr);
			object.put("updateBy",updateBy);
			object.put("yfpDm",yfpDm);
			object.put("yfphm",yfphm);
		} catch (JSONException e) {
			// All keys are non-null literals and the values are strings or a JSONArray, so put is
			// not expected to throw; if it did, the fields added so far would still be sent.
			e.printStackTrace();
		}
		try {
			// String.valueOf(object) yields the compact JSON text, and the entity encodes it as
			// UTF-8 bytes so non-ASCII characters reach the server as sent.
			params.setBodyEntity(new StringEntity(String.valueOf(object), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this catch is not expected to run; if it
			// did, the returned params would carry no body.
			e.printStackTrace();
		}

		// The returned params hold only the JSON content type and the JSON entity.
		return params;
	}
}
