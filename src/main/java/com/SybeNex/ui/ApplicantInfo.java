package com.SybeNex.ui;

/**
 * The detail field declared here starts null and belongs to this class.
 */
final class ApplicantInfo extends NamedEntry {
	
	short online;
	byte level;
	byte category;
	String detail;

}
