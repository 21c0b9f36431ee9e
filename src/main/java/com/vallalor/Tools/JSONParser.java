/*
 * Parses a JSON string and copies the string values of just the requested keys into a new map,
 * skipping absent keys and returning what was gathered if parsing fails.
 */
package com.vallalor.Tools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser{
	
	
	public static Map<String, String> jsonPaeser(String[] aKeys, String aJson){

		JSONObject jObj;
		Map<String, String> mRet = new HashMap<String, String>(); 

		try {
			 jObj = new JSONObject(aJson);	
			 int	iLoop = 0;
			 for(iLoop = 0; iLoop < aKeys.length; iLoop ++){
				 if(jObj.has(aKeys[iLoop])){
					 mRet.put(aKeys[iLoop], jObj.getString(aKeys[iLoop]));
				 }
			 }
		} catch (JSONException e) {
			e.printStackTrace();
			return mRet;
		}
		return mRet; 
	}

}
