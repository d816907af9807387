/*
 * Converts between a Device's named parameters and a text command protocol for the camera. The
 * getCameraMessageForParam overloads turn a parameter OID into a one-element array of change
 * requests, or null. With no value they build a query, mostly Q-prefixed text. With a value they
 * build a set request: mostly O- or D-prefixed text, plus a few raw byte triples.
 * processIncomingMessage parses each reply and reports the decoded value onto the matching Param
 * of the Device. getInstance picks an adapter by camera model, and InitCameraCommand entries yield
 * queries for a fixed list of paint parameters while replies advance an init-progress parameter.
 * The instance flag _awcQueryActive ties a white-balance query to how its reply is read, and a
 * lock parameter gates menu requests through validateMenuMessage and updateMenuLock.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProtocolParamAdapter {


	/**
	 * Holds the adapter handed out by getDefault; it stays null until the first call and is then
	 * reused by every later call, including model lookups in getInstance that fall through to the
	 * default.
	 */
	private static ProtocolParamAdapter single = null;

	/**
	 * Compared exactly, case included, by the switch in getInstance: "AK-UB300" selects the UB300
	 * adapter, while "ak-ub300" falls through to the default.
	 */
	public static final String PANASONIC_UB300_MODEL = "AK-UB300";

	/**
	 * Lazily creates the default adapter on first use and returns that same instance afterwards;
	 * no model check or Device is involved.
	 */
	public static ProtocolParamAdapter getDefault() {
		if (single == null) {
			single = new ProtocolParamAdapter();

		}

		return single;
	}


	// Selects the adapter matching the camera model; unknown or missing models use the default adapter.
	public static final ProtocolParamAdapter getInstance(String _cameraModel, Device _d) {
		// Switching on a null String throws NullPointerException in Java, so a null model has to
		// be routed to the default before the switch.
		if (_cameraModel == null) {
			return getDefault();
		}

		ProtocolParamAdapter ppa = null;

		switch(_cameraModel) {
			case PANASONIC_UB300_MODEL:
				// Only this branch passes the Device along; getDefault takes none.
				ppa = UB300ProtocolParamAdapter.getDerivedInstance(_d);	
				break;	
			default:
				ppa = getDefault();		
				break;
		}



		return ppa;
	}


	/**
	 * Matches replies of the form TYPE:DATA or TYPE:DATA:EXTRA with find(). For "OSA:30:1A", group
	 * 1 is "OSA", group 2 is "30" and group 3 is "1A". For "ORV:12C", group 3 is the empty string.
	 * Group 2 cannot contain a colon, so it is the first colon-free run after the type.
	 */
	protected static Pattern _responsePattern = Pattern.compile("(.{3}):([^:]+):?(.*)$");
	/**
	 * Fallback for replies with no colon-separated data. With find() it captures the last three
	 * characters before the end, so a bare "OWS" reply yields type "OWS".
	 */
	protected static Pattern _altResponsePattern = Pattern.compile("(.{3})$");
	/**
	 * Third-choice pattern that keeps everything after a three-character type and a colon as one
	 * data string, colons included.
	 */
	protected static Pattern _messageResponsePattern = Pattern.compile("(.{3}):(.+)$");

	/**
	 * Tags telling processIncomingMessage how to convert reply data: numeric parses decimal, alpha
	 * compares text, and hex parses base 16. A reply still tagged unknown matches none of the
	 * conversion branches, so nothing is reported.
	 */
	protected static final int _unknown_c = -1;
	protected static final int _numeric_c = 0;
	protected static final int _alpha_c = 1;
	protected static final int _hex_c = 2;


	/**
	 * In this class these two are used only by the numeric set builder. It emits the three raw
	 * bytes {cmdType, BYTE_WHITE_GAIN_R, value}, with cmdType still at its default of 48 for that
	 * case.
	 */
	public static final String OID_WHITE_GAIN_R = "color_whitegain_r_gain";
	public static final byte BYTE_WHITE_GAIN_R = 0;

	public static final String OID_0x105_R = "0x105";
	public static final String OID_0xFF01_R = "0xFF01";
	public static final String OID_0xFF0D_R = "0xFF0D";

	public static final String OID_SERVER_PAINT_PASSTHRU_SLOT_R = "params.pass_through_slot";
	public static final String OID_SERVER_PAINTBOX_CONNSTATUS_R = "paint.paintbox.connstatus";

	public static final String OID_PAINT_SETUP_CONNSTATUS_R = "params.setup.connstatus";

	public static final String OID_PAINT_MODE_BARS_R = "paintbox.bars.on";
	public static final byte BYTE_PAINT_MODE_BARS_R = 1;

	public static final String OID_PAINT_SHADING_MASTERBLACK_R = "paintbox.black.master_black";
	public static final String OID_PAINT_SHADING_GREENGAIN_R = "paint.shading.greengain";
	public static final String OID_PAINT_SHADING_BLUEGAIN_R = "paintbox.whitebalance.gain.b";
	public static final String OID_PAINT_SHADING_IRIS_R = "paintbox.iris.control";
	public static final String OID_PAINT_SHADING_REDGAIN_R = "paintbox.whitebalance.gain.r";
	public static final String OID_PAINT_SHADING_REDPED_R = "paintbox.black.r";
	public static final String OID_PAINT_SHADING_GREENPED_R = "paint.shading.greenped";
	public static final String OID_PAINT_SHADING_BLUEPED_R = "paintbox.black.b";
	public static final String OID_PAINT_SHADING_AUTOIRIS_R = "params.autoiris.on";

	public static final String OID_PAINT_MENUS_ONSCREEN_R = "paint.menus.onscreen";
	public static final String OID_PAINT_MENUS_UP_R = "paint.menus.up";
	public static final String OID_PAINT_MENUS_DOWN_R = "paint.menus.down";
	public static final String OID_PAINT_MENUS_LEFT_R = "paint.menus.left";
	public static final String OID_PAINT_MENUS_RIGHT_R = "paint.menus.right";
	public static final String OID_PAINT_MENUS_LOCK_R = "paint.menus.lock";
	public static final String OID_PAINT_MENUS_ENTER_R = "paint.menus.enter";

	public static final String OID_PAINT_MODE_TEST_R = "paint.mode.test";
	public static final String OID_PAINT_MODE_REC_R = "paint.mode.rec";
	public static final String OID_PAINT_MODE_MENU_R = "paint.mode.menu";
	public static final String OID_PAINT_MODE_CAMERA_R = "paint.mode.camera";
	public static final String OID_PAINT_MODE_DETAIL_R = "paintbox.detail.on";
	public static final String OID_PAINT_MODE_DETAILLEVEL_R = "paintbox.detail.level";
	public static final String OID_PAINT_MODE_DETAILPLUS_R = "params.detail.level.plus";
	public static final String OID_PAINT_MODE_DETAILMINUS_R = "params.detail.level.minus";
	public static final String OID_PAINT_MODE_DETAILCLIP_R = "params.detail.level.clip";
	public static final String OID_PAINT_MODE_DETAILCLIP_PLUS_R = "params.detail.level.clip";
	public static final String OID_PAINT_MODE_DETAILCLIP_MINUS_R = OID_PAINT_MODE_DETAILCLIP_R + ".minus";
	public static final String OID_PAINT_MODE_DETAILSOURCE_R = "paintbox.detail.source";
	public static final String OID_PAINT_MODE_DETAILLEVEL_HIGH_R = "paint.mode.detail.level.high";
	public static final String OID_PAINT_MODE_DETAILLEVEL_V_R = "paint.mode.detail.level.v";
	public static final String OID_PAINT_MODE_DETAIL_FREQ_R = "paintbox.detail.frequency";  
	public static final String OID_PAINT_MODE_DETAIL_FREQ_V_R = "paintbox.detail.frequency.v"; 
	public static final String OID_PAINT_MODE_DETAIL_NOISESUPP_R = "paintbox.detail.noisesupp";

	public static final String OID_PAINT_SCENEFILES_R = "paintbox.scene.load_selection";  
	public static final String OID_PAINT_SCENEFILE_LOCK_R = "paintbox.scene.lock"; 
	public static final String OID_PAINT_SCENEFILES_SCENE1_R = "paint.scenefiles.scene1";
	public static final String OID_PAINT_SCENEFILES_SCENE2_R = "paint.scenefiles.scene2";
	public static final String OID_PAINT_SCENEFILES_PRESET_R = "paint.scenefiles.preset";
	public static final String OID_PAINT_CAMERAGAIN_GAINLEVEL_R = "paintbox.mastergain.mode";
	public static final String OID_PAINT_WHITEBALANCE_LEVEL_R = "paintbox.whitebalance.mode";
	public static final String OID_PAINT_WHITEBALANCE_AWB_R = "paint.whitebalance.awb";
	public static final String OID_PAINT_WHITEBALANCE_ABB_R = "paint.whitebalance.abb";
	public static final String OID_PAINT_WHITEBALANCE_AWB_STATUS_R = "paint.whitebalance.awb.status";
	public static final String OID_PAINT_WHITEBALANCE_ABB_STATUS_R = "paint.whitebalance.abb.status";
	public static final String OID_PAINT_WHITEBALANCE_WB3200_R = "paint.whitebalance.wb3200";
	public static final String OID_PAINT_WHITEBALANCE_WB5600_R = "paint.whitebalance.wb5600";


	public static final String OID_PAINT_SHUTTER_ENA_R = "paintbox.shutter.ena"; 
	public static final String OID_PAINT_SHUTTER_SYNCHRO_R = "paint.shutter.synchro"; 
	public static final String OID_PAINT_SHUTTER_RATIO_R = "paintbox.shutter.preset"; 
	public static final String OID_PAINT_SDI_FORMAT_R = "paint.display.format"; 
	public static final String OID_PAINT_SHUTTER_RATIO_FILM_R = "params.shutter.preset.film"; 
	public static final String OID_PAINT_SHUTTER_MODE_R = "paintbox.shutter.mode"; 
	public static final String OID_PAINT_SHUTTER_INFO_R = "paint.shutter.selection"; 

	public static final String OID_PAINT_FILTER_CLEAR_R = "paint.filter.clear"; 
	public static final String OID_PAINT_FILTER_SDCUT_R = "paint.filter.sdcut"; 
	public static final String OID_PAINT_FILTER_SDSQUEEZE_R = "paint.filter.sdsqueeze"; 
	public static final String OID_PAINT_FILTER_NDRATIO_R = "paintbox.nd_filter"; 


	public static final String OID_PAINT_SHADING_IPADDRESS_R = "paint.shading.ipaddress";
	public static final String OID_PAINT_SHADING_IPPORT_R = "paint.shading.ipport";
	public static final String OID_PAINT_SHADING_CONNSTATUS_R = "paint.shading.connstatus";
	public static final String OID_PAINT_SHADING_SERVER_CONNSTATUS_R = "paint.shading.connstatus.server";

	public static final String OID_PAINT_SMARTSHELL_ADDRESS_R = "paint.smartshell.address";
	public static final String OID_PAINT_SMARTSHELL_PORT_R = "paint.smartshell.port";
	public static final String OID_PAINT_SMARTSHELL_CONNSTATUS_R = "paint.smartshell.connstatus";

	public static final String OID_PAINT_CAMERA_SELECTION_R = "paint.camera.selection";
	public static final String OID_PAINT_CAMERA_FOLLOWSMARTSHELL_R = "paint.camera.followsmartshell";

	public static final String OID_PAINT_GAMMA_MODE_R = "paintbox.gamma.mode";
	public static final String OID_PAINT_GAMMA_MASTER_R = "paintbox.gamma.total"; 
	public static final String OID_PAINT_GAMMA_MASTER_INC_R = "paintbox.gamma.total.inc";
	public static final String OID_PAINT_GAMMA_MASTER_DEC_R = "paintbox.gamma.total.dec";    
	public static final String OID_PAINT_GAMMA_RED_R = "paintbox.gamma.r";          
	public static final String OID_PAINT_GAMMA_BLUE_R = "paintbox.gamma.b";         
	public static final String OID_PAINT_GAMMA_MASTER_BLACK_R = "paintbox.gamma.m_black";  
	public static final String OID_PAINT_GAMMA_RED_BLACK_R = "paintbox.gamma.black.r";    
	public static final String OID_PAINT_GAMMA_BLUE_BLACK_R = "paintbox.gamma.black.b";   
	public static final String OID_PAINT_GAMMA_MASTER_DRSOFF_R = "params.gamma.total.drsoff";     
	public static final String OID_PAINT_GAMMA_MASTER_DRSOFF_F_R = "params.gamma.total.drsoff.float";     
	public static final String OID_PAINT_GAMMA_RED_DRSOFF_R = "params.gamma.r.drsoff";       
	public static final String OID_PAINT_GAMMA_BLUE_DRSOFF_R = "params.gamma.b.drsoff";      
	public static final String OID_PAINT_GAMMA_DRS_ENA_R = "params.gamma.drsenable";       
	public static final String OID_PAINT_GAMMA_ENA_R = "paintbox.gamma.on";              
	public static final String OID_PAINT_GAMMA_BLACK_ENA_R = "paintbox.gamma.black.on";        

	public static final String OID_PAINT_KNEE_TOTAL_R = "paintbox.knee.total"; 
	public static final String OID_PAINT_KNEE_RED_R = "paintbox.knee.r"; 
	public static final String OID_PAINT_KNEE_BLUE_R = "paintbox.knee.b"; 
	public static final String OID_PAINT_KNEE_RED_SLOPE_R = "paintbox.knee.slope.r"; 
	public static final String OID_PAINT_KNEE_BLUE_SLOPE_R = "paintbox.knee.slope.b"; 
	public static final String OID_PAINT_KNEE_RED_SLOPE_FILM_R = "paintbox.knee.slope.r.film"; 
	public static final String OID_PAINT_KNEE_BLUE_SLOPE_FILM_R = "paintbox.knee.slope.b.film";    
	public static final String OID_PAINT_KNEE_TOTAL_SLOPE_R = "paintbox.knee.slope.total";  
	public static final String OID_PAINT_KNEE_TOTAL_FILM_R = "params.knee.total.film";  
	public static final String OID_PAINT_KNEE_TOTAL_SLOPE_FILM_R = "params.knee.slope.total.film";  
	public static final String OID_PAINT_KNEE_AUTO_LEVEL_R = "paintbox.knee.auto";  
	public static final String OID_PAINT_KNEE_AUTO_POINT_R = "params.knee.auto.point";  
	public static final String OID_PAINT_KNEE_ENA_R = "paintbox.knee.on"; 
	public static final String OID_PAINT_KNEE_APERTURE_ENA_R = "params.knee.aperture.on";
	public static final String OID_PAINT_KNEE_APERTURE_LEVEL_R = "params.knee.aperture.level"; 


	//===================================================//
	//Test params properties, not for connecting to camera.
	public static final String OID_TEST_1 = "params.test.one";
	public static final String OID_TEST_2 = "params.test.two";

	public static final String OID_VERSION = "params.ui.version";	
	public static final String OID_INIT_PROGRESS = "params.setup.initprogress";
	public static final String OID_CONFIG_STATUS = "params.setup.configstatus";

	public static final String OID_CMD_LINE = "params.util.cmdline";
	public static final String OID_CMD_SEND = "params.util.cmdsend";
	public static final String OID_CMD_RESP = "params.util.cmdresp";


	public static final String OID_UI_VERSION = "params.ui.version";

	public static final String OID_CAMERA_MODEL = "params.setup.model";
	public static final String OID_CAMERA_ADDRESS = "params.setup.connstr";
	public static final String OID_CAMERA_SLOT = "params.setup.slotnum";

	public static final int MENU_MODE_VIDEO = 0;
	public static final int MENU_MODE_FILM = 1;

	public static final int CINEGAMMA_MODE_VIDEO = 0;
	public static final int CINEGAMMA_MODE_FILM = 1;


	public static final int GAMMA_DRS_ENABLED = 1;
	public static final int GAMMA_DRS_DISABLED = 0;

	public static final int GAMMA_ENABLED = 1;
	public static final int GAMMA_DISABLED = 0;

	public static final int KNEE_MODE_MANUAL = 1;
	public static final int KNEE_MODE_OFF = 0;
	public static final int KNEE_MODE_AUTO = 2;

	public static final int MENU_LOCK_DISABLE = 0;
	public static final int MENU_LOCK_ENABLE = 1;

	public static final int ONSCREEN_MENU_HIDDEN = 0;
	public static final int ONSCREEN_MENU_VISIBLE = 1;


	//===========================================//
	// PANASONIC GFIM
	// Command Types
	public static final byte BYTE_PAINT_CMD_TYPE = (byte)0xB0;

	//usage:  set, subtype, value
	public static final String OID_PAINTBOX_CONNSTATUS = "paint.shading.connstatus";
	/**
	 * Second byte of the three-byte binary request built for OID_PAINT_SHADING_CONNSTATUS_R, after
	 * BYTE_PAINT_CMD_TYPE and before the value byte.
	 */
	public static final byte BYTE_CONN_ACTION = (byte)0xC0;

	// shading update subtypes
	public static final byte BYTE_SHADING_BASE = (byte)0x50;

	/**
	 * Shading subtype codes run consecutively from BYTE_SHADING_BASE: iris 0x50, master black
	 * 0x51, red gain 0x52, green gain 0x53, blue gain 0x54, and the three pedestals 0x55 to 0x57.
	 */
	public static final byte BYTE_SHADING_IRIS_UPDATE = BYTE_SHADING_BASE;
	public static final byte BYTE_SHADING_MASTERBLACK_UPDATE = (byte)(BYTE_SHADING_BASE + 1);  
	public static final byte BYTE_SHADING_REDGAIN_UPDATE = (byte)(BYTE_SHADING_BASE + 2);  
	public static final byte BYTE_SHADING_GREENGAIN_UPDATE = (byte)(BYTE_SHADING_BASE + 3);  
	public static final byte BYTE_SHADING_BLUEGAIN_UPDATE = (byte)(BYTE_SHADING_BASE + 4);  
	public static final byte BYTE_SHADING_REDPED_UPDATE = (byte)(BYTE_SHADING_BASE + 5);  
	public static final byte BYTE_SHADING_GREENPED_UPDATE = (byte)(BYTE_SHADING_BASE + 6);  
	public static final byte BYTE_SHADING_BLUEPED_UPDATE = (byte)(BYTE_SHADING_BASE + 7);  

	// shading value adjusts
	public static final int MASTERBLACK_ADJUST_VAL = -150;  
	public static final int BLUEPED_ADJUST_VAL = -150;  
	public static final int BLUEGAIN_ADJUST_VAL = -150;  
	public static final int REDPED_ADJUST_VAL = -150;  
	public static final int REDGAIN_ADJUST_VAL = -150;  
	public static final int DETAIL_ADJUST_VAL = 128;

	// used to determine if ABB/AWB is completed...
	public static final String ABB_AWB_COMPLETE = "1";
	public static final String ABB_AWB_IN_PROGRESS = "2"; 

	// how to interpret ABB/AWB results... 
	public static final String ABB_AWB_OK_STRING = "OK";
	/**
	 * processIncomingMessage writes OK to the ABB or AWB status parameter on a bare OAS or OWS
	 * reply, and NG on an ER3 reply naming them. In both cases the trigger parameter itself is
	 * reported as ABB_AWB_COMPLETE.
	 */
	public static final String ABB_AWB_NG_STRING = "NG";

	// checking valid WB modes... 
	public static final int WB_MODE_MIN_VIDEO = "0".getBytes()[0]; // used ASCII values...
	/**
	 * Each bound is the first byte of a one-digit string, i.e. its character code in the usual
	 * ASCII-compatible charsets. "0" to "3" give 48 to 51 for video, and "4" to "5" give 52 to 53
	 * for film, so checks against them compare character bytes, not digit values.
	 */
	public static final int WB_MODE_MAX_VIDEO = "3".getBytes()[0];   // used ASCII values...
	public static final int WB_MODE_MIN_FILM = "4".getBytes()[0];    // used ASCII values...
	public static final int WB_MODE_MAX_FILM = "5".getBytes()[0];    // used ASCII values...

	// used to determine index for WB modes... 
	// useful when combining video and film mode...
	public static final int WB_SELECTION_INDEX = 4;




	//GFIM commands: OSA sub-command code to parameter OID
	private static final Map<String, String> OSAOidMap = new HashMap<>();
	static {
		// Filled once at class load and read by processIncomingMessage to turn the sub-command of
		// an OSA reply into a parameter OID. Keys are compared exactly, so uppercase letters such
		// as "0D" or "3A" must match the reply's case. The codes mirror those used in the QSA and
		// OSA requests built below.
		OSAOidMap.put("90", OID_PAINT_SHUTTER_MODE_R);
		OSAOidMap.put("91", OID_PAINT_SHUTTER_RATIO_R);  //value dependent on mode 

		OSAOidMap.put("30", OID_PAINT_MODE_DETAILLEVEL_R);
		// Code 01 maps to the float-valued master DRS-off gamma parameter, which
		// processIncomingMessage decodes as hundredths instead of a plain hex integer.
		OSAOidMap.put("01", OID_PAINT_GAMMA_MASTER_DRSOFF_F_R);
		OSAOidMap.put("02", OID_PAINT_GAMMA_MASTER_R);
		OSAOidMap.put("03", OID_PAINT_GAMMA_RED_DRSOFF_R);
		OSAOidMap.put("04", OID_PAINT_GAMMA_RED_R);
		OSAOidMap.put("05", OID_PAINT_GAMMA_BLUE_DRSOFF_R);
		OSAOidMap.put("06", OID_PAINT_GAMMA_BLUE_R);
		OSAOidMap.put("07", OID_PAINT_GAMMA_MASTER_BLACK_R);
		OSAOidMap.put("08", OID_PAINT_GAMMA_RED_BLACK_R);
		OSAOidMap.put("09", OID_PAINT_GAMMA_BLUE_BLACK_R);
		OSAOidMap.put("0D", OID_PAINT_GAMMA_DRS_ENA_R);
		OSAOidMap.put("0A", OID_PAINT_GAMMA_ENA_R);
		OSAOidMap.put("0B", OID_PAINT_GAMMA_BLACK_ENA_R);
		OSAOidMap.put("8A", OID_PAINT_MODE_MENU_R);
		OSAOidMap.put("0E", OID_PAINT_MODE_REC_R);

		OSAOidMap.put("20", OID_PAINT_KNEE_TOTAL_R);
		OSAOidMap.put("21", OID_PAINT_KNEE_TOTAL_FILM_R);
		OSAOidMap.put("22", OID_PAINT_KNEE_RED_R);
		OSAOidMap.put("23", OID_PAINT_KNEE_BLUE_R);
		OSAOidMap.put("24", OID_PAINT_KNEE_TOTAL_SLOPE_R);
		OSAOidMap.put("25", OID_PAINT_KNEE_TOTAL_SLOPE_FILM_R);
		OSAOidMap.put("26", OID_PAINT_KNEE_RED_SLOPE_R);
		OSAOidMap.put("27", OID_PAINT_KNEE_BLUE_SLOPE_R);		
		OSAOidMap.put("28", OID_PAINT_KNEE_AUTO_POINT_R);		
		OSAOidMap.put("29", OID_PAINT_KNEE_AUTO_LEVEL_R);  		
		OSAOidMap.put("2D", OID_PAINT_KNEE_ENA_R);  	

		OSAOidMap.put("30", OID_PAINT_MODE_DETAILLEVEL_R);
		OSAOidMap.put("35", OID_PAINT_KNEE_APERTURE_ENA_R);
		OSAOidMap.put("36", OID_PAINT_KNEE_APERTURE_LEVEL_R);		 
		OSAOidMap.put("38", OID_PAINT_MODE_DETAILPLUS_R);
		OSAOidMap.put("39", OID_PAINT_MODE_DETAILMINUS_R);
		OSAOidMap.put("3A", OID_PAINT_MODE_DETAILCLIP_R);		
		OSAOidMap.put("3B", OID_PAINT_MODE_DETAILSOURCE_R);	
		OSAOidMap.put("31", OID_PAINT_MODE_DETAILLEVEL_HIGH_R);  
		OSAOidMap.put("34", OID_PAINT_MODE_DETAIL_FREQ_R);  

	}

	// list shortened for test...
	public static final String[] _test_initCameraOids = {
		OID_CAMERA_MODEL,			
		OID_PAINT_SHADING_MASTERBLACK_R,
		OID_PAINT_SHADING_AUTOIRIS_R,
		OID_PAINT_SHADING_IRIS_R,
		OID_PAINT_KNEE_ENA_R,
		OID_PAINT_KNEE_APERTURE_ENA_R,
		OID_PAINT_KNEE_APERTURE_LEVEL_R,
	};


	/**
	 * Fifty OIDs; within this class only the array's length is used, to size INIT_PROGRESS_STEP,
	 * so adding or removing entries changes how far each reply advances init progress.
	 */
	public static final String[] _initCameraOids = {
		OID_CAMERA_MODEL,
		OID_PAINT_MODE_MENU_R,
		OID_PAINT_MODE_REC_R,
		OID_PAINT_MENUS_ONSCREEN_R,
		OID_PAINT_SCENEFILES_R,
		OID_PAINT_MODE_DETAIL_R,    
		OID_PAINT_MODE_DETAILSOURCE_R,
		OID_PAINT_MODE_DETAILLEVEL_R,
		OID_PAINT_MODE_DETAILLEVEL_HIGH_R,
		OID_PAINT_MODE_DETAILCLIP_R,
		OID_PAINT_MODE_DETAIL_FREQ_R,
		OID_PAINT_MODE_DETAILPLUS_R,
		OID_PAINT_MODE_DETAILMINUS_R,    
		OID_PAINT_GAMMA_ENA_R,
		OID_PAINT_GAMMA_DRS_ENA_R,
		OID_PAINT_GAMMA_BLACK_ENA_R,
		OID_PAINT_GAMMA_RED_R,
		OID_PAINT_GAMMA_BLUE_R,
		OID_PAINT_GAMMA_MASTER_R,
		OID_PAINT_GAMMA_RED_DRSOFF_R,
		OID_PAINT_GAMMA_BLUE_DRSOFF_R,
		OID_PAINT_GAMMA_MASTER_DRSOFF_F_R,
		OID_PAINT_GAMMA_RED_BLACK_R,
		OID_PAINT_GAMMA_BLUE_BLACK_R,
		OID_PAINT_GAMMA_MASTER_BLACK_R,
		OID_PAINT_KNEE_ENA_R,
		OID_PAINT_KNEE_APERTURE_ENA_R,
		OID_PAINT_KNEE_APERTURE_LEVEL_R,
		OID_PAINT_KNEE_RED_SLOPE_R,
		OID_PAINT_KNEE_BLUE_SLOPE_R,
		OID_PAINT_KNEE_RED_R,
		OID_PAINT_KNEE_BLUE_R,
		OID_PAINT_KNEE_AUTO_LEVEL_R,
		OID_PAINT_KNEE_AUTO_POINT_R,
		OID_PAINT_KNEE_TOTAL_R,
		OID_PAINT_KNEE_TOTAL_SLOPE_R,
		OID_PAINT_KNEE_TOTAL_FILM_R,
		OID_PAINT_KNEE_TOTAL_SLOPE_FILM_R,
		OID_PAINT_WHITEBALANCE_LEVEL_R,
		OID_PAINT_SHUTTER_MODE_R,
		OID_PAINT_SHUTTER_RATIO_R,
		OID_PAINT_CAMERAGAIN_GAINLEVEL_R,
		OID_PAINT_FILTER_NDRATIO_R,
		OID_PAINT_SHADING_MASTERBLACK_R,
		OID_PAINT_SHADING_REDPED_R,
		OID_PAINT_SHADING_BLUEPED_R,
		OID_PAINT_SHADING_AUTOIRIS_R,
		OID_PAINT_SHADING_IRIS_R,
		OID_PAINT_SHADING_REDGAIN_R,
		OID_PAINT_SHADING_BLUEGAIN_R,	  
	};


	/**
	 * Integer division over the list length: 100 / 50 = 2, so fifty increments reach exactly 100.
	 * With 51 entries the step would drop to 1, and 51 increments would stop at 51.
	 */
	public static final int INIT_PROGRESS_STEP = 100 / _initCameraOids.length;

	/**
	 * Values of the OID_CONFIG_STATUS parameter. _isInitializing treats INITIALIZING (1) and
	 * REINITIALIZING (3) as in progress, and an XSF reply sets REINITIALIZING.
	 */
	public static final int INIT_STATE_UNINITIALIZED = 0;
	public static final int INIT_STATE_INITIALIZING = 1;
	public static final int INIT_STATE_INITIALIZED = 2;
	public static final int INIT_STATE_REINITIALIZING = 3;
	public static final int INIT_STATE_TROUBLED = 4;

	/**
	 * Byte position of the value after a three-letter code and a colon; in "DUS:1", index 4 holds
	 * '1'.
	 */
	public static final int MENU_ENABLE_MSG_PARAM_INDEX = 4;

	/**
	 * Built per adapter instance, with no value in any entry, so GetCommand yields a query for
	 * each, and every OID here has a query case in getCameraMessageForParam(ObjectID). Against
	 * _initCameraOids it omits OID_CAMERA_MODEL and adds OID_PAINT_MODE_BARS_R, so both lists are
	 * fifty long.
	 */
	protected final InitCameraCommand[] BaseCameraInitCommands = {
			new InitCameraCommand(OID_PAINT_MODE_MENU_R),							
			new InitCameraCommand(OID_PAINT_MODE_REC_R),
			new InitCameraCommand(OID_PAINT_MENUS_ONSCREEN_R),
			new InitCameraCommand(OID_PAINT_MODE_BARS_R),
			new InitCameraCommand(OID_PAINT_SCENEFILES_R),					
			new InitCameraCommand(OID_PAINT_MODE_DETAIL_R),
			new InitCameraCommand(OID_PAINT_MODE_DETAILSOURCE_R),
			new InitCameraCommand(OID_PAINT_MODE_DETAILLEVEL_R),
			new InitCameraCommand(OID_PAINT_MODE_DETAILLEVEL_HIGH_R),
			new InitCameraCommand(OID_PAINT_MODE_DETAILCLIP_R),
			new InitCameraCommand(OID_PAINT_MODE_DETAIL_FREQ_R),
			new InitCameraCommand(OID_PAINT_MODE_DETAILPLUS_R),
			new InitCameraCommand(OID_PAINT_MODE_DETAILMINUS_R),					
			new InitCameraCommand(OID_PAINT_GAMMA_ENA_R),
			new InitCameraCommand(OID_PAINT_GAMMA_DRS_ENA_R),
			new InitCameraCommand(OID_PAINT_GAMMA_BLACK_ENA_R),
			new InitCameraCommand(OID_PAINT_GAMMA_RED_R),
			new InitCameraCommand(OID_PAINT_GAMMA_BLUE_R),
			new InitCameraCommand(OID_PAINT_GAMMA_MASTER_R),				
			new InitCameraCommand(OID_PAINT_GAMMA_RED_DRSOFF_R),
			new InitCameraCommand(OID_PAINT_GAMMA_BLUE_DRSOFF_R),
			new InitCameraCommand(OID_PAINT_GAMMA_MASTER_DRSOFF_F_R),					
			new InitCameraCommand(OID_PAINT_GAMMA_RED_BLACK_R),
			new InitCameraCommand(OID_PAINT_GAMMA_BLUE_BLACK_R),
			new InitCameraCommand(OID_PAINT_GAMMA_MASTER_BLACK_R),					
			new InitCameraCommand(OID_PAINT_KNEE_ENA_R),
			new InitCameraCommand(OID_PAINT_KNEE_APERTURE_ENA_R),
			new InitCameraCommand(OID_PAINT_KNEE_APERTURE_LEVEL_R),					
			new InitCameraCommand(OID_PAINT_KNEE_RED_SLOPE_R),
			new InitCameraCommand(OID_PAINT_KNEE_BLUE_SLOPE_R),	
			new InitCameraCommand(OID_PAINT_KNEE_RED_R),
			new InitCameraCommand(OID_PAINT_KNEE_BLUE_R),	
			new InitCameraCommand(OID_PAINT_KNEE_AUTO_LEVEL_R),
			new InitCameraCommand(OID_PAINT_KNEE_AUTO_POINT_R),  					
			new InitCameraCommand(OID_PAINT_KNEE_TOTAL_R),
			new InitCameraCommand(OID_PAINT_KNEE_TOTAL_SLOPE_R),
			new InitCameraCommand(OID_PAINT_KNEE_TOTAL_FILM_R),
			new InitCameraCommand(OID_PAINT_KNEE_TOTAL_SLOPE_FILM_R),				
			new InitCameraCommand(OID_PAINT_WHITEBALANCE_LEVEL_R),
			new InitCameraCommand(OID_PAINT_SHUTTER_MODE_R),
			new InitCameraCommand(OID_PAINT_SHUTTER_RATIO_R),
			new InitCameraCommand(OID_PAINT_CAMERAGAIN_GAINLEVEL_R),
			new InitCameraCommand(OID_PAINT_FILTER_NDRATIO_R),
			new InitCameraCommand(OID_PAINT_SHADING_MASTERBLACK_R),					
			new InitCameraCommand(OID_PAINT_SHADING_REDPED_R),
			new InitCameraCommand(OID_PAINT_SHADING_BLUEPED_R),
			new InitCameraCommand(OID_PAINT_SHADING_AUTOIRIS_R),
			new InitCameraCommand(OID_PAINT_SHADING_IRIS_R),
			new InitCameraCommand(OID_PAINT_SHADING_REDGAIN_R),
			new InitCameraCommand(OID_PAINT_SHADING_BLUEGAIN_R),				
	};

	/**
	 * Pairs an OID with an optional value fixed at construction; the value's runtime type later
	 * picks which getCameraMessageForParam overload builds the request. Being an inner class, it
	 * can only be instantiated with an enclosing adapter instance.
	 */
	protected class InitCameraCommand {
		private ObjectID oid;
		private Object value;
		private PanasonicCameraParamChangeRequest[] command;

		public InitCameraCommand(String oid) {
			// The cast is needed because a bare null would match both the Number and String
			// constructors and fail to compile as ambiguous.
			this(oid, (Number)null);
		}

		public InitCameraCommand(String oid, Number value) {
			// The string OID is converted once here, so each GetCommand call reuses the same
			// ObjectID.
			this.oid = OIDUtils.getFrom(oid);
			this.value = value;

		}

		public InitCameraCommand(String oid, String value) {
			this.oid = OIDUtils.getFrom(oid);
			this.value = value;
		}

		/**
		 * Delegates to the adapter passed in rather than the enclosing one, so that adapter's
		 * overrides decide the bytes. Returns null when no adapter is given or when the chosen
		 * builder has no case for the OID.
		 */
		public PanasonicCameraParamChangeRequest[] GetCommand(ProtocolParamAdapter ppa) {
			if (ppa == null) return null;

			// no value means a query; otherwise a set request of the value's type
			if (value == null) {

				return ppa.getCameraMessageForParam(oid);					
			} else if (value instanceof Number) {  
				return ppa.getCameraMessageForParam(oid, (Number)value);
			} else if (value instanceof String) {
				return ppa.getCameraMessageForParam(oid, (String)value);
			}

			return null;
		}
	}


	//NOTE: use these with the InitCameraCommand...
	public InitCameraCommand[] GetInitCommandList() {
		// Returns the instance's own array, not a copy, so a change made by one caller is seen by
		// later callers on the same adapter.
		return BaseCameraInitCommands;
	}


	// Query request for the parameter's current camera value.
	public PanasonicCameraParamChangeRequest[] getCameraMessageForParam(ObjectID oid) {

		// Each case picks a fixed query; an OID without a case leaves msg null, and the method
		// then returns null rather than an empty array.
		byte[] msg = null;

		boolean ack = true;
		boolean reject = false;
		PanasonicCameraParamChangeRequest[] pcca = null;

		// Dispatch is on the ObjectID's string form, which must equal the constant text exactly
		// for a case to fire.
		switch (oid.toString()) {

		case OID_TEST_1:
			msg = new byte[] {(byte)0xFF};
			break;
		case OID_TEST_2:
			msg = new byte[] {(byte)0x01};
			break;

		case OID_PAINT_MODE_MENU_R:
			msg = "QSA:8A".getBytes();
			break;
		case OID_PAINT_MODE_REC_R:
			msg = "QSA:0E".getBytes();
			break;

		case OID_PAINT_MENUS_ONSCREEN_R:
			msg = "QUS".getBytes();
			break;
		case OID_PAINT_MODE_BARS_R:
			msg = "QBR".getBytes();
			break;

		case OID_PAINT_MODE_DETAIL_R:
			msg = "QDT".getBytes();
			break;
		case OID_PAINT_MODE_DETAILLEVEL_R:
			msg = "QSA:30".getBytes();
			break;

		case OID_PAINT_MODE_DETAILPLUS_R:
			msg = "QSA:38".getBytes();
			break;

		case OID_PAINT_MODE_DETAILMINUS_R:
			msg = "QSA:39".getBytes();
			break;
		case OID_PAINT_MODE_DETAIL_FREQ_R:
			msg = "QSA:34".getBytes();
			break;
		case OID_PAINT_MODE_DETAILCLIP_R:
			msg = "QSA:3A".getBytes();
			break;
		case OID_PAINT_MODE_DETAILSOURCE_R:
			msg = "QSA:3B".getBytes();
			break;
		case OID_PAINT_MODE_DETAILLEVEL_HIGH_R:
			msg = "QSA:31".getBytes();
			break;


		case OID_PAINT_SHADING_BLUEPED_R:
			msg = "QBP".getBytes();
			break;
		case OID_PAINT_SHADING_REDPED_R:
			msg = "QRP".getBytes();
			break;
		case OID_PAINT_SHADING_MASTERBLACK_R:
			msg = "QTP".getBytes();
			break;
		case OID_PAINT_SHADING_AUTOIRIS_R:
			msg = "QRS".getBytes();
			break;
		case OID_PAINT_SHADING_IRIS_R:
			msg = "QRV".getBytes();
			break;
		case OID_PAINT_SHADING_REDGAIN_R:
			msg = "QRI".getBytes();
			break;
		case OID_PAINT_SHADING_BLUEGAIN_R:
			msg = "QBI".getBytes();
			break;

		case OID_PAINT_SCENEFILES_R:
			msg = "QSF".getBytes();
			break;
		case OID_PAINT_CAMERAGAIN_GAINLEVEL_R:
			msg = "QGS".getBytes();
			break;
		case OID_PAINT_WHITEBALANCE_LEVEL_R:
			msg = "QAW".getBytes();
			// Arms the flag read by processIncomingMessage, which shifts modes 1 and 2 up by one
			// in the next OAW reply. The flag is set when this request is built, not when it is
			// sent, and stays set until some OAW reply is parsed.
			_awcQueryActive = true;
			break;

		// The video and film shutter-ratio parameters share query code 91; getOidFromOSA routes
		// the reply to one of them by the current menu mode.
		case OID_PAINT_SHUTTER_RATIO_R:
		case OID_PAINT_SHUTTER_RATIO_FILM_R:
			msg = "QSA:91".getBytes();
			break;	
		case OID_PAINT_SHUTTER_MODE_R:
			msg = "QSA:90".getBytes();
			break;

		case OID_PAINT_FILTER_NDRATIO_R:
			msg = "QFT".getBytes();
			break;


		case OID_PAINT_GAMMA_ENA_R:
			msg = "QSA:0A".getBytes();
			break;
		case OID_PAINT_GAMMA_BLACK_ENA_R:
			msg = "QSA:0B".getBytes();
			break;
		case OID_PAINT_GAMMA_DRS_ENA_R:
			msg = "QSA:0D".getBytes();
			break;		
		case OID_PAINT_GAMMA_MASTER_DRSOFF_F_R:	
			msg = "QSA:01".getBytes();
			break;
		case OID_PAINT_GAMMA_RED_DRSOFF_R:
			msg = "QSA:03".getBytes();
			break;
		case OID_PAINT_GAMMA_BLUE_DRSOFF_R:
			msg = "QSA:05".getBytes();
			break;
		case OID_PAINT_GAMMA_MASTER_R:
			msg = "QSA:02".getBytes();
			break;
		case OID_PAINT_GAMMA_RED_R:
			msg = "QSA:04".getBytes();
			break;
		case OID_PAINT_GAMMA_BLUE_R:
			msg = "QSA:06".getBytes();
			break;
		case OID_PAINT_GAMMA_MASTER_BLACK_R:
			msg = "QSA:07".getBytes();
			break;
		case OID_PAINT_GAMMA_RED_BLACK_R:
			msg = "QSA:08".getBytes();
			break;
		case OID_PAINT_GAMMA_BLUE_BLACK_R:
			msg = "QSA:09".getBytes();
			break;

		case OID_PAINT_KNEE_AUTO_LEVEL_R:
			msg = "QSA:29".getBytes();
			break;
		case OID_PAINT_KNEE_AUTO_POINT_R:
			msg = "QSA:28".getBytes();
			break;
		case OID_PAINT_KNEE_ENA_R:
			msg = "QSA:2D".getBytes();
			break;
		case OID_PAINT_KNEE_APERTURE_ENA_R:
			msg = "QSA:35".getBytes();
			break;
		case OID_PAINT_KNEE_APERTURE_LEVEL_R:
			msg = "QSA:36".getBytes();
			break;
		case OID_PAINT_KNEE_TOTAL_FILM_R:
			msg = "QSA:21".getBytes();
			break;
		case OID_PAINT_KNEE_TOTAL_R:
			msg = "QSA:20".getBytes();
			break;
		case OID_PAINT_KNEE_TOTAL_SLOPE_FILM_R:
			msg = "QSA:25".getBytes();
			break;			
		case OID_PAINT_KNEE_TOTAL_SLOPE_R:
			msg = "QSA:24".getBytes();
			break;
		case OID_PAINT_KNEE_BLUE_R:
			msg = "QSA:23".getBytes();
			break;
		case OID_PAINT_KNEE_RED_R:
			msg = "QSA:22".getBytes();
			break;
		case OID_PAINT_KNEE_BLUE_SLOPE_R:
			msg = "QSA:27".getBytes();
			break;
		case OID_PAINT_KNEE_RED_SLOPE_R:
			msg = "QSA:26".getBytes();
			break;

		// The reply, "OID:" followed by the model text, is reported as text onto OID_CAMERA_MODEL.
		case OID_CAMERA_MODEL:
			msg = "QID".getBytes();
			break;

		default:
			break;
		}

		if (msg!= null) {

			// Queries are built with ack true, whereas the set builders below pass false; the
			// offset 0 and the literal true are the same for every request built in this class.
			pcca = new PanasonicCameraParamChangeRequest[] {new PanasonicCameraParamChangeRequest(oid, 0, msg, ack, true, reject)}; 

		}

		return pcca;
	}

	/**
	 * Instance state shared by the query builder and processIncomingMessage. It is set by building
	 * the QAW query and cleared by the next parsed OAW reply, so the query and its reply must pass
	 * through the same adapter instance.
	 */
	private boolean _awcQueryActive = false;

	// Set request for a numeric value.
	public PanasonicCameraParamChangeRequest[] getCameraMessageForParam(ObjectID oid, Number cur_value) {

		byte[] msg = null;

		// Set requests go out with ack false, unlike queries.
		boolean ack = false;
		boolean reject = false;
		// Default first byte for the binary white-gain request; the green-gain and conn-status
		// cases replace it with BYTE_PAINT_CMD_TYPE before building their messages.
		byte cmdType = 48;
		PanasonicCameraParamChangeRequest[] pcca = null;

		// Any case that leaves msg null, including those that only break, makes the method return
		// null.
		switch (oid.toString()) {  


		case OID_PAINT_MODE_TEST_R:
			msg = "QSV".getBytes();
			break;

		case OID_TEST_1:
			msg = new byte[] {(byte)0xFF};
			break;
		case OID_TEST_2:
			msg = new byte[] {(byte)0x01};
			break;

		case OID_PAINT_SMARTSHELL_PORT_R:
		case OID_PAINT_SMARTSHELL_CONNSTATUS_R:
		case OID_PAINT_SMARTSHELL_ADDRESS_R:
		case OID_PAINT_CAMERA_FOLLOWSMARTSHELL_R:
		case OID_PAINT_CAMERA_SELECTION_R:
		case OID_PAINT_SHADING_IPADDRESS_R:
		case OID_PAINT_SHADING_IPPORT_R:
		case OID_PAINT_SCENEFILES_SCENE1_R:
		case OID_PAINT_SCENEFILES_SCENE2_R:
		case OID_PAINT_SCENEFILES_PRESET_R:
			//do nothing...
			break;

		case OID_CMD_LINE:
			msg = null;
			break;
		case OID_CMD_SEND:
			msg = "commandline".getBytes();
			break;

		case OID_PAINT_MENUS_ONSCREEN_R:
			// Plain concatenation uses the Number's toString, so an Integer 1 sends "DUS:1" but a
			// Float 1 would send "DUS:1.0". The same holds for every "+ cur_value" case below.
			msg = ("DUS:" + cur_value).getBytes();
			break;
		case OID_PAINT_MENUS_UP_R:
			msg = ("DUP:" + cur_value).getBytes();
			break;
		case OID_PAINT_MENUS_DOWN_R:
			msg = ("DDW:" + cur_value).getBytes();
			break;
		case OID_PAINT_MENUS_LEFT_R:
			break;
		case OID_PAINT_MENUS_RIGHT_R:
			msg = ("DRT:" + cur_value).getBytes();
			break;
		case OID_PAINT_MENUS_ENTER_R:
			msg = "DIT:1".getBytes();
			break;
		case OID_PAINT_MENUS_LOCK_R:
			// The lock request is a single raw byte holding the value, truncated by byteValue to
			// its low eight bits, so 257 becomes 1. updateMenuLock reads that byte back as the new
			// lock state.
			msg = new byte[] {cur_value.byteValue()};
			break;

		case OID_PAINT_MODE_MENU_R:
			msg = ("OSA:8A:" + cur_value).getBytes();
			break;

		case OID_PAINT_MODE_BARS_R:
			msg = ("DCB:" + cur_value).getBytes();
			break;

		case OID_PAINT_MODE_REC_R:
			msg = ("OSA:0E:" + cur_value).getBytes();
			break;

		case OID_PAINT_MODE_CAMERA_R:
			break;

		case OID_PAINT_MODE_DETAIL_R:
			msg = ("ODT:" + cur_value).getBytes();
			break;
		case OID_PAINT_MODE_DETAILLEVEL_R:
			// "%02x" gives at least two lowercase hex digits: 26 becomes "1a" and 5 becomes "05".
			// A value of 300 still gives three digits, "12c", and a negative int gives eight
			// digits of its two's complement, so -1 becomes "ffffffff".
			msg = ("OSA:30:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;

		case OID_PAINT_MODE_DETAILLEVEL_HIGH_R:
			msg = ("OSA:31:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;

		case OID_PAINT_MODE_DETAILPLUS_R:
			msg = ("OSA:38:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_MODE_DETAILMINUS_R:
			msg = ("OSA:39:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;

		case OID_PAINT_MODE_DETAIL_FREQ_R:
			msg = ("OSA:34:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_MODE_DETAILCLIP_R:
			msg = ("OSA:3A:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_MODE_DETAILSOURCE_R:
			// Unlike the neighbouring detail values, the source is sent in the Number's own
			// decimal text rather than hex.
			msg = ("OSA:3B:" + cur_value).getBytes();
			break;


		case OID_PAINT_GAMMA_ENA_R:
			msg = ("OSA:0A:" + cur_value).getBytes();
			break;
		case OID_PAINT_GAMMA_BLACK_ENA_R:
			msg = ("OSA:0B:" + cur_value).getBytes();
			break;
		case OID_PAINT_GAMMA_DRS_ENA_R:
			msg = ("OSA:0D:" + cur_value).getBytes();
			break;
		case OID_PAINT_GAMMA_MASTER_DRSOFF_F_R:
			{
				// float value sent as hundredths
				int val = (int)(cur_value.floatValue() * 100.0F);
				// The float is scaled to hundredths and truncated toward zero before hex
				// formatting, so 0.5 becomes 50 and is sent as "OSA:01:32". processIncomingMessage
				// reverses this by dividing the parsed hex value by 100.
				msg = ("OSA:01:" + String.format("%02x", val)).getBytes();
			}
			break;
		case OID_PAINT_GAMMA_MASTER_R:
			msg = ("OSA:02:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_GAMMA_RED_DRSOFF_R:
			msg = ("OSA:03:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_GAMMA_RED_R:
			msg = ("OSA:04:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_GAMMA_BLUE_DRSOFF_R:
			msg = ("OSA:05:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_GAMMA_BLUE_R:
			msg = ("OSA:06:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_GAMMA_MASTER_BLACK_R:
			msg = ("OSA:07:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_GAMMA_RED_BLACK_R:
			msg = ("OSA:08:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_GAMMA_BLUE_BLACK_R:
			msg = ("OSA:09:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;

		case OID_PAINT_KNEE_TOTAL_R:
			msg = ("OSA:20:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_TOTAL_FILM_R:
			msg = ("OSA:21:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_RED_R:
			msg = ("OSA:22:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_BLUE_R:
			msg = ("OSA:23:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_TOTAL_SLOPE_R:
			msg = ("OSA:24:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_TOTAL_SLOPE_FILM_R:
			msg = ("OSA:25:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_RED_SLOPE_R:
			msg = ("OSA:26:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_BLUE_SLOPE_R:
			msg = ("OSA:27:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_AUTO_POINT_R:
			msg = ("OSA:28:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_AUTO_LEVEL_R:
			msg = ("OSA:29:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_KNEE_ENA_R:
			// Enable flags are sent as decimal text, while the knee levels above are hex.
			msg = ("OSA:2D:" + cur_value).getBytes();
			break;
		case OID_PAINT_KNEE_APERTURE_ENA_R:
			msg = ("OSA:35:" + cur_value).getBytes();
			break;
		case OID_PAINT_KNEE_APERTURE_LEVEL_R:
			msg = ("OSA:36:" + cur_value).getBytes();
			break;


		case OID_PAINT_SHADING_BLUEPED_R:
			// Shading values use at least three hex digits: 16 is sent as "OBP:010" and 300 as
			// "OBP:12c". The matching replies are parsed back in base 16.
			msg = ("OBP:" + String.format("%03x", cur_value.intValue())).getBytes();
			break;

		case OID_PAINT_SHADING_GREENPED_R:
			cmdType = BYTE_PAINT_CMD_TYPE;
			break;
		case OID_PAINT_SHADING_REDPED_R:
			msg = ("ORP:" + String.format("%03x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_SHADING_MASTERBLACK_R:
			msg = ("OTP:" + String.format("%03x", cur_value.intValue())).getBytes();
			break;

		case OID_PAINT_SHADING_AUTOIRIS_R:
			msg = ("ORS:" + cur_value).getBytes();
			break;
		case OID_PAINT_SHADING_IRIS_R:
			msg = ("ORV:" + String.format("%03x", cur_value.intValue())).getBytes();  
			break;

		case OID_PAINT_SHADING_REDGAIN_R:
			msg = ("ORI:" + String.format("%03x", cur_value.intValue())).getBytes();
			break;
		case OID_PAINT_SHADING_GREENGAIN_R:
			{
				cmdType = BYTE_PAINT_CMD_TYPE;
				// Binary request of three raw bytes, {0xB0, 0x53, value}, with the value truncated
				// to one byte and no separators.
				msg = new byte[] {cmdType, BYTE_SHADING_GREENGAIN_UPDATE, cur_value.byteValue()};
			}
			break;
		case OID_PAINT_SHADING_BLUEGAIN_R:

			msg = ("OBI:" + String.format("%03x", cur_value.intValue())).getBytes();
			break;

		case OID_PAINT_SHADING_CONNSTATUS_R:
			cmdType = BYTE_PAINT_CMD_TYPE;
			// Same three-byte layout as green gain, with BYTE_CONN_ACTION as the second byte.
			msg = new byte[] {cmdType, BYTE_CONN_ACTION, cur_value.byteValue()};
			break;
		
		case OID_WHITE_GAIN_R:
			{
				// cmdType is untouched in this case, so the first byte is the default 48.
				msg = new byte[] {cmdType, BYTE_WHITE_GAIN_R, cur_value.byteValue()};
			}
			break;
			
		case OID_PAINT_WHITEBALANCE_LEVEL_R:
			// The set carries the value as given; only an OAW reply parsed while the query flag is
			// armed gets adjusted.
			msg = ("OAW:" + cur_value).getBytes();
			break;
		case OID_PAINT_WHITEBALANCE_WB3200_R:

			break;
		case OID_PAINT_WHITEBALANCE_WB5600_R:

			break;

		case OID_PAINT_WHITEBALANCE_AWB_R:
			// The AWB and ABB triggers carry no value. The camera's bare OWS or OAS reply, or an
			// ER3 reply naming them, sets the status parameters.
			msg = "OWS".getBytes();
			break;
		case OID_PAINT_WHITEBALANCE_ABB_R:
			msg = "OAS".getBytes();
			break;


		case OID_PAINT_SCENEFILES_R:
			// The value goes out unchanged, whereas an OSF reply is reported one higher; an XSF
			// reply is reported as is and also flags reinitialization.
			msg = ("XSF:" + cur_value).getBytes();
			break;

		case OID_PAINT_CAMERAGAIN_GAINLEVEL_R:
			// Gain level goes out as two-digit hex, and the OGS reply is parsed back as hex.
			msg = ("OGS:" + String.format("%02x", cur_value.intValue())).getBytes();
			break;

		case OID_PAINT_SHUTTER_SYNCHRO_R:
			break;
		case OID_PAINT_SHUTTER_RATIO_R:
		case OID_PAINT_SHUTTER_RATIO_FILM_R:
			// Both ratio parameters send code 91 with the value as decimal text.
			msg = ("OSA:91:" + cur_value).getBytes();



			break;	
		case OID_PAINT_SHUTTER_MODE_R:
			msg = ("OSA:90:" + cur_value).getBytes();
			break;
		case OID_PAINT_FILTER_NDRATIO_R:
			msg = ("OFT:" + cur_value).getBytes();
			break;	

		case OID_PAINT_FILTER_CLEAR_R:
			msg = "QID".getBytes();
			break;
		case OID_PAINT_FILTER_SDCUT_R: 
			break;
		case OID_PAINT_FILTER_SDSQUEEZE_R: 
			break;

		default:
			break;
		}

		if (msg!= null) {

			pcca = new PanasonicCameraParamChangeRequest[] {new PanasonicCameraParamChangeRequest(oid, 0, msg, ack, true, reject)}; 

		}

		return pcca;



	}

	/**
	 * Clamps a value into an integer range constraint: with a range of 0 to 255, 300 becomes 255
	 * and -5 becomes 0. Any other constraint type, or null, returns the value unchanged, since
	 * instanceof is false for null.
	 */
	public static int checkPaintBoxConstraints(Constraint c, int value) {

		//check range limits...
		if (c instanceof ConstraintIntRange) {
			ConstraintIntRange cr = (ConstraintIntRange) c;

			if (value < cr.getMinval().intValue()) {
				value = cr.getMinval().intValue();
			} else if (value > cr.getMaxval().intValue()) {
				value = cr.getMaxval().intValue();
			}
		}

		return value;

	}

	// Set request for a string value.
	public PanasonicCameraParamChangeRequest[] getCameraMessageForParam(ObjectID oid, String cur_value) {

		byte[] msg = null;

		// Like the numeric overload, string sets are built with ack false and return null for an
		// OID with no case.
		boolean ack = false;
		boolean reject = false;
		PanasonicCameraParamChangeRequest[] pcca = null;


		switch (oid.toString()) {

		case OID_PAINT_SHUTTER_INFO_R:

			// The text is appended as is; an OSH reply comes back tagged alpha and is compared as
			// a string.
			msg = ("OSH:" + cur_value).getBytes();

			break;

		// Shutter mode can be set from either a Number or a String; both produce "OSA:90:"
		// followed by the value's text.
		case OID_PAINT_SHUTTER_MODE_R:
			msg = ("OSA:90:" + cur_value).getBytes();

			break;

		default:
			break;
		}

		if (msg!= null) {

			pcca = new PanasonicCameraParamChangeRequest[] {new PanasonicCameraParamChangeRequest(oid, 0, msg, ack, true, reject)}; 

		}

		return pcca;



	}


	// Parses a camera response and reports the matching parameter value to the device.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void processIncomingMessage(byte[] msgbytes, Device d) throws IOException, NumberFormatException
	{
		// Set only by an XSF reply and acted on after parsing, once progress has been counted.
		boolean reinitflag = false;

		try {


			String type = null;
			String paramdata = null;
			String param2 = null;

			// Stays _unknown_c unless a recognised type below assigns it.
			int datatype = _unknown_c;

			// An empty array skips all parsing but still falls through to the init-progress step
			// below.
			if (msgbytes.length > 0) {

				String oidname = null;
				// Decoded with the platform default charset, the same one the getBytes() calls use
				// when building requests.
				String msgStr = new String(msgbytes);
				// All three matchers are built up front but tried in order: the colon form first,
				// then the bare three-character form, then the message form.
				Matcher _responseMatcher = _responsePattern.matcher(msgStr);
				Matcher _altResponseMatcher = _altResponsePattern.matcher(msgStr);
				Matcher _messageResponseMatcher = _messageResponsePattern.matcher(msgStr);

				if (_responseMatcher.find()) {

					type = _responseMatcher.group(1);
					paramdata = _responseMatcher.group(2);
					param2 = _responseMatcher.group(3);

					// log every matched response
					Param responseTestParam = d.getParam(OIDUtils.getFrom(OID_CMD_RESP));
					// Every colon-form reply, known or not, is first reported as its matched text
					// onto the command-response parameter.
					responseTestParam.setValue(d, _responseMatcher.group(0), Param.UpdateType.Report);		


					switch (type) {

					case "DCB":
					case "OBR":
						oidname = OID_PAINT_MODE_BARS_R;
						datatype = _numeric_c;
						break;

					case "DUS":
					case "OUS":
						oidname = OID_PAINT_MENUS_ONSCREEN_R;
						datatype = _numeric_c;
						break;

					// The data of an ER3 reply names the failed command. For OAS or OWS the
					// matching status parameter becomes NG, and the trigger parameter still reads
					// 1, as it does after success.
					case "ER3":
						switch (paramdata) {
						case "OAS":
							{
								Param pp = d.getParam(OIDUtils.getFrom(OID_PAINT_WHITEBALANCE_ABB_STATUS_R));
								pp.setValue(d, ABB_AWB_NG_STRING, 0, Param.UpdateType.Report);
								oidname = OID_PAINT_WHITEBALANCE_ABB_R;
								paramdata = ABB_AWB_COMPLETE;
								datatype = _numeric_c;
							}
							break;
						case "OWS":
							{
								Param pp = d.getParam(OIDUtils.getFrom(OID_PAINT_WHITEBALANCE_AWB_STATUS_R));
								pp.setValue(d, ABB_AWB_NG_STRING, 0, Param.UpdateType.Report);
								oidname = OID_PAINT_WHITEBALANCE_AWB_R;
								paramdata = ABB_AWB_COMPLETE;
								datatype = _numeric_c;
							}
							break;
						default:
							break;
						}
						break;

					case "OAW":
						{
							oidname = OID_PAINT_WHITEBALANCE_LEVEL_R;
							// Parsed as decimal. A non-numeric value throws NumberFormatException,
							// which this method does not catch, so parsing stops and progress is
							// not counted.
							int td = Integer.parseInt(paramdata);
							// a reply to our own query reports modes 1 and 2 one lower
							if (_awcQueryActive && (td == 1 || td == 2)) {
								td++;
							}
							// Cleared on every OAW reply, so only the first reply after a QAW
							// query is shifted. With the flag set, "OAW:1" reports 2, "OAW:2"
							// reports 3 and "OAW:0" stays 0; without it, "OAW:1" reports 1.
							_awcQueryActive = false;
							paramdata = Integer.toString(td);
							datatype = _numeric_c;
						}
						break;

					case "OBI":
						oidname = OID_PAINT_SHADING_BLUEGAIN_R;
						// Hex is converted to decimal text here so the numeric branch can parse
						// it: "OBI:12C" is reported as 300.
						paramdata = Integer.toString(Integer.parseInt(paramdata, 16));
						datatype = _numeric_c;
						break;
					case "OBP":
						oidname = OID_PAINT_SHADING_BLUEPED_R;
						paramdata = Integer.toString(Integer.parseInt(paramdata, 16));
						datatype = _numeric_c;
						break;
					case "ODT":
						oidname = OID_PAINT_MODE_DETAIL_R;
						datatype = _numeric_c;
						break;
					case "OFT":
						oidname = OID_PAINT_FILTER_NDRATIO_R;
						datatype = _numeric_c;
						break;
					case "OGS":
						oidname = OID_PAINT_CAMERAGAIN_GAINLEVEL_R;
						datatype = _hex_c;
						break;
					case "OID":
						oidname = OID_CAMERA_MODEL;
						paramdata = _responseMatcher.group(2);
						datatype = _alpha_c;
						break;
					case "ORI":
						oidname = OID_PAINT_SHADING_REDGAIN_R;
						paramdata = Integer.toString(Integer.parseInt(paramdata, 16));
						datatype = _numeric_c;
						break;
					case "ORP":
						oidname = OID_PAINT_SHADING_REDPED_R;
						paramdata = Integer.toString(Integer.parseInt(paramdata, 16));
						datatype = _numeric_c;
						break;
					case "ORS":
						oidname = OID_PAINT_SHADING_AUTOIRIS_R;
						// Round-tripping through parseInt normalises the text, so "ORS:01" is
						// reported as 1.
						paramdata = Integer.toString(Integer.parseInt(paramdata));
						datatype = _numeric_c;
						break;
					case "ORV":
						oidname = OID_PAINT_SHADING_IRIS_R;
						paramdata = Integer.toString(Integer.parseInt(paramdata, 16));
						datatype = _numeric_c;
						break;

					case "OSA":
						// The map gives the default OID; getOidFromOSA, called twice here,
						// overrides it for mode-dependent codes such as 91.
						oidname = OSAOidMap.get(paramdata);
						if (getOidFromOSA(paramdata, d) != null) // value dependent on mode
							oidname = getOidFromOSA(paramdata, d);

						// unknown OSA sub-commands are ignored
						if (oidname == null || param2 == null) {
							return;
						}
						// The value of an OSA reply is its third field; for "OSA:30:1A" that is
						// "1A".
						paramdata = param2;
						datatype = _alpha_c;

						// A trial hex parse picks the type. "1A" parses and is later reported as
						// 26, while a value that fails the parse, including an empty one, stays
						// alpha and is compared as text; the failure is only printed.
						try {
							Integer.parseInt(paramdata, 16);
							datatype = _hex_c;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						break;

					case "OSF":
						oidname = OID_PAINT_SCENEFILES_R;
						// Scene numbers are reported one higher than received, so "OSF:0" becomes
						// 1.
						paramdata = Integer.toString(Integer.parseInt(paramdata) + 1);
						datatype = _numeric_c;
						break;
					case "OSH":
						oidname = OID_PAINT_SHUTTER_INFO_R;
						datatype = _alpha_c;
						break;
					case "OTP":
						oidname = OID_PAINT_SHADING_MASTERBLACK_R;
						paramdata = Integer.toString(Integer.parseInt(paramdata, 16));
						datatype = _numeric_c;
						break;
					case "XSF":
						oidname = OID_PAINT_SCENEFILES_R;
						// Reported like OSF but without the offset.
						reinitflag = true;
						datatype = _numeric_c;
						break;

					default:
						break;
					}
				}
				else if (_altResponseMatcher.find()) {  // 3 bytes

					// Only OAS and OWS are recognised here; each marks its status parameter OK and
					// reports its trigger parameter as complete.
					type = _altResponseMatcher.group(1);
					switch (type) {
					case "OAS":
						{
							Param pp = d.getParam(OIDUtils.getFrom(OID_PAINT_WHITEBALANCE_ABB_STATUS_R));
							pp.setValue(d, ABB_AWB_OK_STRING, 0, Param.UpdateType.Report);
							oidname = OID_PAINT_WHITEBALANCE_ABB_R;
							paramdata = ABB_AWB_COMPLETE;
							datatype = _numeric_c;
						}
						break;
					case "OWS":
						{
							Param pp = d.getParam(OIDUtils.getFrom(OID_PAINT_WHITEBALANCE_AWB_STATUS_R));
							pp.setValue(d, ABB_AWB_OK_STRING, 0, Param.UpdateType.Report);
							oidname = OID_PAINT_WHITEBALANCE_AWB_R;
							paramdata = ABB_AWB_COMPLETE;
							datatype = _numeric_c;
						}
						break;

					default:
						break;

					}


				}
				else if (_messageResponseMatcher.find()) {

					// Only an OID reply is used here; its whole data is taken as the camera model
					// text.
					type = _messageResponseMatcher.group(1);
					paramdata = _messageResponseMatcher.group(2);
					datatype = _alpha_c;
					
					switch (type) {
					
					case "OID":
						oidname = OID_CAMERA_MODEL;
						break;
					default:
						break;
					}


					
				}

				// Nothing is reported when no type matched or the device has no parameter for the
				// OID.
				if (oidname != null) {
					Param p = d.getParam(OIDUtils.getFrom(oidname));

					if (p != null) {		

						// The float DRS-off gamma parameter bypasses datatype and is decoded as
						// hundredths.
						if(oidname.equals(OID_PAINT_GAMMA_MASTER_DRSOFF_F_R)) {


							// float-valued parameter
							if(p.getType() == 6) {
								// If reading the current value or the hex parse throws, the trace
								// is printed and the zero defaults are used, so a failed parse
								// reads as 0.0.
								float curval = 0;
								int dataval = 0;
								try {
									curval = ((Number)p.getValue(0)).floatValue();
									dataval = Integer.parseInt(paramdata, 16);
								} catch (Exception ex){
									ex.printStackTrace();
								}


								// "32" parses to 50 and becomes 0.5. The parameter is updated, as
								// a SetResponse, only when this differs from the stored float.
								float f_dataval = (float)dataval / 100;  //only 2 decimal places...
								if (curval != f_dataval) {
									p.setValue(d, f_dataval, Param.UpdateType.SetResponse);
								}
							}
						} else if(paramdata != null){


							// Decimal path: a report is issued only when the reply value differs
							// from the parameter's current integer value, and non-numeric data
							// throws NumberFormatException out of the method.
							if (datatype == _numeric_c) {
								int curval = ((Number)p.getValue(0)).intValue();
								int dataval = Integer.parseInt(paramdata);

								if (curval != dataval) {
									p.setValue(d, dataval, 0, Param.UpdateType.Report);
								}

							} else if (datatype == _alpha_c) {
								// Text path: string equality against the parameter's current text
								// decides whether to report.
								String curval = p.getValueAsString();
								if (!curval.equals(paramdata))
									p.setValue(d, paramdata, 0, Param.UpdateType.Report);



							} else if (datatype == _hex_c) {
								// Hex path: a parse failure is printed and leaves the zero
								// defaults, so a failed parse compares as 0.
								int curval = 0;
								int dataval = 0;
								try {
								
								curval = ((Number)p.getValue(0)).intValue();
								dataval = Integer.parseInt(paramdata, 16);
								
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (curval != dataval) {
									// The hex value is reported as decimal text through the String
									// overload, so "1A" is stored from the text "26".
									p.setValue(d, Integer.toString(dataval), Param.UpdateType.Report);
								}

							}
						}

					}
				}

			}


		} catch (ParameterEncodingException e) {

			// Encoding failures from setValue surface as IOException, which also skips the
			// progress and reinit steps below.
			throw new IOException(e);

		}

		// Each message that reaches this point advances the device's init progress while the
		// device reports it is initializing, whether or not the message matched a parameter. The
		// early return for an unknown OSA code skips this step.
		if (d instanceof PanasonicCameraDevice) {

			PanasonicCameraDevice pcd = (PanasonicCameraDevice)d;
			if (pcd.isInitializing()) {
				pcd.incrementInitProgress();
			}
		}
		
		// Marks the device as reinitializing after the scene-file change has been reported; an
		// encoding failure here is only printed.
		if (reinitflag) {
			Param p;
			p = d.getParam(OIDUtils.getFrom(ProtocolParamAdapter.OID_CONFIG_STATUS));
			try {
				p.setValue(d, INIT_STATE_REINITIALIZING, 0, Param.UpdateType.SetResponse);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Resolves OSA codes whose parameter depends on device state, and only code 91 is handled. It
	 * picks the video ratio parameter when the menu-mode parameter equals MENU_MODE_VIDEO (0), and
	 * the film one for any other value. Every other code returns null, leaving the OSAOidMap
	 * result in place.
	 */
	@SuppressWarnings("rawtypes")
	protected String getOidFromOSA(String paramdata, Device d) {
		String oidname = null;

		switch (paramdata) 
		{
		case "91":  //shutter...
			Param p;
			p = d.getParam(OIDUtils.getFrom(OID_PAINT_MODE_MENU_R));
			if (((Number)p.getValue(0)).intValue() == MENU_MODE_VIDEO) {
				oidname = OID_PAINT_SHUTTER_RATIO_R;

			} else {
				oidname = OID_PAINT_SHUTTER_RATIO_FILM_R;
			}

			break;
		}

		return oidname;
	}


	//=========================================//
	//Startup and Initialization

	public boolean connectToPaintBox() {

		// Reports success unconditionally without opening any connection.
		return true;  // default just returns true;
	}

	/**
	 * True only when the config-status parameter holds INITIALIZING or REINITIALIZING. Any
	 * exception while reading it, including one from an absent parameter, is printed and yields
	 * false.
	 */
	@SuppressWarnings("rawtypes")
	public boolean _isInitializing(Device d) {
		boolean retval = false;

		Param p;
		p = d.getParam(OIDUtils.getFrom(OID_CONFIG_STATUS));

		try {
			int initstate = ((Number)p.getValue(0)).intValue();

			if (p != null && (
					initstate == INIT_STATE_INITIALIZING ||
					initstate == INIT_STATE_REINITIALIZING)) {

				retval = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Adds INIT_PROGRESS_STEP to the current progress and writes the sum back through
	 * updateInitProgress, so 48 becomes 50. The sum is not capped: starting from 0, calls past the
	 * fiftieth take it above 100. Does nothing when the device lacks the progress parameter.
	 */
	@SuppressWarnings("rawtypes")
	public void incrementInitProgress(Device d) {
		Param p;
		p = d.getParam(OIDUtils.getFrom(OID_INIT_PROGRESS));

		if (p != null) {
			int curval = ((Number)p.getValue(0)).intValue();
			curval += INIT_PROGRESS_STEP;
			updateInitProgress(d, curval);            
		}
	}

	/**
	 * Writes an absolute progress value as a Report; a missing parameter is skipped and an
	 * encoding failure is only printed.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateInitProgress(Device d,int newval) {
		Param p;
		p = d.getParam(OIDUtils.getFrom(OID_INIT_PROGRESS));

		if (p != null) {
			try {
				p.setValue(d, newval, 0, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}   
	}

	//===================================//
	//message handlers
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void updateMenuLock(PanasonicCameraParamChangeRequest req, PanasonicCameraDevice d) {


		// Takes the single value byte that the numeric lock request places in its message;
		// widening the byte to int keeps 1 as 1.
		int lockval = req.getMessageBytes()[0];	// 0 = unlock; 1 = lock.

		Param p = d.getParam(OIDUtils.getFrom(OID_PAINT_MENUS_LOCK_R));

		try {
			p.setValue(d, lockval, 0, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}


	public void updateSDIConstraints(int sdi_selection, PanasonicCameraDevice d) {}


	/**
	 * Gates menu requests on the lock parameter. A request whose fifth byte is '1' is refused
	 * while the lock is held; otherwise it takes the lock by setting it to MENU_LOCK_ENABLE.
	 * Requests with no fifth byte, or any other character there, pass without touching the lock,
	 * and a device without the lock parameter allows everything.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean validateMenuMessage(PanasonicCameraParamChangeRequest req, PanasonicCameraDevice d) {

		boolean retval = true;

		Param ml = d.getParam(OIDUtils.getFrom(ProtocolParamAdapter.OID_PAINT_MENUS_LOCK_R));
		if (ml == null) return retval;
		int lockval = ((Number)ml.getValue(0)).intValue();

		// Defaults to '0', so messages shorter than five bytes count as not enabling.
		byte enableval = '0';
		byte[] msg = req.getMessageBytes();

		// "DUS:1" is five bytes long, so its index-4 byte '1' is read; "QUS" is too short and
		// keeps the default.
		if (msg.length > 4) {
			enableval = req.getMessageBytes()[MENU_ENABLE_MSG_PARAM_INDEX];
		}

		// Compared as the character '1', byte 49, not the number 1.
		if (enableval == (byte)'1') {
			// a menu enable is only allowed while the menu lock is released
			if (lockval != MENU_LOCK_DISABLE) {
				retval = false;
			} else {
				// take the lock for this menu access
				try {
					ml.setValue(d, MENU_LOCK_ENABLE, 0, Param.UpdateType.SetResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		return retval;
	}


}
