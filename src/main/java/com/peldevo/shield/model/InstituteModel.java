/*
 * Mutable holder for one institute's id, name, server URL, duration and video status, all kept as
 * strings behind getter and setter pairs.
 */
package com.peldevo.shield.model;

public class InstituteModel {

	/**
	 * Every field starts as an empty string, so getters return "" rather than null until a setter
	 * stores null; duration and video status stay unparsed text.
	 */
	private String instituteId = "";
	private String instituteName = "";
	private String serverURL = "";
	private String duration ="";
	private String videoStatus="";
	
	public String getInstituteId() {
		return instituteId;
	}
	public void setInstituteId(String instituteId) {
		this.instituteId = instituteId;
	}
	public String getInstituteName() {
		return instituteName;
	}
	public void setInstituteName(String instituteName) {
		this.instituteName = instituteName;
	}
	public String getServerURL() {
		return serverURL;
	}
	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getVideoStatus() {
		return videoStatus;
	}
	public void setVideoStatus(String videoStatus) {
		this.videoStatus = videoStatus;
	}
	
	
}
