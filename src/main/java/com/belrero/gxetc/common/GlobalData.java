/*
 * Holds mutable static flags, SharedPreferences file names and keys, SQL data keys, and selection
 * state shared across screens. The fields have no synchronization and keep no state beyond the
 * process, so a reader sees whatever the last writer in this process stored.
 */
package com.belrero.gxetc.common;

import com.liucanwen.citylist.widget.ContactItemInterface;
import com.belrero.gxetc.model.CardMDL;

import java.util.ArrayList;
import java.util.List;

public class GlobalData {

	public static boolean fillPWD = false;
	public static boolean is_LiuZhouPay_debug = false;
	public static boolean is_yifenqian = false;
	public static boolean closeActivity = false;

	public static boolean Is_Debug = false;
	public static boolean Is_Device_Debug = false;

	/**
	 * Message type codes from 1 to 4 that stay fixed.
	 */
	public static final int INFOTYPE_SYSTEM = 1; // 系统消息
	public static final int INFOTYPE_ACCOUNT = 2; // 交易消息
	public static final int INFOTYPE_BLACKLIST = 3; // 黑名单消息
	public static final int INFOTYPE_RECORD = 4; // 车辆出入记录消息

	/**
	 * Plain key strings whose value equals the field name. Changing one would lose access to
	 * anything stored under the old key.
	 */
	public static String Login_Is_Check = "Login_Is_Check";
	public static String Login_Key = "Login_Key";

//	公用sp
	public static String File_Common_Name = "File_Common_Name";

//	登录sp
	public static String File_Login_Name = "File_Login_Name";
	public static String Login_Choosen = "Login_Choosen";
	public static String Login_Token = "Login_Token";
	public static String Login_Name = "Login_Name";

//	蓝牙sp
	public static String File_Ble_Device_Name = "File_Ble_Device_Name";
	public static String Ble_Device_Mac = "Ble_Device_Mac";

	//	sql data
	public static String SQL_RoadOld = "SQL_RoadOld";
	public static String SQL_SimpleMapRoadOld = "SQL_SimpleMapRoadOld";
	public static String SQL_DevicePoi = "SQL_DevicePoi";
	public static String SQL_RoadPoi = "SQL_RoadPoi";

	/**
	 * chooseStart and chooseEnd go in pairs with the start and end selections below, and all four
	 * begin unset.
	 */
	public static boolean chooseStart = false;
	public static boolean chooseEnd = false;

	public static ContactItemInterface start = null;
	public static ContactItemInterface end = null;

	/**
	 * Starts as null. Code reading mdls or stationMDLs must handle null until something assigns a
	 * list.
	 */
	public static List<CardMDL> mdls;

	/**
	 * The only list here created up front. It is empty at first rather than null, and imgUrl
	 * starts as null.
	 */
	public static List<String> imgUrls = new ArrayList<String>();
	public static String imgUrl = null;
	/**
	 * A constant fixed at 3, unlike the mutable fields around it.
	 */
	public static final int MAX_QUAN_CUN_TRY_COUNT = 3;

	public static List<ContactItemInterface> stationMDLs;

	public static final String appId = "YOUR_WECHAT_APP_ID"; //微信APPID
	public static final String miniProgramId = "YOUR_MINI_PROGRAM_ID"; //微信小程序ID

	public static final String IS_FIRST_ENTER_APP="IS_FIRST_ENTER_APP";
	public static boolean hasNewCard = false;
}
