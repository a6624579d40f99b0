/*
 * Holds the map keys under which the OperationConfirmPopUtil count methods store their results.
 * Every count method sets the four base keys. Each can/not-can pair, and the syspreset, isdutypers
 * and discard-virtteam keys, are set only by the one method that computes them.
 */
package kd.hrmp.hbos.formplugin.web.util;

public class OperationDataCountConstants { 
	
	public static final String SUM_COUNT = "sumCount"; 
	public static final String NOUSING_COUNT = "noUsingCount"; 
	public static final String ALREAYENABLE_COUNT = "alreadyEnableCount"; 
	public static final String DISCARD_COUNT = "discardCount"; 
	public static final String CAN_DISABLE_COUNT = "canDisableCount";
	public static final String NOCAN_DISABLE_COUNT = "notCanDisableCount";
	public static final String CAN_DELETE_COUNT = "canDeleteCount"; 
	public static final String NOCAN_DELETE_COUNT = "notCanDeleteCount"; 
	public static final String CAN_ENABLE_COUNT = "canEnableCount"; 
	public static final String NOCAN_ENABLE_COUNT = "notCanEnableCount"; 
	public static final String SYSPRESET_COUNT = "syspresetCount"; 
	public static final String ISDUTYERS_COUNT = "isdutypersCount"; 
	public static final String DISCARD_VIRTTEAM_COUNT = "discardVirtteamCount"; 
	
	

}
