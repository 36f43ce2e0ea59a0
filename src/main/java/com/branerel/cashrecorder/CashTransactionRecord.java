/*
 * Holds one transaction's amount, necessity, description and timestamp, copied in by setDetails
 * and out by getDetails.
 */
package com.branerel.cashrecorder;

import java.util.Date;

public class CashTransactionRecord {
	int cashAmount=0;
	int necessity=0;
	String description="EMPTY";
	Date dateTime=null;
	public void setDetails(int nCash,int nNecessity, String sDescription, Date nDateTime)
	{  
		cashAmount=nCash;
		necessity=nNecessity;
		description=sDescription;
		dateTime=nDateTime;
	}
	/**
	 * Each array needs at least one element; only index 0 is written.
	 */
	public void getDetails (int[] nCash,int[] nNecessity, String[] sDescription, Date[] nDateTime)
	{
		nCash[0]=cashAmount;
		nNecessity[0]=necessity;
		sDescription[0]=description;
		nDateTime[0]=dateTime;
	}
}
