/*
 * Adapts the Panasonic camera protocol for the UB300 model. It narrows parameter constraints,
 * lists the parameters to query at startup, turns OID reads and writes into short text commands
 * such as QSG:4A or OSG:4A:80, and parses replies back into parameter values. Static tables map
 * each reply's command family and sub-code to an OID, and anything the tables or switches here do
 * not cover falls through to the base adapter. One shared instance is built for the first device
 * it is given; its constructor swaps the constraints and then forces the gamma enable control.
 * Incoming replies pass through the pattern matchers, the OID tables, getDataType and a per-OID
 * update, and each message that finishes here without returning early or throwing then advances
 * the device's init progress.
 */
package com.tallarix.camera.panasonic.device;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.IOException;
import java.util.regex.Matcher;

/** Protocol parameter adapter for the UB300 camera.
 *
 */
public class UB300ProtocolParamAdapter extends ProtocolParamAdapter
{	
    ///---extra constraints
    /** minimum valid master black value */
    public static final int UB300_MBLACK_MIN = 29;
    /** maximum valid master black value */
    public static final int UB300_MBLACK_MAX = 227;
    
    /** base offset for Gain red and blue OSG params */
    public static final int UB300_GAINPED_OFFSET = 1898;
    /** illegal value threshold */
    public static final int UB300_ILLEGAL_VAL = 65536;
    
    /** default SDI format used for the initial shutter constraints */
    public static final int SDI_DEFAULT_FORMAT = 0;
    
    /**
     * Value reported on OID_PAINT_MODE_DETAIL_FREQ_R when an ER3 reply follows a last sent OSA:34
     * command; processIncomingMessage parses it as a decimal int because that path sets the
     * numeric data type.
     */
    protected static final String UB300_HACK_PEAKFREQ_MAX_STR = "4";
    
    /**
     * Parameters queried during camera initialization, in this order. GetInitCommandList returns
     * this array itself, so writing into the returned array changes the list for every later call.
     */
    protected final InitCameraCommand[] UB300CameraInitCommands =
    {
    		/*commands queried on camera initialization*/
    		new InitCameraCommand("paint.menus.onscreen"),
    		new InitCameraCommand("paintbox.bars.on"),
    		new InitCameraCommand("paintbox.scene.load_selection"),
    			
    		new InitCameraCommand("paintbox.detail.on"),
    		new InitCameraCommand("paintbox.detail.source"),
    		new InitCameraCommand("paintbox.detail.level"),
    		new InitCameraCommand("paint.mode.detail.level.high"),
    		new InitCameraCommand("params.detail.level.clip"), //OSG:40
    		new InitCameraCommand("paintbox.detail.frequency"),//OSG:30
    		new InitCameraCommand("params.detail.level.plus"),
    		new InitCameraCommand("params.detail.level.minus"),
    			
    		new InitCameraCommand("paintbox.gamma.on"),
    		new InitCameraCommand("params.gamma.drsenable",0), //OSA:0D:0
    		new InitCameraCommand("paintbox.gamma.black.on"),
    		new InitCameraCommand("paintbox.gamma.r"), //OSI:35
    		new InitCameraCommand("paintbox.gamma.b"), //OSI:36
    		new InitCameraCommand("paintbox.gamma.total"), //OSI:34
    		new InitCameraCommand("params.gamma.total.drsoff.float"), //OSI:34
    		new InitCameraCommand("paintbox.gamma.black.r"),
    		new InitCameraCommand("paintbox.gamma.black.b"),
    		new InitCameraCommand("paintbox.gamma.m_black"),
    			
    		new InitCameraCommand("paintbox.knee.on"),
    		new InitCameraCommand("paintbox.knee.slope.r"),
    		new InitCameraCommand("paintbox.knee.slope.b"),
    		new InitCameraCommand("paintbox.knee.r"),
    		new InitCameraCommand("paintbox.knee.b"),
    		new InitCameraCommand("paintbox.knee.auto"),
    		new InitCameraCommand("params.knee.auto.point"),
    			
    		new InitCameraCommand("paintbox.knee.total"),
    		new InitCameraCommand("paintbox.knee.slope.total"),
    		new InitCameraCommand("params.knee.total.film"),
    		new InitCameraCommand("params.knee.slope.total.film"),
    		
            new InitCameraCommand("paintbox.shutter.mode"),//OSG:5A:0, OSG:5A:1
            new InitCameraCommand("paintbox.shutter.ena"),//OSG:59
            new InitCameraCommand("paintbox.shutter.preset"),
            new InitCameraCommand("paint.display.format"),
    		
    		new InitCameraCommand("paintbox.mastergain.mode"),
    		new InitCameraCommand("paintbox.nd_filter"),
            new InitCameraCommand("paintbox.black.master_black"), //OSG:4A   			
    		new InitCameraCommand("paintbox.black.r"), //OSG:4C
    		new InitCameraCommand("paintbox.black.b"), //OSG:4E
            new InitCameraCommand("params.autoiris.on"),
            new InitCameraCommand("paintbox.iris.control"),
            new InitCameraCommand("paintbox.whitebalance.gain.r"), //OSG:39
            new InitCameraCommand("paintbox.whitebalance.gain.b") //OSG:3A    			
    };
    
