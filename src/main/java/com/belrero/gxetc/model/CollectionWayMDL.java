/*
 * Pairs a toll station number with its position in an ordered sequence.
 */
package com.belrero.gxetc.model;

public class CollectionWayMDL {

	private String roadoldid;//收费站编号
	/**
	 * The order value is a string, so sorting it as text puts "10" before "2".
	 */
	private String seq;//顺序
	
	public String getRoadoldid() {
		return roadoldid;
	}
	public void setRoadoldid(String roadoldid) {
		this.roadoldid = roadoldid;
	}
	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	
}
