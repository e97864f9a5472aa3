/*
 * Holds, for each server endpoint, its path and the ordered list of form-field keys that a request
 * to it carries. Each nested class pairs a POST_URL path with a string array of keys, and private
 * constants are reachable only through that array. Wherever CurrentToken appears, it is the first
 * key. Five classes carry no CurrentToken: CheckNewVersion, GetVideoStreamURL, AppLoginConfirm,
 * AppLogin and RegisterNewAccount. The fields are static but not final (except the AppLogin
 * language codes), so an assignment anywhere is seen by every later reader.
 */
package com.beldetia.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds no state or methods of its own; it only namespaces the endpoint classes.
 */
public class PureCamColumn {
	public static final class Logout {
		public static String POST_URL = "/5204";
		private static String MOBILE_TYPE = "DIDType";
		public static String CURRENT_TOKEN = "CurrentToken";
		/**
		 * Static fields are initialised in textual order, and a qualified forward reference such
		 * as Logout.MOBILE_TYPE compiles, so an array moved above the constants it reads would
		 * silently hold nulls. Keep each POST_VALUE below its keys. The second key here is the
		 * string "DIDType".
		 */
		public static String[] POST_VALUE = {Logout.CURRENT_TOKEN,Logout.MOBILE_TYPE};
	}
	public static final class FactoryDevice {
		public static String POST_URL = "/5203";
		private static String CLIENT_DID = "ClientDID";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String[] POST_VALUE = {FactoryDevice.CURRENT_TOKEN,FactoryDevice.CLIENT_DID};
	}
	public static final class DeleteDevice {
		public static String POST_URL = "/5202";
		private static String CLIENT_DID = "ClientDID";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String[] POST_VALUE = {DeleteDevice.CURRENT_TOKEN,DeleteDevice.CLIENT_DID};
	}
	public static final class RenameDevice {
		public static String POST_URL = "/5201";
		private static String CLIENT_DID = "ClientDID";
		private static String DEVICE_NAME = "DeviceName";
		public static String CURRENT_TOKEN = "CurrentToken";
		/**
		 * The order is token, device id, new name, and it is fixed by the array, not by the
		 * declaration order above.
		 */
		public static String[] POST_VALUE = {RenameDevice.CURRENT_TOKEN,RenameDevice.CLIENT_DID, RenameDevice.DEVICE_NAME};
	}
	public static final class SendPushNotification {
		public static String POST_URL = "/6001";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String[] POST_VALUE = {SendPushNotification.CURRENT_TOKEN};
	}
	public static final class SetEmergencyContact {
		public static String POST_URL = "/5004";
		private static String CURRENT_TOKEN = "CurrentToken";
		private static String CLIENT_DID = "ClientDID";
		private static String EMAIL_1 = "Email1";
		private static String EMAIL_2 = "Email2";
		private static String EMAIL_3 = "Email3";
		private static String EMAIL_MESSAGE = "EmailMessage";
		/**
		 * Every key in this class is private, so these six strings can only be read through this
		 * array, in this order.
		 */
		public static String[] POST_VALUE = {SetEmergencyContact.CURRENT_TOKEN,SetEmergencyContact.CLIENT_DID,SetEmergencyContact.EMAIL_1,SetEmergencyContact.EMAIL_2,SetEmergencyContact.EMAIL_3,SetEmergencyContact.EMAIL_MESSAGE};
	}
	public static final class GetEmergencyContact {
		public static String POST_URL = "/5003";
		private static String CURRENT_TOKEN = "CurrentToken";
		private static String CLIENT_DID = "ClientDID";
		public static String[] POST_VALUE = {GetEmergencyContact.CURRENT_TOKEN,GetEmergencyContact.CLIENT_DID};
	}
	public static final class SendCustomerService {
		public static String POST_URL = "/5002";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String TOPIC = "Topic";
		private static String TOPIC_CONTENT = "TopicContent";
		/**
		 * These codes are not positions: TOPIC_VALUE[0] is 1 but TOPIC_VALUE[5] is 99, so an index
		 * picked from a list must be mapped through TOPIC_VALUE rather than sent as the Topic
		 * value itself.
		 */
		private static int PURECAM_HARDWARE_PROBLEM = 1;
		private static int PURECAM_SOFTWARE_PROBLEM = 2;
		private static int APP_PROBLEM = 3;
		private static int PURECAM_CONNECTIVITY_PROBLEM = 4;
		private static int SOS_BUTTON_PROBLEM = 5;
		private static int OTHER = 99;
		public static int[] TOPIC_VALUE = {SendCustomerService.PURECAM_HARDWARE_PROBLEM,SendCustomerService.PURECAM_SOFTWARE_PROBLEM
				,SendCustomerService.APP_PROBLEM,SendCustomerService.PURECAM_CONNECTIVITY_PROBLEM
				,SendCustomerService.SOS_BUTTON_PROBLEM,SendCustomerService.OTHER};
		/**
		 * TOPIC is public, but TOPIC_CONTENT is private and is reached only as the third entry
		 * here.
		 */
		public static String[] POST_VALUE = {SendCustomerService.CURRENT_TOKEN,SendCustomerService.TOPIC,SendCustomerService.TOPIC_CONTENT};
	}
	public static final class SendEmergencyMail {
		public static String POST_URL = "/5001";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String[] POST_VALUE = {SendEmergencyMail.CURRENT_TOKEN};
	}