    /**
     * Maps the sub-code of an OSG reply (the response pattern's second group) to the OID it
     * updates. A sub-code missing here leaves the reply's OID null, so processIncomingMessage
     * changes no parameter for it, though it still updates params.util.cmdresp.
     */
    protected static final java.util.Map<String,String> OSGOidMap = new java.util.HashMap<String,String>();
    static
    {
        OSGOidMap.put("4A", "paintbox.black.master_black");
        OSGOidMap.put("39", "paintbox.whitebalance.gain.r");
        OSGOidMap.put("3A", "paintbox.whitebalance.gain.b");
        OSGOidMap.put("4C", "paintbox.black.r");
        OSGOidMap.put("4E", "paintbox.black.b"); 
        OSGOidMap.put("5D", "paintbox.shutter.preset");
        OSGOidMap.put("40", "params.detail.level.clip");
        OSGOidMap.put("30", "paintbox.detail.frequency");
        // A sub-code can name a different OID in another command family: 35 here is
        // detail.frequency.v but paintbox.gamma.r in OSIOidMap, so each lookup must use the table
        // for the reply's family.
        OSGOidMap.put("35", "paintbox.detail.frequency.v");
        OSGOidMap.put("86", "paintbox.gamma.mode");
        OSGOidMap.put("5A", "paintbox.shutter.mode");
        OSGOidMap.put("59", "paintbox.shutter.ena");
        OSGOidMap.put("32", "paint.mode.detail.level.v");
    }
    
    /**
     * Sub-codes of OSD replies; noise suppression is the only entry for this family.
     */
    protected static final java.util.Map<String,String> OSDOidMap = 
            new java.util.HashMap<String,String>();
    static
    {
        OSDOidMap.put("22", "paintbox.detail.noisesupp");
    }
    
    /**
     * Sub-code 34 maps only to the float gamma total, so a QSI:34 reply updates
     * params.gamma.total.drsoff.float and never paintbox.gamma.total. Codes 37 and 38 map to the
     * step OIDs, so their echoes find a param, which processIncomingMessage then skips.
     */
    protected static final java.util.Map<String,String> OSIOidMap = 
            new java.util.HashMap<String,String>();
    static
    {        
        OSIOidMap.put("34", "params.gamma.total.drsoff.float");
        OSIOidMap.put("35", "paintbox.gamma.r");
        OSIOidMap.put("36", "paintbox.gamma.b");
        OSIOidMap.put("37", "paintbox.gamma.total.inc");  
        OSIOidMap.put("38", "paintbox.gamma.total.dec");  
    }
    
    /**
     * OSA sub-codes handled by this adapter. An OSA reply whose sub-code is absent is passed
     * unchanged to the base adapter's processIncomingMessage.
     */
    protected static final java.util.Map<String,String> UB300OSAOidMap = 
            new java.util.HashMap<String,String>();
    static
    {        
        UB300OSAOidMap.put("24", "paintbox.knee.slope.total");  
        UB300OSAOidMap.put("25", "params.knee.slope.total.film");
        UB300OSAOidMap.put("87", "paint.display.format");
    }
    
    /**
     * Range constraints swapped onto the device's params by replaceConstraints. The objects are
     * shared statics, so the precision set there is written into these same instances.
     */
    protected static final java.util.Map<String,ConstraintIntRange> UB300IntConstraints = 
            new java.util.HashMap<String,ConstraintIntRange>();
    static
    {        
        // The first two bounds reuse UB300_MBLACK_MIN and UB300_MBLACK_MAX, the same limits
        // adjustOutgoingDataValue clamps to before sending OSG:4A, so changing a constant moves
        // both the constraint and the clamp.
        UB300IntConstraints.put("paintbox.black.master_black", new ConstraintIntRange( UB300_MBLACK_MIN, UB300_MBLACK_MAX, -99, 99, 1 )); 
        UB300IntConstraints.put("paintbox.gamma.r", new ConstraintIntRange( 53, 203, -75, 75, 1 ));  
        UB300IntConstraints.put("paintbox.gamma.b", new ConstraintIntRange( 53, 203, -75, 75, 1 ));  
        UB300IntConstraints.put("paintbox.gamma.black.r", new ConstraintIntRange( 108, 148, -20, 20, 1 ));  
        UB300IntConstraints.put("paintbox.gamma.black.b", new ConstraintIntRange( 108, 148, -20, 20, 1 ));        
        UB300IntConstraints.put("paintbox.gamma.m_black", new ConstraintIntRange( 80, 176, -48, 48, 1 ));
        UB300IntConstraints.put("paintbox.knee.slope.total", new ConstraintIntRange( 0, 199, 0, 199, 1 ));
        UB300IntConstraints.put("paintbox.black.r", new ConstraintIntRange( 1248, 2848, -800, 800, 1 ));
        UB300IntConstraints.put("paintbox.black.b", new ConstraintIntRange( 1248, 2848, -800, 800, 1 ));
        UB300IntConstraints.put("paintbox.whitebalance.gain.r", new ConstraintIntRange( 1048, 3048, -1000, 1000, 1 ));
        UB300IntConstraints.put("paintbox.whitebalance.gain.b", new ConstraintIntRange( 1048, 3048, -1000, 1000, 1 ));
        UB300IntConstraints.put("paintbox.knee.total", new ConstraintIntRange( 74, 194, 80, 110, 1 ));  
        
    }
    
    protected static final java.util.Map<String, ConstraintFloatRange> UB300FloatConstraints =
            new java.util.HashMap<String,ConstraintFloatRange>();
    static
    {
        // Float constraint for the gamma total read from QSI:34 replies. processIncomingMessage
        // turns the hex reply into this float by dividing by 10000, so 0x1388 = 5000 becomes 0.5.
        UB300FloatConstraints.put("params.gamma.total.drsoff.float", new ConstraintFloatRange( 0.15f, 0.75f, 0.15f, 0.75f, 0.001f, 3 ));
    }
    
