/*
 * Turns server JSON replies into app entities. Most methods read the reply's "Message" key and
 * return null when it is missing or a JSON null. Otherwise they hand the value to Gson to map onto
 * an entity class, and the list methods map each array element one at a time. Three methods
 * instead map the whole reply, and parseFinanceInfo reads its fields by hand into a list the
 * caller supplies. Each method builds its own Gson per call, so calls share no state.
 */
package com.zalnetec.metro.net;

import com.google.gson.Gson;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.AboutInfo;
import com.zalnetec.metro.entity.FinanceInfo;
import com.zalnetec.metro.entity.LearningMaterials;
import com.zalnetec.metro.entity.LoginInfo;
import com.zalnetec.metro.entity.MeetingBookingMember;
import com.zalnetec.metro.entity.MeetingBookingSite;
import com.zalnetec.metro.entity.MeetingSite;
import com.zalnetec.metro.entity.MessageCountAll;
import com.zalnetec.metro.entity.MessageKyfw;
import com.zalnetec.metro.entity.MessageTypeInfo;
import com.zalnetec.metro.entity.MyBookingMeetingDetails;
import com.zalnetec.metro.entity.MyBookingMeetings;
import com.zalnetec.metro.entity.MyMeetingDetails;
import com.zalnetec.metro.entity.MyMeetings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroJsonParser {
	
	/**登录*/
	public static LoginInfo parseLogin(JSONObject jsonData) throws JSONException,IOException{
		// Returns a LoginInfo only when Message is a JSON object; a string Message such as an
		// error text, or a JSON null, falls past both checks and gives null.
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			// The comparison with "null" catches a Message sent as the string "null".
			if (messageObj == null || messageObj.equals("null")) {
				return null;
			}

			LoginInfo loginInfo = null;
			Gson gson = new Gson();
			if (messageObj instanceof JSONObject) {
				loginInfo = gson.fromJson(messageObj.toString(), LoginInfo.class);
				return loginInfo;
			}
		}
		return null;
	}
	
	/**
	 * Expects "Message" to be a JSON object and maps the whole object onto MessageKyfw with Gson.
	 * A missing key or a JSON null gives null.
	 */
	public static MessageKyfw parseKyfwNewsByPage(JSONObject jsonData) throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			// JSONObject.NULL is the value org.json stores for a JSON null, and the string
			// comparison alone does not match it, so both checks are needed.
			if (messageObj == null || messageObj.equals("null") || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			MessageKyfw messageKyfw = new MessageKyfw();
			Gson gson = new Gson();
			// The cast needs Message to be an object; an array or plain string there throws
			// ClassCastException instead of returning null.
			messageKyfw = gson.fromJson(((JSONObject) messageObj).toString(), MessageKyfw.class);
			return messageKyfw;
		}
		return null;
	}
	
	/**
	 * Same guard and mapping as parseKyfwNewsByPage, with LearningMaterials as the target.
	 */
	public static LearningMaterials parseMyFolderByPage(JSONObject jsonData) throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			if (messageObj == null || messageObj.equals("null") || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			LearningMaterials learningMaterials = new LearningMaterials();
			Gson gson = new Gson();
			learningMaterials = gson.fromJson(((JSONObject) messageObj).toString(), LearningMaterials.class);
			return learningMaterials;
		}
		return null;
	}
	
	/**
	 * Fills the caller's list from Message.rows and returns that same list instance; because it is
	 * cleared first, the list is left empty on every null return. For rows
	 * [{"GongZiCount":3,"Type":1,"TypeName":"A"}] the list holds one node with count 3, type 1 and
	 * typename "A".
	 */
	public static ArrayList<FinanceInfo.FinanceInfoNode> parseFinanceInfo(JSONObject jsonData,ArrayList<FinanceInfo.FinanceInfoNode> array) throws JSONException,IOException{
		array.clear();
		if (jsonData.has("Message")) {

			Object messageObj = jsonData.get("Message");
			if (messageObj == null || messageObj.equals("null") || JSONObject.NULL.equals(messageObj)) {
				return null;
			}

			// get throws JSONException when Message has no rows key, so only a rows that is
			// present but null reaches the null return below.
			Object rowsObj = ((JSONObject) messageObj).get("rows");
			if (rowsObj == null || rowsObj.equals("null") || JSONObject.NULL.equals(rowsObj)) {
				return null;
			}

			// rows must be a JSON array, otherwise this cast throws.
			JSONArray jarray = (JSONArray) rowsObj;
			FinanceInfo.FinanceInfoNode node = null;
			for (int i = 0; i < jarray.length(); i++) {
				node = new FinanceInfo.FinanceInfoNode();
				// getJSONObject throws JSONException for an element that is not an object, and a
				// row missing GongZiCount, Type or TypeName makes getInt or getString throw;
				// either way the parse stops with the list partly filled.
				JSONObject temp = jarray.getJSONObject(i);
				if (temp instanceof JSONObject) {
					node.count = temp.getInt("GongZiCount");
					node.type = temp.getInt("Type");
					node.typename = temp.getString("TypeName");
					array.add(node);
				}
			}

			return array;
		}

		return null;
	}
	
	/**
	 * Maps the entire reply, not just Message, onto MessageCountAll; the text of a non-null
	 * JSONObject is always an object, so Gson returns an instance here.
	 */
	public static MessageCountAll parseMessageCountaAll(JSONObject jsonData) throws JSONException,IOException{
		Gson gson = new Gson();
		MessageCountAll cloneObj = gson.fromJson(jsonData.toString(), MessageCountAll.class);
		return cloneObj;
	}
	
	/**
	 * Maps the entire reply onto MessageTypeInfo and hands back only its Message field.
	 */
	public static ArrayList<MessageTypeInfo.MessageNode> parseMessageTypeInfo(JSONObject jsonData) throws JSONException,IOException{
		Gson gson = new Gson();
		MessageTypeInfo cloneObj = gson.fromJson(jsonData.toString(), MessageTypeInfo.class);
		return cloneObj != null ? cloneObj.Message : null;
	}
	
	
	/**
	 * Like parseMessageTypeInfo, but the list comes from the rows field of AboutInfo.
	 */
	public static ArrayList<AboutInfo.AboutInfoNode> parseAboutInfo(JSONObject jsonData) throws JSONException,IOException{
		Gson gson = new Gson();
		AboutInfo cloneObj = gson.fromJson(jsonData.toString(), AboutInfo.class);
		return cloneObj!=null ? cloneObj.rows : null;
	}
	
	/**
	 * Gives the Message text when the key exists, else the localized unknown_error string from the
	 * application resources.
	 */
	public static String parseErrorMsg(JSONObject jsonData)throws JSONException,IOException{
		if (jsonData.has("Message")) {
			return jsonData.getString("Message");
		}
		return MetroApplication.getInstance().getString(R.string.unknown_error);
	}
	
	/**
	 * Same guard and mapping as parseKyfwNewsByPage, targeting MyMeetings.
	 */
	public static MyMeetings parseMyMeetingsByPage(JSONObject jsonData)throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			if (messageObj == null || messageObj.equals("null") || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			MyMeetings myMeetings = new MyMeetings();
			Gson gson = new Gson();
			myMeetings = gson.fromJson(((JSONObject) messageObj).toString(), MyMeetings.class);
			return myMeetings;
		}
		return null;
	}
	
	/**
	 * Same pattern, targeting MyBookingMeetings.
	 */
	public static MyBookingMeetings parseMyBookingMeetingsByPage(JSONObject jsonData)throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			if (messageObj == null || messageObj.equals("null") || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			MyBookingMeetings myBookingMeetings = new MyBookingMeetings();
			Gson gson = new Gson();
			myBookingMeetings = gson.fromJson(((JSONObject) messageObj).toString(), MyBookingMeetings.class);
			return myBookingMeetings;
		}
		return null;
	}
	
	/**
	 * Same pattern, targeting MyMeetingDetails.
	 */
	public static MyMeetingDetails parseMyMeetingDetails(JSONObject jsonData)throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			if (messageObj == null || messageObj.equals("null") || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			MyMeetingDetails myMeetingDetails = new MyMeetingDetails();
			Gson gson = new Gson();
			myMeetingDetails = gson.fromJson(((JSONObject) messageObj).toString(), MyMeetingDetails.class);
			return myMeetingDetails;
		}
		return null;
	}
	
	/**
	 * Same pattern, targeting MyBookingMeetingDetails.
	 */
	public static MyBookingMeetingDetails parseMyBookingMeetingDetails(JSONObject jsonData)throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			if (messageObj == null || messageObj.equals("null") || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			MyBookingMeetingDetails myBookingMeetingDetails = new MyBookingMeetingDetails();
			Gson gson = new Gson();
			myBookingMeetingDetails = gson.fromJson(((JSONObject) messageObj).toString(), MyBookingMeetingDetails.class);
			return myBookingMeetingDetails;
		}
		return null;
	}
	
	/**
	 * Message must be a JSON array here, and the string "null" is not treated as absent, so it
	 * reaches the cast. A missing key or JSON null gives null, while an empty array gives an empty
	 * list, so callers see these as different outcomes.
	 */
	public static List<MeetingSite>  parseMeetingSites(JSONObject jsonData )throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			if (messageObj == null || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			List<MeetingSite> sites = new ArrayList<MeetingSite>();
			JSONArray array = (JSONArray)messageObj;
			for(int i=0;i<array.length();i++){
				Gson gson = new Gson();
				// Each element is turned back into text and mapped on its own; a JSON null element
				// becomes a null entry, and order follows the array.
				MeetingSite site = gson.fromJson(array.get(i).toString(), MeetingSite.class);
				sites.add(site);
			}
			return sites;
		}
		return null;	
	}
	

	/**
	 * Same array flow as parseMeetingSites, mapping each element to the nested BookingSiteRow
	 * type.
	 */
	public static List<MeetingBookingSite.BookingSiteRow>  parseBookingMeetingSites(JSONObject jsonData )throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			if (messageObj == null || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			List<MeetingBookingSite.BookingSiteRow> sites = new ArrayList<MeetingBookingSite.BookingSiteRow>();
			JSONArray array = (JSONArray)messageObj;
			for(int i=0;i<array.length();i++){
				Gson gson = new Gson();
				MeetingBookingSite.BookingSiteRow site = gson.fromJson(array.get(i).toString(), MeetingBookingSite.BookingSiteRow.class);
				sites.add(site);
			}
			return sites;
		}
		return null;
	}
	
	
	/**
	 * Same array flow as parseMeetingSites, producing MeetingBookingMember entries in server
	 * order.
	 */
	public static List<MeetingBookingMember>  parseBookingMeetingMembers(JSONObject jsonData )throws JSONException,IOException{
		if (jsonData.has("Message")) {
			Object messageObj = jsonData.get("Message");
			if (messageObj == null || JSONObject.NULL.equals(messageObj)) {
				return null;
			}
			List<MeetingBookingMember> members = new ArrayList<MeetingBookingMember>();
			JSONArray array = (JSONArray)messageObj;
			for(int i=0;i<array.length();i++){
				Gson gson = new Gson();
				MeetingBookingMember site = gson.fromJson(array.get(i).toString(), MeetingBookingMember.class);
				members.add(site);
			}
			return members;
		}
		return null;
	}
}
