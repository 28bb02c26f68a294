package os.io;

/**
 * Request type codes passed as getRequestType; sendRoutine and send cast each one to a byte and
 * give it to the native layer as the subtype, so values must stay within 0 to 127. Each constant's
 * comment lists the order of its String[] parameters, and the native side reads them by position,
 * so that order must be kept. The numbers are not sequential (WS_DOWNLOAD_FILE is 12, between 1
 * and 3 in the file), so a new type must take an unused code and never reuse one.
 */
public interface RequestType {

	/**
	 * Prelogin API. This prelogin request is required to use security tokens
	 * 
	 * @param  UserName user account name
	 */
	final static int WS_PRELOGIN = 0;
	/**
	 * Change password.
	 * 
	 * @param calls <ol> <li> User account name. </li> <li> New password </li> </ol>
	 */
	final static int WS_CHANGE_PASSWORD = 1;
	/**
	 * Download stream file
	 * <b> calls[0] </b> - full name
	 * @param calls
	 */
	final static int WS_DOWNLOAD_FILE = 12;
	
	/**
	 * Get video on demand service information
	 * Options "delete", "properties", "get" are possible
	 * 
	 * @param calls <ol> <li> mandatory option: <var>get</var> or <var>delete</var> or <var>properties</var></li> <li>
	 *        video name on the client </li> <li> option: video id on the server </li> <li> option string format:
	 *        yyyy-mm-dd hh:mm:ss </li> <li> option string format: yyyy-mm-dd hh:mm:ss </li> <li> maximum number of
	 *        rows </li> <li> start row (zero-based) </li> </ol>
	 */
	final static int WS_DOWNLOAD_VOD = 3;
	
	
	/**
	 * Get app version
	 * @param calls <b> calls[0] </b>  application name
	 */
	final static int WS_APP_VERSION = 4;
	/**
	 * request For availability of user name
	 * Verify that the user name is not taken
	 * 
	 * @param calls String[1]: user name
	 */
	final static int WS_AVIABLE_USER_NAME = 5;
	/**
	 * Get user information This request contains login information + two parameters described below.
	 * 
	 * @param calls String[2]: <ol> <li> name </li> <li> startid (integer) </li> </ol>
	 */
	final static int WS_USER_INFO = 6;
	/**
	 * Get video services information
	 */
	final static int WS_VIDEO_SERVICES = 7;
	/**
	 * Generate video search behavior or user positions, Use to find other looks or positions requests
	 * @param  calls String[5]<ul> <li>  <b> 0 </b> Phone number </li> \
	 * <li> <b> 1 </b> Email </li> <li> <b> 2 </b> End time (yyyy-mm-dd hh:mm) </li> <li> <b> 3 </b> Merge \
	 * (true or false) </li> <li> <b> 4 </b> Threshold sensitivity (true or false) </li> </ul> 
	 */
	final static int WS_SEARCH = 8;

	/**
	 * modify registered account details.
	 */
	final static int WS_MODIFY_USER_INFO = 9;

	/**
	 *  Regist user account on server  
	 * @param  calls String[20]: UserName, Password, phone, callsign, primary email,secondary email, lookin address, \
	 * flight level, unit number, street direction, street number, street name, street suffix, suffix \
	 * direction, city, state, pincode, country, city coordinate, camera type (0-mobile App, 1, \
	 *  2-IOS, 3-Webcam , 4-Windows App) 
	 */
	final static int WS_REGISTRATION_USER = 10;

	/**
	 *  Get user configuration parameters  
	 * @param  UserName <b></b> 
	 */
	final static int WS_GET_USER_INFO = 11;

	/**
	 * request For invite message
	 * Invite your friend to your account via SMS
	 * 
	 * @param calls String[2]: <ol> <li> destination phone number </li> <li> message </li> </ol>
	 */
	final static int WS_INVITE = 13;

	/**
	 * Recover forgotten password
	 * 
	 * 
	 * @param calls [0] old password [1] new password
	 */
	final static int WS_RECOVER_PASSWORD = 14;

	/**
	 * Upload service
	 * Upload file to server
	 * 
	 * @param calls [0] type [1] media file id
	 */
	final static int WS_UPLOAD_FILE = 15;

	/**
	 * request to upload a picture
	 * Upload a thumbnail as a message to the server
	 * 
	 * @param calls [0] call name [1] user id [2] media file id
	 */
	final static int WS_UPLOAD_PICTURE = 16;

	/**
	 * Upload video on demand
	 * 
	 * @param calls
	 */

	final static int WS_UPLOAD_VOD = 17;

	/**
	 * request For sending email
	 * sending email from your address and listen to the address of
	 * 
	 * @param calls [0]
	 *        Sending address [1] listening address [2] title [3] text [4] password [5] port
	 */

	final static int WS_EMAIL = 18;

	/*** WS_STATISTICS
	 * request For message statistical
	 * Statistics for one count only the month
	 * 
	 * @param calls
	 */

	final static int WS_STATISTICS = 19;

	/**
	 * request For detection of existing email address
	 * 
	 * @param calls [0] email address
	 */

	final static int WS_EMAIL_DETECT = 20;

	/**
	 * request For changing privacy settings
	 * Change user privacy settings (0 or 1)
	 * 
	 * @param calls [0] user call name [1] > "1,0,1,1,0,0,0" \
	 *        0 - do not show phone number (default). \
	 *        1 - allow others see my (non-voip) phone number. \
	 *        2 - do not show my fulladdress (default). \
	 *        3 - allow others see my fulladdress \
	 *        4 - do not show my email (default). \
	 *        5 - allow others see my (non-cel) email \
	 *        6 - do not attach video thumbnail screenshot to outgoing emails. \
	 *        attach thumbnail video screenshot on outgoing emails (default) \
	 *        7 and 8 only for phone calls! (empty if not relevant) \
	 *        7 - filter out voip message. \
	 *        8 - filter out non-voip messages. \
	 */
	final static int WS_PRIVACY = 21;

	/**
	 *  WS_PRIVACY_GET
	 *  request For receiving privacy settings
	 * 
	 * @param calls <b> calls[0] </b> user call name
	 */
	final static int WS_PRIVACY_GET = 22;

	/**
	 * request for Viewer
	 * View stream file
	 * 
	 * @param calls
	 */

	final static int WS_WATCH_VOD = 23;

	/*** WS_TELEPHONE
	 * Regester phone number for video call
	 * @param calls <ol><li>Type</li><li>Phone number</li><li>Avaluia</li></ol>
	 * 
	 */

	final static int WS_TELEPHONE = 24;

	/*** WS_VC_STATISTICS
	 * request For Video call statistical
	 * Statistics for one count only the month
	 * 
	 * @param calls
	 * <ol><li>Phone type</li>
	 * <li>Phone number</li>
	 * <li>Time(Month, ...)</li>
	 * </ol>
	 */
	final static int WS_VC_STATISTICS = 25;

}