    /**
     * These replace a device constraint only where it is already a ConstraintIntChoice. The
     * shutter preset list is not here because it depends on the SDI format and is set by
     * updateSDIConstraints.
     */
    protected static final java.util.Map<String,ConstraintIntChoice> UB300ChoiceConstraints = 
            new java.util.HashMap<String,ConstraintIntChoice>();
    static
    {
        UB300ChoiceConstraints.put("paintbox.shutter.mode", new ConstraintIntChoice( new NamedChoice[]{new NamedChoice(0, "Shutter"),new NamedChoice(1, "Sync")}));            
        UB300ChoiceConstraints.put("paintbox.detail.source", new ConstraintIntChoice( new NamedChoice[]
        		{new NamedChoice(0, "(G+R)/2"), new NamedChoice(1, "(G+B)/2"),
        			new NamedChoice(2, "(2G+B+R)/4"), new NamedChoice(3, "(3G+R)/4"),
        		new NamedChoice(4, "R"), new NamedChoice(5, "G")}) );      
        UB300ChoiceConstraints.put("paintbox.scene.load_selection", new ConstraintIntChoice( new NamedChoice[]
        		{new NamedChoice(0, "Current"), new NamedChoice(1, "Scene 1"),
        			new NamedChoice(2, "Scene 2"), new NamedChoice(3, "Scene 3"),
        		new NamedChoice(4, "Scene 4"), new NamedChoice(5, "Scene 5"), 
        		new NamedChoice(6, "Scene 6"), new NamedChoice(7, "Scene 7"), new NamedChoice(8, "Scene 8")  }) );
    }
    
    /** shutter preset choices, keyed by SDI format */
    protected static final java.util.Map<Integer,ConstraintIntChoice> UB300ShutterChoiceConstraints = 
            new java.util.HashMap<Integer,ConstraintIntChoice>();
    /**
     * Preset choice lists shared between several SDI formats; all four finals are assigned once in
     * the static block below, which also fills the format map.
     */
    protected static final ConstraintIntChoice ShutterChoice5994;
    protected static final ConstraintIntChoice ShutterChoice50;
    protected static final ConstraintIntChoice ShutterChoice2997;
    protected static final ConstraintIntChoice ShutterChoice25;
    static
    {
    	// Shared by formats 0, 1, 3, 4, 11, 16 and 18; its codes run from 4 to 17.
    	ShutterChoice5994 = new ConstraintIntChoice( new NamedChoice[]{
    			new NamedChoice(4, "1/100"),new NamedChoice(5, "1/120"), 
    			new NamedChoice(6, "1/125"), new NamedChoice(7, "1/250"), 
    			new NamedChoice(8, "1/500"), new NamedChoice(9, "1/1000"), 
    			new NamedChoice(10, "1/1500"), new NamedChoice(11, "1/2000"),
    			
    			new NamedChoice(12, "180.0 deg"),
    			new NamedChoice(13, "172.8 deg"),
    			new NamedChoice(14, "144.0 deg"), new NamedChoice(15, "120.0 deg"),
    			new NamedChoice(16, "90.0 deg"), new NamedChoice(17, "45.0 deg")} );

    	// Shared by formats 2, 5, 13, 17 and 19; codes 0, 1, 3 and 5 are absent.
    	ShutterChoice50 = new ConstraintIntChoice( new NamedChoice[]{
    			new NamedChoice(2, "1/50"), new NamedChoice(4, "1/100"), 
    			new NamedChoice(6, "1/125"), new NamedChoice(7, "1/250"), 
    			new NamedChoice(8, "1/500"), new NamedChoice(9, "1/1000"), 
    			new NamedChoice(10, "1/1500"), new NamedChoice(11, "1/2000"),
    			
    	        new NamedChoice(12, "180.0 deg"),
    	        new NamedChoice(13, "172.8 deg"),
    	        new NamedChoice(14, "144.0 deg"), new NamedChoice(15, "120.0 deg"),
    	        new NamedChoice(16, "90.0 deg"), new NamedChoice(17, "45.0 deg")} );

    	// Shared by formats 6, 7, 12 and 20; this is the only list with every code from 0 to 17.
    	ShutterChoice2997 = new ConstraintIntChoice( new NamedChoice[]{
    			new NamedChoice(0, "1/48"), new NamedChoice(1, "1/50"),
    			new NamedChoice(2, "1/50"), new NamedChoice(3, "1/96"),
    			new NamedChoice(4, "1/100"), new NamedChoice(5, "1/120"), 
    			new NamedChoice(6, "1/125"), new NamedChoice(7, "1/250"), 
    			new NamedChoice(8, "1/500"), new NamedChoice(9, "1/1000"), 
    			new NamedChoice(10, "1/1500"), new NamedChoice(11, "1/2000"),
    			
    	        new NamedChoice(12, "180.0 deg"),
    	        new NamedChoice(13, "172.8 deg"),
    	        new NamedChoice(14, "144.0 deg"), new NamedChoice(15, "120.0 deg"),
    	        new NamedChoice(16, "90.0 deg"), new NamedChoice(17, "45.0 deg")} );

    	// Shared by formats 8, 9, 10, 14, 21 and 22; it matches ShutterChoice2997 except that code
    	// 5 is absent.
    	ShutterChoice25 = new ConstraintIntChoice( new NamedChoice[]{
    			new NamedChoice(0, "1/48"), new NamedChoice(1, "1/50"),
    			new NamedChoice(2, "1/50"), new NamedChoice(3, "1/96"),
    					new NamedChoice(4, "1/100"), 
    					new NamedChoice(6, "1/125"), new NamedChoice(7, "1/250"), 
    			new NamedChoice(8, "1/500"), new NamedChoice(9, "1/1000"), 
    			new NamedChoice(10, "1/1500"), new NamedChoice(11, "1/2000"),
    			
    	        new NamedChoice(12, "180.0 deg"),
    	        new NamedChoice(13, "172.8 deg"),
    	        new NamedChoice(14, "144.0 deg"), new NamedChoice(15, "120.0 deg"),
    	        new NamedChoice(16, "90.0 deg"), new NamedChoice(17, "45.0 deg")} );
    	        		

    	// Keys are the SDI format numbers passed to updateSDIConstraints. Format 15 and any number
    	// outside 0 to 22 have no entry, so for them updateSDIConstraints leaves the preset
    	// choices alone and sends no query.
    	UB300ShutterChoiceConstraints.put(0, ShutterChoice5994);
    	UB300ShutterChoiceConstraints.put(1, ShutterChoice5994);
    	UB300ShutterChoiceConstraints.put(2, ShutterChoice50);
    	UB300ShutterChoiceConstraints.put(3, ShutterChoice5994);
    	UB300ShutterChoiceConstraints.put(4, ShutterChoice5994);
    	UB300ShutterChoiceConstraints.put(5, ShutterChoice50);
    	UB300ShutterChoiceConstraints.put(6, ShutterChoice2997);
    	UB300ShutterChoiceConstraints.put(7, ShutterChoice2997);
    	UB300ShutterChoiceConstraints.put(8, ShutterChoice25);
    	UB300ShutterChoiceConstraints.put(9, ShutterChoice25);
    	UB300ShutterChoiceConstraints.put(10, ShutterChoice25);
    	UB300ShutterChoiceConstraints.put(11, ShutterChoice5994);
    	
    	UB300ShutterChoiceConstraints.put(12, ShutterChoice2997);
    	UB300ShutterChoiceConstraints.put(13, ShutterChoice50);
    	UB300ShutterChoiceConstraints.put(14, ShutterChoice25);
    	
    	UB300ShutterChoiceConstraints.put(16, ShutterChoice5994);
    	UB300ShutterChoiceConstraints.put(17, ShutterChoice50);
    	UB300ShutterChoiceConstraints.put(18, ShutterChoice5994);
    	UB300ShutterChoiceConstraints.put(19, ShutterChoice50);
    	
    	UB300ShutterChoiceConstraints.put(20, ShutterChoice2997);
    	UB300ShutterChoiceConstraints.put(21, ShutterChoice25);
    	UB300ShutterChoiceConstraints.put(22, ShutterChoice25);

    }
    
