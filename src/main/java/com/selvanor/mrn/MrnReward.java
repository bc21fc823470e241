/*
 * Immutable holder for one reward as read from the rewards service; each field is boxed and may be
 * null.
 */
package com.selvanor.mrn;

public class MrnReward {
	/**
	 * Filled from the JSON id field by MrnJSONParser.
	 */
	private Integer transactionId;
	private Integer virtualCurrency;
	private String type;
	private String status;

	public MrnReward(Integer transactionId, Integer virtualCurrency, String type, String status) {
		this.transactionId = transactionId;
		this.virtualCurrency = virtualCurrency;
		this.type = type;
		this.status = status;
	}

	public Integer getTransactionId() {
		return transactionId;
	}

	public Integer getVirtualCurrency() {
		return virtualCurrency;
	}

	public String getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}
}
