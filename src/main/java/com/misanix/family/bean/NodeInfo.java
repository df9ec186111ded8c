/*
 * A Serializable record for one node in a tree. Its ID, name, parent ID, level and expanded flag
 * place it in the tree. The remaining fields hold a media address, counts, an open time and status
 * flags. No method checks or links these values, and toString prints every field.
 */
package com.misanix.family.bean;

import java.io.Serializable;

public class NodeInfo implements Serializable {
	/**
	 * Trial defaults to false with 0 days, so a node built without setters reads as not on trial.
	 */
	private boolean isTrial = false; // 是否试用
	private int trialDay = 0; // 试用天数
	private int state; // 状态
	private long end; // 结束时间

	public String getNodeId() {
		return sNodeId;
	}
	public void setNodeId(String sNodeId) {
		this.sNodeId = sNodeId;
	}
	public String getNodeName() {
		return NodeName;
	}
	public void setNodeName(String nodeName) {
		NodeName = nodeName;
	}
	/**
	 * The parent, child, expanded, alive and expired flags are boxed Booleans, so their setters
	 * accept null, and code that unboxes a null result throws NullPointerException.
	 */
	public Boolean getbHasParent() {
		return bHasParent;
	}
	public void setbHasParent(Boolean bHasParent) {
		this.bHasParent = bHasParent;
	}
	public Boolean getbHasChild() {
		return bHasChild;
	}
	public void setbHasChild(Boolean bHasChild) {
		this.bHasChild = bHasChild;
	}
	public String getsParentId() {
		return sParentId;
	}
	public void setsParentId(String sParentId) {
		this.sParentId = sParentId;
	}
	public int getnLevel() {
		return nLevel;
	}
	public void setnLevel(int nLevel) {
		this.nLevel = nLevel;
	}
	public Boolean getbExpanded() {
		return bExpanded;
	}
	public void setbExpanded(Boolean bExpanded) {
		this.bExpanded = bExpanded;
	}
	public String getsMediaIP() {
		return sMediaIP;
	}
	public void setsMediaIP(String sMediaIP) {
		this.sMediaIP = sMediaIP;
	}
	public int getnMediaPort() {
		return nMediaPort;
	}
	public void setnMediaPort(int nMediaPort) {
		this.nMediaPort = nMediaPort;
	}
	public Boolean getbIsAlive() {
		return bIsAlive;
	}
	public void setbIsAlive(Boolean bIsAlive) {
		this.bIsAlive = bIsAlive;
	}
	public int getnSxtCount() {
		return nSxtCount;
	}
	public void setnSxtCount(int nSxtCount) {
		this.nSxtCount = nSxtCount;
	}
	public int getnAliveCount() {
		return nAliveCount;
	}
	public void setnAliveCount(int nAliveCount) {
		this.nAliveCount = nAliveCount;
	}
	public Boolean getbExpired() {
		return bExpired;
	}
	public void setbExpired(Boolean bExpired) {
		this.bExpired = bExpired;
	}

	/**
	 * String fields start as empty strings rather than null, except openTime, which stays null
	 * until set.
	 */
	private String sNodeId = ""; // 唯一标识
	private String NodeName = "";
	/**
	 * A new node starts out assuming that it has both a parent and children and that it is alive.
	 */
	private Boolean bHasParent = true; // 是否有父节点
	private Boolean bHasChild = true;
	private String sParentId = "";
	/**
	 * Level, media port and both counts default to 0.
	 */
	private int nLevel;// 级数

	private String openTime;// 开放时间
	private Boolean bExpanded = false; // 是否下级节点是展开的
	private String sMediaIP = ""; // 下级分屏IP
	private int nMediaPort; // 下级分屏Port
	private Boolean bIsAlive = true; // 此节点是否有效
	private int nSxtCount;// 此节点有多少个摄像头
	/**
	 * Stored independently of nSxtCount; nothing here keeps it at or below that count.
	 */
	private int nAliveCount; // 此节点有多少个有效的摄像头
	private Boolean bExpired = false; // 此节点是否过期

	public int getnCmdId() {
		return nCmdId;
	}
	public void setnCmdId(int nCmdId) {
		this.nCmdId = nCmdId;
	}

	/**
	 * The command ID defaults to 0 and isLA to false.
	 */
	private int nCmdId = 0;
    private boolean isLA = false;

    public boolean isLA() {
        return isLA;
    }

    public void setLA(boolean LA) {
        isLA = LA;
    }



    public String getOpenTime() {
		return openTime;
	}

    public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}


	public boolean isTrial() {
		return isTrial;
	}

	public void setTrial(boolean trial) {
		isTrial = trial;
	}

	public int getTrialDay() {
		return trialDay;
	}

	public void setTrialDay(int trialDay) {
		this.trialDay = trialDay;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	@Override
	public String toString() {
		// Lists every field in a fixed order, including payType, which is declared below.
		return "NodeInfo [state=" + state + ", end=" + end + ", isTrial=" + isTrial + ", trialDay=" + trialDay
				+ ", sNodeId=" + sNodeId + ", NodeName=" + NodeName + ", bHasParent=" + bHasParent + ", bHasChild="
				+ bHasChild + ", sParentId=" + sParentId + ", nLevel=" + nLevel + ", openTime=" + openTime + ", bExpanded=" + bExpanded
				+ ", sMediaIP=" + sMediaIP + ", nMediaPort=" + nMediaPort + ", bIsAlive=" + bIsAlive + ", nSxtCount="
				+ nSxtCount + ", nAliveCount=" + nAliveCount + ", bExpired=" + bExpired + ", nCmdId=" + nCmdId
				+ ", isLA=" + isLA + ", payType=" + payType + "]";
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	/**
	 * Declared last but still printed by toString; it defaults to 0.
	 */
	private int payType;

}
