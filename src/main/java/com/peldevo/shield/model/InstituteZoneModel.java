/*
 * Mutable holder pairing an institute with a zone: ids, names, the institute's status text and a
 * checked flag, all behind getter and setter pairs.
 */
package com.peldevo.shield.model;

public class InstituteZoneModel {

	/**
	 * Package-private Boolean wrapper, so same-package code can set it without the setter; it
	 * starts false but may be set to null, and unboxing null to boolean throws
	 * NullPointerException.
	 */
	Boolean isChecked=false;
	private String instituteId="";
	private String zoneId="";
	private String instituteName="";
	private String instituteStatus="";
	private String zoneName="";
	
	public Boolean getIsChecked() {
		return isChecked;
	}
	public void setIsChecked(Boolean isChecked) {
		this.isChecked = isChecked;
	}
	public String getInstituteId() {
		return instituteId;
	}
	public void setInstituteId(String instituteId) {
		this.instituteId = instituteId;
	}
	public String getZoneId() {
		return zoneId;
	}
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}
	public String getInstituteName() {
		return instituteName;
	}
	public void setInstituteName(String instituteName) {
		this.instituteName = instituteName;
	}
	public String getInstituteStatus() {
		return instituteStatus;
	}
	public void setInstituteStatus(String instituteStatus) {
		this.instituteStatus = instituteStatus;
	}
	public String getZoneName() {
		return zoneName;
	}
	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
	
	
	
	
}
