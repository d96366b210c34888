/*
 * Shared static values: request codes, network-type strings, web links, GATT UUID fragments, AT
 * command strings, server endpoints and local file paths. Endpoints are joined from APIHOST
 * through BASE_URL, and image URLs through BASE_IMG_URL, when the class is initialized, so the
 * fields must keep their textual order. Literal static final fields are compile-time constants
 * that callers copy in. The rest are computed once at initialization, which also reads
 * MusicApplication.baseFilePath and the external storage directory.
 */
package com.jalroria.music.utils;

import android.os.Environment;

import com.jalroria.music.app.MusicApplication;

import java.io.File;

/**
 * Non-final fields can be reassigned at run time, but values already derived from them keep the
 * text they had at class initialization.
 */
public class Constant {
	
	/**
	 * PASS is a compile-time constant copied into callers, so reading it does not initialize this
	 * class, and a change reaches callers only when they are rebuilt.
	 */
	public final static int PASS = 111;

	public static final String STR_NET="3";
	public static final String STR_WAP="2";
	public static final String STR_WIFI="1";

	/**
	 * Codes run from 100 to 109, with no value used by 104, 107 or 108, and each value is
	 * distinct, so a returned code matches exactly one name.
	 */
	public static final int EDIT_MEMBERINFO=100;
	public static final int ANOUNCE_INFO=101;
	public static final int LEAVEMSG_REPLY=102;
	public static final int WORKSUMMARY_INFO=103;
	public static final int TASKSUMMARY_INFO = 105;
	public static final int PLUGMESSAGE_INFO = 106;
	public static final int IMMSG_INFO = 109;

	/**
	 * These links are non-final and none is derived from the API host.
	 */
	public static String QQMusicURL = "http://m.y.qq.com";
	public static String BaiduMusicURL = "http://music.baidu.com/home?fr=mo";
	public static String XiamiMusicURL = "http://m.xiami.com";
	public static String KugoMusicURL = "http://m.kugou.com";
	public static String KuwoMusicURL = "http://m.kuwo.cn";
	public static String XimalayaMusicURL = "http://m.ximalaya.com";
	public static String DuomiMusicURL = "http://m.duomi.com";

	/**
	 * Each value holds only eight hex chars, not a full UUID text form; GattServiceUUID and
	 * GattChacUUID0 hold the same text.
	 */
	public static String GattServiceUUID = "0000fff0";
	public static String GattChacUUID0 = "0000fff0";
	public static String GattChacUUID1 = "0000fff1";
	public static String GattChacUUID2 = "0000fff2";
	public static String GattChacUUID3 = "0000fff3";
	public static String GattChacUUID4 = "0000fff4";
	public static String GattChacUUID5 = "0000fff5";
	public static String GattChacUUID6 = "0000fff6";
	public static String GattChacUUID7 = "0000fff7";
	public static String GattChacUUID8 = "0000fff8";

	/**
	 * Each string is seven chars, AT# and four letters; ATPlay and ATMABW hold the same text.
	 */
	public static String ATLight = "AT#IOST";
	public static String ATIOGT = "AT#IOGT";
	public static String ATMode = "AT#MOBW";
	public static String ATBT = "AT#BTBW";
	public static String ATAux = "AT#AUBW";
	public static String ATTF = "AT#MUBW";
	public static String ATPre = "AT#MEBW";
	public static String ATNext = "AT#MDBW";
	public static String ATPlay = "AT#MABW";
	public static String ATLOAL = "AT#LOAL";
	public static String ATLOFO = "AT#LOFO";
	public static String ATLOSI = "AT#LOSI";
	public static String ATLORA = "AT#LORA";
	public static String ATSLBW = "AT#SLBW";
	public static String ATMABW = "AT#MABW";
	public static String ATVUBW = "AT#VUBW";
	public static String ATVDBW = "AT#VDBW";
	public static String ATCSBW = "AT#CSBW";
	public static String ATGTHW = "AT#GTHW";
	public static String ATGTUC = "AT#GTUC";
	public static String ATSPOT = "AT#SPOT";
	/**
	 * APIHOST builds BASE_URL and BASE_IMG_URL, while HOST feeds only NO_OA_URL.
	 */
	public static String APIHOST = "http://api.example";
	public static String HOST = "http://api.example";
	/**
	 * This line must stay below APIHOST, since an initializer cannot name a static field declared
	 * after it. Assigning APIHOST later leaves BASE_URL and every endpoint built from it
	 * unchanged.
	 */
	public static String BASE_URL=APIHOST+"/WebApi";


	
	public static final String CITYINFO_FILE = "cityinfo.json";
	public static final String FILE_ENCODE = "UTF-8";

