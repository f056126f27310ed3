package com.SybeNex.ui;

/**
 * The name field declared here starts null and belongs to this class.
 */
final class ApplicantInfo extends NamedEntry {
	
	short power;
	byte level;
	byte job;
	String name;

}