    /**
     * Supplies the UB300 list in place of the base adapter's, so initialization queries the
     * entries of UB300CameraInitCommands.
     */
    @Override
    public InitCameraCommand[] GetInitCommandList() 
    {
        return UB300CameraInitCommands;
    }
  
    /**
     * Shared adapter, created lazily by getDerivedInstance and never replaced afterwards.
     */
    private static UB300ProtocolParamAdapter instance=null;
    
    /**
     * Constraints are replaced before updateControls runs. Both act on the device passed here, so
     * only the first device given to getDerivedInstance receives this setup.
     */
    protected UB300ProtocolParamAdapter(Device device)
    {
        replaceConstraints(device);
        updateControls(device);
    }
    
    /** Returns the shared adapter, creating it for the first device requested. */
    public static UB300ProtocolParamAdapter getDerivedInstance(Device device)
    {
        // Once the instance exists, every later call returns it and ignores its argument, so
        // constraint replacement is not repeated for other devices.
        if(instance==null)
            instance = new UB300ProtocolParamAdapter( device );
        
        return instance;
    }
    
    /**
     * Swaps in the UB300 constraints for each OID found on the device, then installs the default
     * SDI format's shutter presets. A param that is missing, or whose current constraint has a
     * different class, is left as it is. The device must be a PanasonicCameraDevice, or the cast
     * near the end throws ClassCastException.
     */
    protected void replaceConstraints( Device device )
    {
        for ( java.util.Map.Entry<String,ConstraintIntRange> entry : UB300IntConstraints.entrySet() )
        {
            Param<?> resp = device.getParam(OIDUtils.getFrom(entry.getKey()) );
            if ( resp !=null && resp.getConstraint() instanceof ConstraintIntRange )
            {
                ConstraintIntRange oldConstraint=(ConstraintIntRange) resp.getConstraint();
                ConstraintIntRange newConstraint=entry.getValue();
                // Carries the device param's precision over to the new range. Because the new
                // constraint is a shared static object, this changes the instance held in
                // UB300IntConstraints.
                newConstraint.setRealPrecision(oldConstraint.getRealPrecision());
                
                resp.replaceConstraint( oldConstraint, newConstraint );          
            }
        }
        
        for ( java.util.Map.Entry<String,ConstraintFloatRange> entry : UB300FloatConstraints.entrySet() )
        {
            Param<?> resp = device.getParam(OIDUtils.getFrom(entry.getKey()) );
            if ( resp !=null && resp.getConstraint() instanceof ConstraintFloatRange )
            {
                ConstraintFloatRange oldConstraint=(ConstraintFloatRange) resp.getConstraint();
                ConstraintFloatRange newConstraint=entry.getValue();
                // Same precision carry-over as for the int ranges, written into the shared float
                // constraint.
                newConstraint.setRealPrecision(oldConstraint.getRealPrecision());
                
                resp.replaceConstraint( oldConstraint, newConstraint );          
            }
        }
        
        // Choice constraints carry no precision, so they are swapped with no adjustment.
        for ( java.util.Map.Entry<String,ConstraintIntChoice> entry : UB300ChoiceConstraints.entrySet() )
        {
            Param<?> resp = device.getParam(OIDUtils.getFrom(entry.getKey()) );
            if ( resp !=null && resp.getConstraint() instanceof ConstraintIntChoice )
            {
            	ConstraintIntChoice oldConstraint=(ConstraintIntChoice) resp.getConstraint();
            	ConstraintIntChoice newConstraint=entry.getValue();
                
                resp.replaceConstraint( oldConstraint, newConstraint );          
            }
        }
        
        PanasonicCameraDevice pcdevice = (PanasonicCameraDevice)device;
        // Starts with format 0, which maps to ShutterChoice5994, and this call also sends the
        // preset query through the device's command sender.
        updateSDIConstraints( SDI_DEFAULT_FORMAT, pcdevice ); 
    }
    /**
     * Sets params.gamma.drsenable to 1 as a SetResponse update, the same update type used for
     * camera replies, and then sets its access to 0. An encoding failure is printed and not
     * rethrown, so construction carries on.
     */
    protected void updateControls( Device device )
    {
        try 
        {
            Param<?> param = device.getParam(OIDUtils.getFrom("params.gamma.drsenable"));
            param.setValue( device, 1, 0, Param.UpdateType.SetResponse );
            param.setAccess( 0 );
        } catch (ParameterEncodingException pe) 
        {
            pe.printStackTrace();
        }
    }
    