	/**
	 * Endpoints are final but built from non-final BASE_URL, so they are not compile-time
	 * constants: they are set during initialization and fixed afterwards.
	 */
	public static final String SET_PUSH_DEVICETOKEN = BASE_URL+ "/AppMemberBox/Create";

	public static final String BOX_SETTING_URL = BASE_URL+ "/BoxSetting/GetEntityByBoxModel";

	public static final String BOX_LINK = BASE_URL + "/BoxInfo/DeviceLink";
	public static final String SET_BOXINFO_URL = BASE_URL+ "/BoxInfo/Edit";



	public static final String USER_LOGIN_URL=BASE_URL+"/Member/Login";
	public static final String GET_MEMBER_INFO=BASE_URL+"/Member/GetEntity";
	public static final String GET_FORGET_M_ID=BASE_URL+"/Member/GetForgetPasswordID";
	public static final String SENDVERIFY_URL=BASE_URL+"/Member/SendVerificationCodeSMS";
	public static final String CHECK_VER_URL=BASE_URL+"/Member/CheckVerificationCode";
	/**
	 * UPDATEPW_URL, UPDATE_MEMBERALL and UPDATE_MEMBERINFO all resolve to the same Member/Edit
	 * path.
	 */
	public static final String UPDATEPW_URL=BASE_URL+"/Member/Edit";

	public static final String REG_URL=BASE_URL+"/Member/Create";
	public static final String UPDATE_MEMBERALL=BASE_URL+"/Member/Edit";

	/**
	 * GET_MSG_LIST already carries a type=mobile query, so further parameters join with an
	 * ampersand rather than a question mark.
	 */
	public static final String GET_MSG_LIST=BASE_URL + "/Feedback/GetData?type=mobile";
	public static final String GET_LEAVEMSGINFO= BASE_URL + "/Feedback/GetData";
	public static final String ADD_LEAVE_MSG = BASE_URL + "/Feedback/Create";


	public static final String UPDATE_MEMBERINFO = BASE_URL + "/Member/Edit";
	public static final String UPLOAD_ATTACHMENT=BASE_URL+ "/Attachment/Create";
	public static final String UPDATE_MEMBERPHOTO=BASE_URL+ "/Member/UploadPhoto";
	
	public static final String GET_SIMPLENEWEST_NOTICES = BASE_URL + "/notice/getSimpleNewestNotices";
	public static final String GET_NEWEST_NOTICE_EDITDATE = BASE_URL + "/notice/getNewestNoticeEditDate";
	public static final String GET_NEWEST_NOTICES = BASE_URL + "/notice/getNewestNotices";

	
	public static final String SET_READER_FLAG=BASE_URL + "/notice/setReaderFlag";
	public static final String SET_MOBILE_READER =BASE_URL + "/leave/setMobileReader";
	public static final String SET_CONFIRM_NOTICE=BASE_URL + "/notice/setConfirmNotice";
	/**
	 * Unlike its neighbours, this path has no module segment after BASE_URL.
	 */
	public static final String GET_CLASSBOOKS_VERSIONCODE = BASE_URL + "/getContactBooksVersionCode";
	
	public static final String AD_IMAGES =BASE_URL+ "/notice/getBanners";
	
	public static final String GET_CONTACTS = BASE_URL + "/departmentmember/getDepartmentMembers";
	
	public static final String GET_EXAMSEND_LIST = BASE_URL + "/exam/getExamSendList";
	public static final String GET_EXAM_LIST = BASE_URL + "/exam/getExamList";
	public static final String GET_EXAMSEND = BASE_URL + "/exam/getExamSend";
	public static final String GET_NEWEST_EXAM_EDITDATE = BASE_URL + "/exam/getNewestExamEditDate";	
	
