/*
 * Holds one setting row: a title, description text, a path, an on/off check flag and an editing
 * flag. The constructor sets every field except the editing flag, which stays false until setIsTag
 * is called.
 */
package com.cc.dsmm.entity;

public class CSetting {
	//相关数据
	private String title;
	private String dcs;
	private String path;
	private boolean check;
	private boolean isTag;
	//构造方法
	public CSetting(String title,String dcs,String path,boolean check){
		this.title = title;
		this.dcs = dcs;
		this.path = path;
		this.check = check;
		
	}
	
	//设置当前编辑状态
	public void setIsTag(boolean isTag){
		this.isTag = isTag;
	}
	
	public boolean isTag(){
		return this.isTag;
	}
	
	//设置标题
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	//设置描述内容
	public void setDcs(String dcs){
		this.dcs = dcs;
	}
	
	public String getDcs(){
		return this.dcs;
	}
	
	//设置路径
	public void setPath(String path){
		this.path = path;
	}
	
	public String getPath(){
		return this.path;
	}
	
	//设置开启与否的状态
	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean getCheck() {
		return this.check;
	}
}