    /**
     * When the format has a preset list, replaces the shutter preset param's choice constraint and
     * queries the preset again, sending the first message GetCommand builds. The query is sent
     * even if the device lacks the preset param. When the format has no list, nothing changes and
     * nothing is sent.
     */
    @Override
    public void updateSDIConstraints( int sdiformat, PanasonicCameraDevice device)
    {
    	//replace shutter preset choices for the SDI format
    	ConstraintIntChoice sdiconstraint = UB300ShutterChoiceConstraints.get(sdiformat);
        if(sdiconstraint != null)
        {
            Param<?> resp = device.getParam(OIDUtils.getFrom("paintbox.shutter.preset") );
            if ( resp != null && resp.getConstraint() instanceof ConstraintIntChoice )
            {
            	ConstraintIntChoice oldConstraint=(ConstraintIntChoice) resp.getConstraint();
            	
                resp.replaceConstraint( oldConstraint, sdiconstraint);
            }
        	CommandSender sender = device.getCommandSender();
        	sender.sendParamChange( new InitCameraCommand("paintbox.shutter.preset").GetCommand(this)[0] );
        }
    }
    
    @Override
    public void processIncomingMessage(byte[] inBytes, Device device) throws IOException, NumberFormatException
    {
        try 
        {
        	int curval;
        	int dataval;
            
            // An empty message skips all parsing but still reaches the init progress step at the
            // end.
            if ( inBytes.length > 0 )
            {
            	String cmd= null;
            	String data=null, data2=null;
            	String oid=null;
            	int datatype=_unknown_c;
            	// Decodes with the platform default charset; the three patterns come from the base
            	// adapter.
            	String inmsg = new String(inBytes);
    			Matcher matcher = _responsePattern.matcher(inmsg);
            	Matcher altMatcher = _altResponsePattern.matcher(inmsg);
            	Matcher msgMatcher = _messageResponsePattern.matcher(inmsg);
            	
            	// Error replies are only logged here, and parsing continues so that ER1 and ER3
            	// can be handled below.
            	if ( inmsg.startsWith("ER") || inmsg.startsWith("OWS") )
            		System.out.println("ERROR: " + inmsg);
            	
            	// As the OSG case uses them, group 1 is the command family, group 2 the sub-code
            	// looked up in the tables, and group 3 the value.
            	if ( matcher.find() )
            	{
            		cmd=matcher.group(1);
            		data=matcher.group(2);
            		data2=matcher.group(3);
    			
            		//EXTRA UPDATE FOR GENERIC CMD RESPONSE PARAM
            		Param<?> resp = device.getParam(OIDUtils.getFrom("params.util.cmdresp"));
            		
                     // Every reply matched here is published whole to params.util.cmdresp before
                     // dispatch, including replies later handed to the base adapter.
                     resp.setValue(device, matcher.group(0), Param.UpdateType.Report);

					switch(cmd)
					{
						// For OSG, OSI and OSD the sub-code picks the OID and the third group
						// becomes the value to parse. An unmapped sub-code leaves oid null, so no
						// param is updated.
						case "OSG": //oid = <OSG:xx> & data = <OSG:oid:data
							oid = OSGOidMap.get(data);
							data = data2;
							datatype = getDataType(oid,data);
	            			break;
					case "OSI":
							oid = OSIOidMap.get(data);
            				data = data2;
							datatype = getDataType(oid,data);
							break;
						case "OSD":
							oid = OSDOidMap.get(data);
							data = data2;
							datatype = getDataType(oid,data);
							break;
						case "OSA": // UB300 sub-commands, the others as the base adapter
							oid = UB300OSAOidMap.get(data);
							if (oid == null) {
								// Returning here, as on the other base-adapter paths that return,
								// skips the init progress step at the end of this method.
								super.processIncomingMessage(inBytes, device);
								return;
							}
							data = data2;
							datatype = getDataType(oid,data);
							break;
						// ER1 only logs the last command sent; oid stays null, so no param
						// changes.
						case "ER1":
							PanasonicCameraParamChangeRequest req = ((PanasonicCameraDevice)device).getCommandSender().LAST_PARAM_CHG_REQ;
							String lastcmd = new String(req.getMessageBytes());
							System.out.println( "--LASTCMD: " + lastcmd );
							break;
						// For ER3 the second group names a command family. Only OSA following a
						// last sent command that starts with OSA:34 sets a value; an OSA case with
						// any other last command leaves oid null.
						case "ER3":
							switch(data)
							{
								case "OSA":
									PanasonicCameraParamChangeRequest req2 = ((PanasonicCameraDevice)device).getCommandSender().LAST_PARAM_CHG_REQ;
									String lastcmd2 = new String(req2.getMessageBytes());
									if( lastcmd2.startsWith("OSA:34") )
									{
										oid = OID_PAINT_MODE_DETAIL_FREQ_R;
										data=UB300_HACK_PEAKFREQ_MAX_STR;
										datatype=_numeric_c;
									}
									break;
								default: // ER3 to OAS/OWS as the base adapter
									super.processIncomingMessage(inBytes, device);
									return;
							}
							break;
						// Any other command is handled entirely by the base adapter.
						default:
							super.processIncomingMessage(inBytes, device);
							return;
					}
            	}
            	else if (altMatcher.find() || msgMatcher.find())
            	{
            		// The base adapter handles the other two reply forms, but this method does not
            		// return, so with oid still null only the init progress step below runs.
            		// msgMatcher is tried only when altMatcher finds nothing.
            		super.processIncomingMessage(inBytes, device);
            	}
               	
               	if ( oid != null )
               	{
					Param<?> param = device.getParam(OIDUtils.getFrom(oid));
					if ( param != null )
					{
						// The step OIDs are skipped because their echoes carry no value to store.
						// The gamma total OIDs take a hex value scaled to a float, and every other
						// OID is updated according to the data type chosen earlier.
						switch(oid)
						{
							case "paintbox.gamma.total.inc":
							case "paintbox.gamma.total.dec":
								break;
							case "paintbox.gamma.total":
							case "params.gamma.total.drsoff.float":
								  // For these OIDs, any other param type leaves the value
								  // unchanged.
								  if ( param.getType() == 6 ) // float-valued param
					                {
									float curval2=0.0f;
									int dataval2 = 0;
									try
									{
					                       curval2 = ((Number) param.getValue(0)).floatValue();
					                        dataval2 = Integer.parseInt(data, 16);
					                } 
									catch (Exception all)
									{
					                    all.printStackTrace();
					                    break; // keep the value the reply does not give
					                }
					                
									// Example: data 1388 parses to 5000 and gives 0.5f. The param
									// is set only when this is not exactly equal to the current
									// float.
									float f_dataval = dataval2/10000f;
					                if(curval2 != f_dataval)
					                	param.setValue(device, f_dataval, Param.UpdateType.SetResponse);
					            }
								break;
							default: //int, string or hex data
								// A null value leaves the param unchanged whatever the data type.
								if ( data != null )
								{
									// Only the ER3 path above chooses _numeric_c, since
									// getDataType returns hex or alpha. A non-decimal value here
									// throws NumberFormatException out of this method.
									if ( datatype == _numeric_c) //decimal int
									{
										curval = ((Number) param.getValue(0)).intValue();
										dataval = Integer.parseInt(data);

										if (curval != dataval )
												param.setValue(device, dataval, 0, Param.UpdateType.Report);
									}
									else if ( datatype == _alpha_c ) //string
									{
										// Strings are compared exactly, so any difference in case
										// also triggers an update.
										String curval2 = param.getValueAsString();
										if(!curval2.equals(data))
											param.setValue(device, data, 0, Param.UpdateType.Report);
									}
									else if ( datatype == _hex_c ) //hex
									{
										// Both are zeroed because the catch below does not return.
										// getDataType has already parsed data as hex, so a failure
										// here comes from reading the current value; that leaves
										// both at 0 and skips the update.
										curval = 0;
										dataval = 0;
										
										try
										{
								            curval = ((Number) param.getValue(0)).intValue();
								            dataval = Integer.parseInt(data, 16);
								        } 
										catch (Exception all)
										{
								            all.printStackTrace();
								        }
										
						                // The hex value is stored as its decimal string, so 80
						                // becomes "128", and only when it differs from the current
						                // int.
						                if ( curval != dataval )
						                	param.setValue(device, Integer.toString(dataval), 0, Param.UpdateType.Report);
									}
								}
						}
					}
			    }
	        }
        } catch (ParameterEncodingException e) {
            // Encoding failures are rethrown as IOException with the original as cause, which also
            // skips the init progress step.
            throw new IOException(e);
        }
        
        // Counts one init step for each message that reaches this point while the device is
        // initializing, empty and unparsed messages included.
        if ( device instanceof PanasonicCameraDevice )
        {
        	PanasonicCameraDevice pcd = (PanasonicCameraDevice) device;
        	if ( pcd.isInitializing() )
        		pcd.incrementInitProgress();        	
        }
    }
    
