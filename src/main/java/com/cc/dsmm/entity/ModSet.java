/*
 * Tracks one downloadable item: its file name, download address, category, displayed size,
 * description text, progress counters, status label and a selected flag. Three constructors set
 * more fields in turn. Anything not passed keeps its default, such as category "mod", size "NaN"
 * and zero progress. soFar and total are plain byte counts set from outside, and this class does
 * no progress arithmetic itself.
 */
package com.cc.dsmm.entity;

/**
 * 用于下载模组的状态
 * 数据
 * */
public class ModSet {
	//文件名
	private String filename;
	//下载地址
	private String downpath;
	//用于判断是哪个类型的
	private String categroy = "mod";
	//已下载的字节
	private int soFar = 0;
	//总的字节
	private int total=0;
	//模组的下载状态
	private String downState = "下载";
	
	/**
	 * Size is kept as display text, not a number, so it is never parsed or compared here.
	 */
	private String size ="NaN";
	private String account = "没有详细说明!";
	
	//设置是否是选中的状态
	private boolean isTag=false;
	
	public void setIsTag(boolean isTag){
		this.isTag  = isTag;
	}
	
	public boolean isTag(){
		return this.isTag;
	}
	
	
	//设置文件大小
	public void setSize(String size){
		this.size = size;
	}
	
	public String getSize(){
		return this.size;
	}
	

	public void setAccount(String account){
		this.account = account;
	}
	
	public String getAccount(){
		return this.account;
	}
	
	
	//设置已下载的大小
	public void setSoFar(int soFar){
		this.soFar = soFar;
	}
	
	public int getSoFar(){
		return this.soFar;
	}
	
	//设置下载的总大小
	public void setTotal(int total){
		// Being int, total and soFar can hold at most Integer.MAX_VALUE bytes.
		this.total = total;
	}
	
	public int getTotal(){
		return this.total;
	}
	
	public void setCategroy(String categroy){
		this.categroy = categroy;
	}
	
	public String getCategroy(){
		return this.categroy;
	}
	
	
	public void setDownState(String downState){
		this.downState = downState;
	}
	
	public String getDownState(){
		return this.downState;
	}
	
	//传入文件名与下载地址构建模组
	public ModSet(String filename, String downpath){
		this.filename = filename;
		this.downpath = downpath;
	}
	
	//传入文件名与下载地址,以及模组类型
	public ModSet(String filename, String downpath, String categroy){
		this.filename = filename;
		this.downpath = downpath;
		this.categroy = categroy;
	}
	
	//构建多个数据
	public ModSet(String filename, String downpath, String categroy,String size,String account){
		this.filename = filename;
		this.downpath = downpath;
		this.categroy = categroy;
		this.size = size;
		this.account = account;
	}
	
	//设置下载地址
	public void setDownpath(String downpath){
		this.downpath = downpath;
	}
	
	public String getDownpath(){
		return this.downpath;
	}
	
	//设置文件名
	public void setFilename(String filename){
		this.filename = filename;
	}
	
	public String getFilename(){
		return this.filename;
	}
	
	//数据的相关打印
	@Override
	public String toString(){
		// Prints only filename, downpath and category. Progress, state, size, description and
		// selection are left out.
		return "ModSet[" +
				"filename=" + this.filename 
				+ ",downpath=" + this.downpath 
				+ ",categroy="+ this.categroy
				+ "]";
	}
	
	

}