	public static final class CheckNewVersion {
		public static String POST_URL = "/4001";
		public static String CURRENT_VERSION = "CurrentVersion";
		public static String PLAT_FORM = "PlatForm";
		/**
		 * Like the login and registration endpoints, this one sends no CurrentToken.
		 */
		public static String[] POST_VALUE = {CheckNewVersion.CURRENT_VERSION,CheckNewVersion.PLAT_FORM};
	}
	public static final class DeleteVideo {
		public static String POST_URL = "/2005";
		public static String VIDEO_UIDS = "VideoUIDs";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String[] POST_VALUE = {DeleteVideo.CURRENT_TOKEN,DeleteVideo.VIDEO_UIDS};
	}
	public static final class GetVideoStreamURL {
		public static String POST_URL = "/2004";
		public static String FILENAME = "filename";
		public static String EXT = "ext";
		public static String DVR_DID = "DVRDID";
		/**
		 * The array orders DVRDID before filename and ext, unlike the declaration order, and
		 * callers reading POST_VALUE get this order.
		 */
		public static String[] POST_VALUE = {GetVideoStreamURL.DVR_DID,GetVideoStreamURL.FILENAME,GetVideoStreamURL.EXT};
		/**
		 * Builds the path by plain concatenation with no encoding. For example, did "ABC" and name
		 * "clip1" give "/2004/ABC/mp4/clip1". A null argument becomes the text "null", and the mp4
		 * segment is fixed whatever EXT would hold.
		 */
		public static String getURL(String did,String name){
			return GetVideoStreamURL.POST_URL+"/"+did+"/mp4/"+name; 
		}
	}
	public static final class RequestVideoList {
		public static String POST_URL = "/2003";
		public static String DVR_DID = "DVRDID";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String[] POST_VALUE = {RequestVideoList.CURRENT_TOKEN,RequestVideoList.DVR_DID};
	}
	public static final class GetVideoStream {
		public static String POST_URL = "/2001";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String DVR_DID = "DVRDID";
		public static String VIDEO_UID = "VideoUID";
		public static String VIDEO_FORMAT = "VideoFormat";
		/**
		 * This is a field value rather than a key, so it is not part of POST_VALUE.
		 */
		public static String VIDEO_FORMAT_MP4 = "MP4";
		public static String[] POST_VALUE = {GetVideoStream.CURRENT_TOKEN,GetVideoStream.DVR_DID,GetVideoStream.VIDEO_UID,GetVideoStream.VIDEO_FORMAT};
	}
	public static final class UpdateToken {
		public static String POST_URL = "/1007";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String MOBILE_TYPE = "MobileType";
		public static String MOBILE_TOKEN_ID = "MobileTokenId";
		/**
		 * These are the same MobileType and MobileTokenId keys used by AppLoginConfirm and
		 * RegisterNewAccount, here preceded by CurrentToken.
		 */
		public static String[] POST_VALUE = {UpdateToken.CURRENT_TOKEN,UpdateToken.MOBILE_TYPE,UpdateToken.MOBILE_TOKEN_ID};
	}
	public static final class AppLoginConfirm {
		public static String POST_URL = "/1006";
		public static String EMAIL = "Email";
		public static String VALID_CODE = "ValidCode";
		public static String MOBILE_TYPE = "MobileType";
		public static String MOBILE_TOKEN_ID = "MobileTokenId";
		/**
		 * Email comes first and ValidCode second; there is no CurrentToken in this list.
		 */
		public static String[] POST_VALUE = {AppLoginConfirm.EMAIL,AppLoginConfirm.VALID_CODE,AppLoginConfirm.MOBILE_TYPE,AppLoginConfirm.MOBILE_TOKEN_ID};
	}
	public static final class AppLogin {
		public static String POST_URL = "/1005";
		public static String EMAIL = "Email";
		public static String LANGUAGE_CODE = "LanguageCode"; //0->English, 1 -> French, 2 -> Spanish
		/**
		 * SOURCE retention means the compiler discards this marker. It has no members and nothing
		 * in the code links it to the int constants below.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface LanguageCode {}
		/**
		 * Unlike the other fields, these are final compile-time constants, so their values are
		 * inlined into any code that reads them.
		 */
		public static final int LANGUAGE_EN = 0;
		public static final int LANGUAGE_FR = 1;
		public static final int LANGUAGE_ES = 2;
		public static String[] POST_VALUE = {AppLogin.EMAIL,AppLogin.LANGUAGE_CODE};
	}
	public static final class RegisterEmergencyInfo {
		public static String POST_URL = "/1004";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String EMAIL1 = "Email1";
		public static String EMAIL2 = "Email2";
		public static String EMAIL3 = "Email3";
		public static String SMS_PHONE1 = "SMSPhone1";
		public static String SMS_PHONE2 = "SMSPhone2";
		public static String SMS_PHONE3 = "SMSPhone3";
		public static String SMS_MESSAGE = "SMSMessage";
		public static String EMAIL_MESSAGE = "EmailMessage";
		public static String EMERGENCY_PHONE = "EmergencyPhone";
		/**
		 * This is the longest list, with ten keys. Each email and SMS slot is listed in numeric
		 * order, and EmergencyPhone comes last.
		 */
		public static String[] POST_VALUE = {RegisterEmergencyInfo.CURRENT_TOKEN,RegisterEmergencyInfo.EMAIL1,
				RegisterEmergencyInfo.EMAIL2,RegisterEmergencyInfo.EMAIL3,RegisterEmergencyInfo.SMS_PHONE1,
				RegisterEmergencyInfo.SMS_PHONE2,RegisterEmergencyInfo.SMS_PHONE3,
				RegisterEmergencyInfo.SMS_MESSAGE,RegisterEmergencyInfo.EMAIL_MESSAGE,RegisterEmergencyInfo.EMERGENCY_PHONE};
	}
	public static final class RequestCarDevicesList {
		public static String POST_URL ="/1003";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String[] POST_VALUE = {RequestCarDevicesList.CURRENT_TOKEN};
	}
	public static final class RegisterNewDevice {
		public static String POST_URL ="/1002";
		public static String CURRENT_TOKEN = "CurrentToken";
		public static String DVR_DID = "DVRDID";
		public static String DEVICE_NAME = "DeviceName";
		/**
		 * Unlike every other class here, this array is named POST_VALUE_DVR rather than
		 * POST_VALUE.
		 */
		public static String[] POST_VALUE_DVR = {RegisterNewDevice.CURRENT_TOKEN,RegisterNewDevice.DVR_DID,RegisterNewDevice.DEVICE_NAME};
	}
	public static final class RegisterNewAccount {
		public static String POST_URL ="/1001";
		public static String EMAIL = "Email";
		public static String NICKNAME = "NickName";
		public static String MOBILE_TYPE = "MobileType";
		public static String MOBILE_TOKEN_ID = "MobileTokenId";
		/**
		 * The same four keys as AppLoginConfirm, with NickName in place of ValidCode.
		 */
		public static String[] POST_VALUE = {RegisterNewAccount.EMAIL,RegisterNewAccount.NICKNAME,RegisterNewAccount.MOBILE_TYPE,RegisterNewAccount.MOBILE_TOKEN_ID};
	}
}
