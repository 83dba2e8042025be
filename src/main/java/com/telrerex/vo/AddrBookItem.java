/*
 * Serializable address-book contact record whose public fields are filled and read directly by
 * other code. Its natural order sorts contacts by contactNameEn.
 */
package com.telrerex.vo;

import java.io.Serializable;

/**
 * 通信录实体
 */
public class AddrBookItem implements Serializable, Comparable<AddrBookItem> {
	private static final long serialVersionUID = 1L;

	public boolean isFunctionAccount = false;
	public String addrBookID; 			
	public String loginName; 			
	public String defaultLoginName; 	
	public String displayName; 		
	public String name; 				
	public String signature; 			
	public String createTime; 			
	public String groupID; 				
	public String remark; 				
	public String email; 				
	public String mobile; 				
	public String telephone; 			
	public String gender; 				
					
	public String userId;
	public String cellTelephone; 		
	public String avatar; 				
	public String state; 				
	public String deleted; 			
	public String loginState; 			
					
	public String branchId;
	public String duty; 				
	public String department; 			
	public String position; 			
	public String unit; 				
	public String contactNameEn; 		

	public boolean isCheck = false;
	public boolean isPersonal;
	public boolean isFriend;

	@Override
	public int compareTo(AddrBookItem another) {
		if(contactNameEn != null && another.contactNameEn != null) return contactNameEn.compareTo(another.contactNameEn);
		return contactNameEn != null ? 1 : another.contactNameEn != null ? -1 : 0;
	}
	
	@Override
	public String toString() {
		return "AddrBookItem [addrBookID=" + addrBookID
				+ ", defaultLoginName=" + defaultLoginName + ", displayName="
				+ displayName + ", loginName=" + loginName + "]";
	}
	
	
}