    /**
     * Returns _unknown_c when either input is null, _hex_c when data parses as a hex int, and
     * otherwise _alpha_c after printing the parse error. Any string of hex digits counts as hex,
     * so a reply of 10 is read as 16. A hex string too large for a signed int, such as FFFFFFFF,
     * falls to _alpha_c.
     */
    protected int getDataType(String oid, String data)
	{
		int datatype = _alpha_c;
		if ( oid==null || data==null )
			return _unknown_c;
		try
		{
            Integer.parseInt(data, 16);
            datatype = _hex_c;
		}
		catch(Exception all)
		{
			all.printStackTrace();
		}
		
		return datatype;
	}
    
	/**
	 * Query current parameter value from camera
	 * Overriding to add oid mapping
	 */
	@Override
	public PanasonicCameraParamChangeRequest[] getCameraMessageForParam(ObjectID oid)
    {
	    // Each listed OID maps to a fixed query string. The step OIDs and params.gamma.drsenable
	    // leave the switch with no bytes and get null, and any unlisted OID is built by the base
	    // adapter.
	    byte[] sendBytes = null;
	    boolean ack = true;
	    boolean reject = false;
	    
	    switch (oid.toString())
	    {
	        case "paintbox.gamma.total.inc":
            case "paintbox.gamma.total.dec":
                //no query
                break;
			// Both gamma total OIDs query QSI:34, and its OSI:34 reply is mapped only to the float
			// OID.
			case "paintbox.gamma.total":
			case "params.gamma.total.drsoff.float":
		        sendBytes = "QSI:34".getBytes();
			    break;
			case "paintbox.gamma.r":
			    sendBytes = "QSI:35".getBytes();
			    break;
			case "paintbox.gamma.b":
			    sendBytes = "QSI:36".getBytes();
			    break;
			case "paintbox.gamma.mode": 
			    sendBytes = "QSG:86".getBytes();
			    break;  
            case "paintbox.detail.noisesupp":
                sendBytes = "QSD:22".getBytes();
                break;
	        case "paintbox.shutter.mode":
                sendBytes = "QSG:5A".getBytes();
	            break;
	        case "paintbox.shutter.ena":
                sendBytes = "QSG:59".getBytes();
	            break;
	        // The film preset OID shares the 5D query with the normal preset.
	        case "paintbox.shutter.preset":
	        case "params.shutter.preset.film":
                sendBytes = "QSG:5D".getBytes();
	            break;      
            case "paintbox.detail.frequency":
                sendBytes = "QSG:30".getBytes();
                break;
            case "paintbox.detail.frequency.v":
                sendBytes = "QSG:35".getBytes();
                break;
            case "paint.mode.detail.level.v":
                sendBytes = "QSG:32".getBytes();
                break;
            case "paintbox.black.master_black": 
                sendBytes = "QSG:4A".getBytes();
                break; 
            case "params.detail.level.clip":
                sendBytes = "QSG:40".getBytes();
                break;
            case "params.detail.level.clip.minus":
                sendBytes = "QSG:41".getBytes();
                break;
           case "paintbox.black.r":
                sendBytes = "QSG:4C".getBytes();
                break; 
           case "paintbox.black.b":
                sendBytes = "QSG:4E".getBytes();
                break; 
           case "paintbox.whitebalance.gain.r":
                sendBytes = "QSG:39".getBytes();
                break;
           case "paintbox.whitebalance.gain.b":
                sendBytes = "QSG:3A".getBytes();
                break;
           case "params.gamma.drsenable":
        	   //force no change
        	   break;
           case "paint.display.format":
        	   sendBytes = "QSA:87".getBytes();
        	   break;
	        default:
	           return super.getCameraMessageForParam(oid);
        }
        
	    // A query is a single request with ack true, the fourth flag true and reject false; the
	    // step commands in the Number overload pass false as the fourth flag.
	    if(sendBytes != null)
	        return new PanasonicCameraParamChangeRequest[] { new PanasonicCameraParamChangeRequest(oid, 0, sendBytes, ack, true, reject) };
	    
	    return null;
    }

