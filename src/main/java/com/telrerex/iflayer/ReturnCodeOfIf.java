/*
 * Defines the integer result codes returned by the interface layer, with short English labels.
 */
package com.telrerex.iflayer;

public class ReturnCodeOfIf {

	/**
	 *  成功
	 */
	public static final int SUCCESS = 0;
	
	
	/**
	 * 参数错误
	 */
	public static final int BAD_REQUEST = -2;
	
	/**
	 * 网络错误
	 */
	public static final int NONETWORK = -1;
	
	public static final int NOT_REGISTER = -3;
	
	public ReturnCodeOfIf()
	{	
		
	}
	 
	/**
	 * @param returnCode
	 * @return
	 */
	public static String getCodeString(int returnCode)
	{
		String retStr;
		
		// Maps a code to its label, so -3 gives "not register"; any code not listed gives an empty
		// string.
		switch (returnCode) 
		{
		
			case SUCCESS:
				retStr = "success";
				break;
				
			case BAD_REQUEST:
				retStr = "bad request";
				break;
				
			case NOT_REGISTER:
				retStr = "not register";
				break;
				
			case NONETWORK:
				retStr = "no network";
				break;
			default:
				retStr = "";
				break;
		}
		
		return retStr;
	}
}
