/*
 * Turns the Bluetooth device's card-channel replies into display values. getInstructionResp cuts
 * out the data part, TlvUtils splits it into command responses, and the last response is decoded
 * as either the balance or the 0015 card file. getCardNumber then copies the parsed PCard into a
 * TopUpCardInfo and maps the type, plate colour and vehicle class codes to Chinese labels.
 */
package com.belrero.gxetc.utils;

import com.belrero.gxetc.model.TopUpCardInfo;
import com.belrero.gxetc.quancun.TlvUtils;
import com.belrero.nfc.bean.PCard;
import com.belrero.nfc.tools.EtcUtils;
import com.belrero.nfc.tools.Util;

import java.util.List;

/**
 * 解析蓝牙设备的卡片通道应答: B3 | 状态 | 项数 | 长度 (2 字节, 低字节在前) | TLV 响应列表
 */
public class TopUpUtil {

	public static String bytes2HexString(byte[] b) {
		return Util.ByteArrayToHexString(b);
	}

	/**
	 * 应答的数据部分 (第 5 字节起, 长度由第 3、4 字节给出) 的十六进制
	 */
	public static String getInstructionResp(byte[] reply) {
		// The length is little-endian: bytes 0x0A,0x00 give 10, so hex chars 10 to 30 are
		// returned, after the 5 header bytes. If the reply is shorter than declared, the result is
		// cut at its end, and fewer than 5 bytes throws.
		int len = (reply[3] & 0xFF) + (reply[4] & 0xFF) * 256;
		String hex = Util.ByteArrayToHexString(reply);
		return hex.substring(10, Math.min(hex.length(), 10 + 2 * len));
	}

	/**
	 * 读余额的应答 -> 余额 (元, 两位小数), 取最后一条响应 (GET BALANCE) 的前 4 字节
	 */
	public static String getCardBalance(byte[] reply) {
		List<String> resps = TlvUtils.resolveTLV(getInstructionResp(reply));
		// An empty response list makes get(-1) throw IndexOutOfBoundsException.
		int fen = EtcUtils.getBanlance(resps.get(resps.size() - 1));
		return EtcUtils.divideHundred(String.valueOf(fen));
	}

	/**
	 * 读卡号的应答 -> 卡片信息, 取最后一条响应 (0015 文件)
	 */
	public static TopUpCardInfo getCardNumber(byte[] reply) {
		List<String> resps = TlvUtils.resolveTLV(getInstructionResp(reply));
		PCard card = new PCard();
		EtcUtils.parse0015Data(card, resps.get(resps.size() - 1));

		TopUpCardInfo info = new TopUpCardInfo();
		info.setCardArea(card.getSn());
		info.setCardNumber(card.getCardNumber());
		info.setPlateNum(card.getPlate());
		info.setCardVersion(card.getCardVersion());
		String cardType = card.getCardType();
		if (cardType.equals("16") || cardType.equals("22")) {
			cardType = "储值卡";
		} else if (cardType.equals("17") || cardType.equals("23")) {
			cardType = "记账卡";
		}
		info.setCardType(cardType);
		info.setStartDate(card.getRunUpTime());
		info.setEndDate(card.getExpirationTime());
		// 发卡方: 前 4 字节为 GBK 文字, 后 2 字节原样
		info.setCardFrom(EtcUtils.gbkText(card.getIssueFlag().substring(0, 8)) + card.getIssueFlag().substring(8, 12));
		info.setUserType(card.getUserType());
		String[] colors = {"蓝色", "黄色", "黑色", "白色"};
		int color = Integer.parseInt(card.getPlateColor(), 16);
		// The plate colour is a hex index from 0, so "01" gives 黄色, and any value from 4 up gives
		// an empty string.
		info.setPlateColor(color < colors.length ? colors[color] : "");
		String[] carTypes = {"一型车", "二型车", "三型车", "四型车"};
		int carType = Integer.parseInt(card.getCarType(), 16);
		// The car type starts at 1, so "01" gives 一型车 and "00" gives an empty string.
		info.setCarType(carType >= 1 && carType <= carTypes.length ? carTypes[carType - 1] : "");
		return info;
	}
}