	@Override
	public PanasonicCameraParamChangeRequest[] getCameraMessageForParam(ObjectID oid, String value)
    {
		// String values get no UB300 encoding here; the base adapter builds every such message.
		return super.getCameraMessageForParam(oid, value);
    }

	@Override
    public PanasonicCameraParamChangeRequest[] getCameraMessageForParam(ObjectID oid, Number value)
    {
	    // Builds the set command from value.intValue(), so any fractional part is dropped.
	    // Unlisted OIDs are built by the base adapter, and the gamma total OIDs return null
	    // because they have no set command here.
	    byte[] sendBytes = null;
	    PanasonicCameraParamChangeRequest[] messageBuf = null;
        boolean ack = true;
        boolean reject = false;
        
	    switch (oid.toString())
	    {
	        // A step sends OSI:37:1 or OSI:38:1 followed by QSI:34, so the reply refreshes the
	        // float gamma total. A value of 0 builds nothing, and the method returns null.
	        case "paintbox.gamma.total.inc":
	            if( value.intValue() != 0 )
	            {
    	            messageBuf = new PanasonicCameraParamChangeRequest[] {
    	                    new PanasonicCameraParamChangeRequest(oid, 0, "OSI:37:1".getBytes(), ack, false, reject),
    	                    new PanasonicCameraParamChangeRequest(oid, 0, "QSI:34".getBytes(), ack, false, reject)};
	            }
	            break;
	        case "paintbox.gamma.total.dec":
                if( value.intValue() != 0 )
                {                    
                    messageBuf = new PanasonicCameraParamChangeRequest[] {
                        new PanasonicCameraParamChangeRequest(oid, 0, "OSI:38:1".getBytes(), ack, false, reject),
                        new PanasonicCameraParamChangeRequest(oid, 0, "QSI:34".getBytes(), ack, false, reject)};
                }
                break;
			case "paintbox.gamma.total":
			case "params.gamma.total.drsoff.float":
				//no direct set message
				break;
			case "paintbox.gamma.r":
			    // %02x writes at least two lower-case hex digits, so 128 becomes OSI:35:80. Larger
			    // values get more digits, and a negative int prints as eight digits of two's
			    // complement.
			    sendBytes = ("OSI:35:" + String.format("%02x", value.intValue())).getBytes();
			    break;
			case "paintbox.gamma.b":
			    sendBytes = ("OSI:36:" + String.format("%02x", value.intValue())).getBytes();
			    break;
			case "paintbox.gamma.mode": 
			    sendBytes = ("OSG:86:" + String.format("%02x", value.intValue())).getBytes();
			    break;  
            case "paintbox.detail.noisesupp":
                sendBytes = ("OSD:22:" + String.format("%02x", value.intValue())).getBytes();
                break;
            case "paintbox.shutter.mode":
                // Shutter mode and enable are sent in decimal, unlike the hex used for most other
                // codes here.
                sendBytes = ("OSG:5A" + ":" + String.format("%d", value.intValue())).getBytes();
                break;
            case "paintbox.shutter.ena":
                sendBytes = ("OSG:59" + ":" + String.format("%d", value.intValue())).getBytes();
                break;
            case "paint.display.format":
                sendBytes = ("OSA:87" + ":" + String.format("%02x", value.intValue())).getBytes();
                break;           
	        case "paintbox.shutter.preset":
	        case "params.shutter.preset.film":
				sendBytes = ("OSG:5D:" + String.format("%02x", value.intValue())).getBytes();
				break;
	        case "params.gamma.drsenable": 
	        	// The value is ignored: this OID always sends OSA:0D:0.
	        	sendBytes = ("OSA:0D:" + "0").getBytes();
	            break;     
            case "paintbox.detail.frequency": 
				sendBytes = ("OSG:30:" + String.format("%02x", value.intValue())).getBytes();
				break;
            case "paintbox.detail.frequency.v": 
                sendBytes = ("OSG:35:" + String.format("%02x", value.intValue())).getBytes();
                break;
            case "paint.mode.detail.level.v": 
                sendBytes = ("OSG:32:" + String.format("%02x", value.intValue())).getBytes();
                break; 
            case "paintbox.black.master_black": 
                // Master black is clamped before formatting: 250 becomes 227 and is sent as
                // OSG:4A:e3, while 10 becomes 29 and is sent as 1d.
                sendBytes = ("OSG:4A:" + String.format("%02x", adjustOutgoingDataValue( value.intValue(), oid.toString() ))).getBytes();
                break; 
            case "params.detail.level.clip":
                sendBytes = ("OSG:40:" + String.format("%02x", value.intValue())).getBytes();
                break;
            case "params.detail.level.clip.minus":
                sendBytes = ("OSG:41:" + String.format("%02x", value.intValue())).getBytes();
                break;
           case "paintbox.black.r":
                // %03x pads to three hex digits, so 2048 is sent as OSG:4C:800.
                sendBytes = ("OSG:4C:" + String.format("%03x", value.intValue() )).getBytes();
                break; 
           case "paintbox.black.b":
                sendBytes = ("OSG:4E:" + String.format("%03x", value.intValue() )).getBytes();
                break; 
           case "paintbox.whitebalance.gain.r":
                sendBytes = ("OSG:39:" + String.format("%03x", value.intValue() )).getBytes();
                break;
           case "paintbox.whitebalance.gain.b":
                sendBytes = ("OSG:3A:" + String.format("%03x", value.intValue() )).getBytes();
                break;
	        default:
	           return super.getCameraMessageForParam(oid,value);
        }
	    
	    // The step commands return their two-message array before the single-message path.
	    if(messageBuf != null)
	    	return messageBuf;
	    
	    if(sendBytes != null)
	        return new PanasonicCameraParamChangeRequest[] { new PanasonicCameraParamChangeRequest(oid, 0, sendBytes, ack, true, reject) };
	    
	    return null;
    }

