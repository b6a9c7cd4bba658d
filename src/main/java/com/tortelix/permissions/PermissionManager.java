/*
 * Defines bit-flag constants for permissions. Each constant is a distinct single bit of an int, so
 * permissions are combined into one mask with | and tested with &. Menu flags sit in the low byte,
 * and feature, category and view flags use higher bits. VIEW_SCAN_SELECTOR uses the sign bit, so
 * its int value is negative; test a mask with (mask & flag) != 0, not with > 0.
 */
package com.tortelix.permissions;

public class PermissionManager {

	public static final int FILE_MENU 		= 0x01;
	public static final int SCAN_MENU 		= 0x02;
	public static final int REPORTS_MENU 	= 0x04;
	public static final int SUBMISSION_MENU = 0x08;
	public static final int LAYOUT_MENU		= 0x10;
	public static final int WINDOWS_MENU	= 0x20;
	public static final int HELP_MENU	 	= 0x40;
	
	public static final int KEYHOLES			= 0x100;
	public static final int PERSPECTIVES		= 0x200;
	public static final int SESSIONS			= 0x400;
	public static final int REPORTS				= 0x800;
	public static final int CACHE				= 0x1000;
	public static final int MODE_CHANGE			= 0x2000;
	public static final int LOGIN_LOGOUT 		= 0x4000;
	
	public static final int CATEGORY_SAFE 		= 0x8000;
	public static final int CATEGORY_EXPLICIT	= 0x10000;
	public static final int CATEGORY_CHILD		= 0x20000;
	public static final int CATEGORY_PERSONAL	= 0x40000;

	public static final int VIEW_NOTES 			= 0x80000;
	public static final int VIEW_IMAGE_INFO		= 0x100000;
	public static final int VIEW_KEYHOLES		= 0x200000;
	public static final int VIEW_SUBMISSION		= 0x400000;
	public static final int VIEW_IMAGE_VIEWER	= 0x800000;
	public static final int VIEW_THUMBNAIL		= 0x1000000;
	public static final int VIEW_EXIF			= 0x2000000;
	public static final int VIEW_BITZI			= 0x40000000;
	
	public static final int VIEW_SCAN_SELECTOR = 0x80000000;
}
