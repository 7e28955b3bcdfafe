/*
 * Holds one mod entry: its name, file path, type, on/off state, structure number, game mode
 * string, check and editing flags, and list position. The two full constructors read the file's
 * modification time and byte length from the path once. Those values are a snapshot: setPath does
 * not refresh them. The no-argument constructor leaves path null and time and size at zero, so
 * callers fill fields through setters.
 */
package com.cc.dsmm.entity;

import java.io.File;

public class CMod {
	//自身信息
	private String name;//名字
	private String path;//路径
	private long file_time;//文件修改时间
	private String type="模组";//类型
	
	private  int structure=0;
	private  boolean state=false;
	private  boolean dismiss=false;//默认为false，可设置为true

	private  String rog_or_sw="t";//游戏的模式，默认是t
	
	//检查数据源(默认为false)
	private Boolean check = new Boolean(false);
	
	//判断是否在编辑状态,默认为false
	private Boolean isTag = new Boolean(false);
	private long size;//文件大小，单位是byte字节单位
	public void setSize(long size) {
		this.size = size;
	}
	
	public long getSize() {
		return this.size;
	}
	
	//位置
	private  int position;
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return this.position;
	}
	public void setIsTag(Boolean isTag){
		this.isTag = isTag;
	}
	
	public Boolean getIsTag(){
		return this.isTag;
	}
	public void setDismiss(boolean dismiss){
		this.dismiss = dismiss;
	}
	
	public boolean isDismiss(){
		return this.dismiss;
	}
	

	
	//设置模式
	public void setRog_or_sw(String rog_or_sw){
		this.rog_or_sw = rog_or_sw;
	}
	
	public String getRog_or_sw(){
		return this.rog_or_sw;
	}
	
	//文件时间
	public void setFile_time(long file_time){
		this.file_time = file_time;
	}
	
	public long getFile_time(){
		return this.file_time;
	}
	

	
	public CMod(){
		
	}
	/**
	 * Takes dismiss and mode directly and leaves check at its false default. If path names no
	 * existing file, File.lastModified and File.length both return 0, so file_time and size become
	 * 0.
	 */
	public CMod(String name,String path,String type,boolean state,boolean dismiss,int structure,String rog_or_sw){
		this.name = name;
		this.path = path;
		this.type = type;
		this.state = state;
		this.dismiss = dismiss;
		this.structure = structure;
		this.rog_or_sw = rog_or_sw;
		
		//初始化文件修改时间
		file_time = new File(path).lastModified();
		
		//初始化文件大小
		size=new File(path).length();
	}
	
	
	/**
	 * Unlike the other constructor, this one sets check and leaves dismiss false and rog_or_sw at
	 * "t". Time and size are read from path the same way.
	 */
	public CMod(String name,String path,String type,boolean state,int structure,Boolean check){
		this.name = name;
		this.path = path;
		this.state = state;
		this.type = type;
		this.structure = structure;
		this.check = check;
		
		//初始化文件修改时间
		file_time = new File(path).lastModified();
		
		//初始化文件大小
		size=new File(path).length();
		
	}

	//设置检查数据
	public void setCheck(Boolean check) {
		this.check = check;
	}

	public Boolean getCheck() {
		return this.check;
	}

	public void setStructure(int structure) {
		this.structure = structure;
	}

	public int getStructure() {
		return this.structure;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public boolean getState() {
		return this.state;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	@Override
	public String toString() {
		// Leaves out dismiss, size, file_time, position and isTag, so two entries can print the
		// same while differing in those fields.
		return "[" + "name=" + this.name + ",path=" + this.path + ",type=" + this.type + ",state=" + this.state
				+ ",structure=" + this.structure + ",isCheck="+this.check+",rog_or_sw="+this.rog_or_sw+ "]";
	}
}