    /**
     * Clamps the master black value to the camera's valid range; other values pass through.
     */
    private int adjustOutgoingDataValue(int dataval, String oid)
    {
        // Only master black is changed. The black and white balance gain OIDs are listed but pass
        // through unchanged, as any other OID does.
        switch (oid)
        {
            case "paintbox.black.r":
            case "paintbox.black.b":
            case "paintbox.whitebalance.gain.r":
            case "paintbox.whitebalance.gain.b":
                break;
            case "paintbox.black.master_black":
                if(dataval < UB300_MBLACK_MIN)
                    dataval = UB300_MBLACK_MIN;
                else if(dataval > UB300_MBLACK_MAX)
                    dataval = UB300_MBLACK_MAX;
                break;         
            default:
                break;                    
        }
        
        return dataval;
    }
    
    /**
     * Subtracts UB300_GAINPED_OFFSET from black and white balance gain values, so 2048 becomes
     * 150; every other OID passes through unchanged.
     */
    private int adjustIncomingDataValue(int dataval, String oid)
    {
        switch (oid)
        {
	        case "paintbox.black.r":
	        case "paintbox.black.b":
	        case "paintbox.whitebalance.gain.r":
	        case "paintbox.whitebalance.gain.b":
	            dataval -= UB300_GAINPED_OFFSET;
	            break;
            default:
                break;                    
        }
        
        return dataval;
    }

}