	public static final String GET_ALL_WORKSUMMARY_LIST = BASE_URL+"/worksummary/getAllWorkSummaryList";
	public static final String GET_DEPLEADER_WORKSUMMARY_LIST = BASE_URL+"/worksummary/getDepLeaderWorkSummaryList";
	public static final String GET_SELF_WORKSUMMARY_LIST = BASE_URL+"/worksummary/getSelfWorkSummaryList";
	public static final String GET_DEPARTMENT_WORKSUMMARY_LIST = BASE_URL+"/worksummary/getDepartmentWorkSummaryList";
	
	public static final String INSERT_SUMMARY_COMMENT = BASE_URL+"/worksummary/insertSummaryComment";
	public static final String GET_COMMENTSBYSUMMARYID = BASE_URL + "/worksummary/getCommentsBySummaryID";
	
	public static final String GET_WORKSUMMARY = BASE_URL + "/worksummary/getWorkSummary";
	
	public static final String GET_SUMMARYCOMMENTATTACHFILES = BASE_URL + "/attachfile/getSummaryCommentAttachFiles";
	
	public static final String INSERT_OR_UPDATE_BILL_STATUS = BASE_URL + "/billstatus/insertOrUpdateBillStatus";
	public static final String GET_ATTACHFILESBYBILLID = BASE_URL + "/attachfile/getAttachFilesByBillID";
	public static final String GET_ATTACHFILESBYBILLIDS = BASE_URL + "/attachfile/getAttachFilesByBillIDs";
	
	
	public static final String GET_WORKTASK_LIST = BASE_URL + "/worktask/getTaskSummaryList";
	public static final String GET_TASKSUMMARY = BASE_URL + "/worktask/getTaskSummary";
	public static final String GET_TASKITEM_LIST_BY_TASKID = BASE_URL + "/worktask/getTaskItemListByTaskID";
	
	/**
	 * Ends with a slash, so the image names below are appended directly.
	 */
	public static String BASE_IMG_URL = APIHOST+"/";
	
	/**
	 * Derived once from BASE_IMG_URL; reassigning it later does not update these.
	 */
	public static String MALE_IMG_URL = BASE_IMG_URL+"sex_male_b.png";
	public static String FEMALE_IMG_URL =BASE_IMG_URL+ "sex_female_b.png";
	public static String NO_OA_URL = HOST+"/wap/defaultOA.htm";
	public static String CYCLE_MALE_IMG_URL =BASE_IMG_URL+"cycle_sex_male_b.png";
	public static String CYCLE_FEMALE_IMG_URL =BASE_IMG_URL+ "cycle_sex_female_b.png";
	
	public static String APP_TYPE = "APP-1";
	
	
	public static final String GET_PLUGMESSAGE_LIST = BASE_URL + "/plugmessage/getPlugMessageList";
	public static final String GET_PLUGMESSAGE = BASE_URL + "/plugmessage/getPlugMessage";	
	public static final String REMIND_TASKITEM = BASE_URL + "/worktask/remindTaskItem";
	public static final String GET_LASTMSG_LIST = BASE_URL + "/im/getLastMsg";
	public static final String GET_IMMSG_LIST = BASE_URL + "/im/getMsgList";  
	public static final String GET_IMMSG = BASE_URL + "/im/getMsg";
	
	public static final String DEL_IMMSG_WITH_FRIEND= BASE_URL + "/im/deleteIMMsgWidthFriend";
	public static final String DEL_IMMSG_BY_MSGID= BASE_URL + "/im/deleteIMMsgWithMsgID";
	public static final String SET_IMMSGReadTime = BASE_URL+"/im/setMsgReadTime";
	
	public static final String SEND_IMMSG = BASE_URL + "/im/sendMsg";
	

	
	/**
	 * baseFilePath is read once, when this class first initializes. A later change to it does not
	 * reach this path, and a null there would be joined as the text null. The trailing separator
	 * lets file names be appended directly.
	 */
	public static final String CAMARE_PATH = MusicApplication.baseFilePath+File.separator+"camare"+File.separator;
	/**
	 * Also fixed at initialization; unlike CAMARE_PATH it has no trailing separator.
	 */
	public static final String CAMERA_IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera";
}
