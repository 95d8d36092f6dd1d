/*
 * Builds the bodies for the newer card application flow: photo upload, photo text recognition,
 * submitting applicant and vehicle details, listing applications and showing one. The two photo
 * endpoints are full URLs fixed when the class loads, while the other calls use the relative
 * mCardApply.do path. applyCardNewParams reads two data objects and a map of photo paths and
 * flattens them into one form body.
 */
package com.belrero.gxetc.webservice;

import com.lidroid.xutils.http.RequestParams;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.CarInfoNewDto;
import com.belrero.gxetc.model.MyInfoNewDto;

import java.io.File;
import java.util.Map;

public class CardInplyWS {
    public static String url = "mCardApply.do";
    /**
     * Picks the test or live host from GlobalData.Is_Debug, then passes the result through
     * BaseWS.server. That call swaps scheme, host and port when the gxetc.server property is set
     * and keeps the /photoUpload.do path. As a static initializer it runs once on class load, so
     * changing the flag or the property afterwards has no effect on it.
     */
    public static String photoUploadUrl = BaseWS.server(GlobalData.Is_Debug ?"https://jhtest.api-host.example/photoUpload.do":"https://www.api-host.example/photoUpload.do");
    public static String photoOcrUrl = BaseWS.server(GlobalData.Is_Debug ?"https://jhtest.api-host.example/photoOcr.do":"https://www.api-host.example/photoOcr.do");
    public static String photoUploadCardInply = "photoUploadCardInply";
    public static String photoOcrCardInply = "photoOcrCardInply";
    public static String applyCardNew = "custInfo";
    public static String getApplyListNew = "listApplyInfo";
    public static String getApplyInfo = "getApplyInfo";

    /**
     * Builds a fresh RequestParams rather than calling getBaseParams, so appFrom is added by hand
     * here. The body has no method field and carries the image file itself along with its
     * extension.
     */
    public static RequestParams postPhotoUpload(File file,String fileExtension){
        RequestParams params = new RequestParams();
        params.addBodyParameter("appFrom", "1");
        params.addBodyParameter("fileExtension",fileExtension);
        params.addBodyParameter("file", file);
        return params;
    }

    /**
     * Also sends no method field; imagePath and type go through as given on top of the base
     * fields.
     */
    public static RequestParams postPhotoOcr(String imagePath,String type){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("imagePath", imagePath);
        params.addBodyParameter("type", type);
        return params;
    }

    public static RequestParams applyCardNewParams(String key, String secret,
                                                   Map<Integer,String> paths,
                                                   MyInfoNewDto myInfoNewDto,
                                                   CarInfoNewDto carInfoNewDto,
                                                   String editType,String groupId) {
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", applyCardNew);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("editType",editType);
        // editType is compared with "1" by calling equals on it, so a null editType throws. Only
        // for "1" is groupId sent, under the name applyId; for any other value no applyId field is
        // added.
        if(editType.equals("1")){
            params.addBodyParameter("applyId",groupId);
        }
        params.addBodyParameter("custName",myInfoNewDto.getCustName());
        params.addBodyParameter("custIdNo",myInfoNewDto.getCustIdNo());
        params.addBodyParameter("custType",myInfoNewDto.getCustType());
        params.addBodyParameter("custIdType",myInfoNewDto.getCustIdType());
        params.addBodyParameter("custMobile",myInfoNewDto.getCustMobile());
        params.addBodyParameter("address",myInfoNewDto.getAddress());
        params.addBodyParameter("department",myInfoNewDto.getDepartment());
        params.addBodyParameter("agentName",myInfoNewDto.getAgentName());
        params.addBodyParameter("agentIdType",myInfoNewDto.getAgentIdType());
        params.addBodyParameter("agentIdNo",myInfoNewDto.getAgentIdNo());
        params.addBodyParameter("invoiceTitle",myInfoNewDto.getInvoiceTitle());
        params.addBodyParameter("invoiceType",myInfoNewDto.getInvoiceType());
        // Photo paths are looked up by the fixed keys 1 to 5 (ID front, ID back, licence front,
        // licence back, car). A key missing from the map yields null for that field, and both data
        // objects must be non-null because they are dereferenced.
        params.addBodyParameter("idPicFront",paths.get(1));
        params.addBodyParameter("idPicBack",paths.get(2));
        params.addBodyParameter("licensePicFront",paths.get(3));
        params.addBodyParameter("licensePicBack",paths.get(4));
        params.addBodyParameter("carPic",paths.get(5));
        params.addBodyParameter("carNo",carInfoNewDto.getCarNo());
        params.addBodyParameter("carVin",carInfoNewDto.getCarVin());
        params.addBodyParameter("isTrunk",carInfoNewDto.getIsTrunk());
        params.addBodyParameter("carModel",carInfoNewDto.getCarModel());
        // carSeat and carCarry are turned to text by concatenation before they are added.
        params.addBodyParameter("carSeat",carInfoNewDto.getCarSeat()+"");
        params.addBodyParameter("carCarry",carInfoNewDto.getCarCarry()+"");
        params.addBodyParameter("carColor",carInfoNewDto.getCarColor());
        params.addBodyParameter("cardType",carInfoNewDto.getCardType());

        return params;
    }

    public static RequestParams getApplyListNewParams(String key,String secret,String pageNo){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", getApplyListNew);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("pageNo", pageNo);
        return params;
    }

    public static RequestParams showApplyInfoParams(String key,String secret,String applyId){
        RequestParams params = BaseWS.getBaseParams();
        params.addBodyParameter("method", getApplyInfo);
        params.addBodyParameter("key", key);
        params.addBodyParameter("secret", secret);
        params.addBodyParameter("applyId", applyId);
        return params;
    }


}
