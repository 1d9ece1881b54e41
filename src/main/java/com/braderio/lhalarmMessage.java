/*
 * Holds process-wide queues of string messages and turns XML replies into '#'-separated strings.
 * GetReturnXml and GetMessageXml each parse the whole string with DOM, with DOCTYPE declarations
 * blocked. They then flatten the attributes of the last AObj or MSGInfo element below the root
 * into one string, and return "" when parsing fails. bytes2HexString turns raw bytes into
 * uppercase hex text.
 */
package com.braderio;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class lhalarmMessage {

	//分析XML字符串
	//AObj: id报警ID&EC事件代码&ED设备ID&ES事件&ET事件时间&HostNo主机号&VideoInfo 视频启用状态&ZoneNo防区号
	public static ReentrantLock lock=new ReentrantLock();
	//联标准系事件队列
	public static Queue<String> queue;
	//消息队列
	public static Queue<String> Messagequeue;
	//查询次报警包含的报警内容
	public static Queue<String> TempDoInfoqueue;
	static{
		// Created once when the class loads, so the queues exist and are empty before any static
		// method runs.
		try {
			queue = new LinkedList<String>();
			Messagequeue = new LinkedList<String>();
			TempDoInfoqueue = new LinkedList<String>();
		}
		catch(UnsatisfiedLinkError e){
			System.err.println("WARNING: 错误!");
		}	
	}
	
	/**
	 * 返回XML处理，取最后一个AObj节点
	 * @param Str
	 * @return
	 */
	public static String GetReturnXml(String Str){
		// For a reply like <R><AObj id="7" EC="E130" .../></R>, the result is "7#E130#..." with
		// nine fields in the order id, EC, ED, ES, ET, EBB, HostNo, VideoInfo, ZoneNo. A missing
		// attribute gives an empty field, so the field count stays fixed.
		String oidstr="";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		//禁止DOCTYPE，防止外部实体注入
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e1) {
			// Fallback for parsers without that feature: entity references are left unexpanded
			// instead.
			dbf.setExpandEntityReferences(false);
		}
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		Document doc = null;
		InputStream mis;
		try {
			mis = String2InputStream(Str);
			doc = db.parse(mis);
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// doc stays null when parsing failed, and then oidstr is still "".
		if(doc != null){
			try{
				NodeList ds = doc.getDocumentElement().getElementsByTagName("AObj");

				// Each pass overwrites oidstr, so only the last AObj counts; getElementsByTagName
				// on the root element searches its descendants, not the root itself.
				for(int i=0;i<ds.getLength();i++){
					Element dss = (Element)ds.item(i);
					oidstr = dss.getAttribute("id")+"#"+dss.getAttribute("EC")+"#"+dss.getAttribute("ED") +"#"+dss.getAttribute("ES") +"#"
							+dss.getAttribute("ET") +"#"+dss.getAttribute("EBB") +"#"+dss.getAttribute("HostNo") +"#"+dss.getAttribute("VideoInfo") +"#"
							+dss.getAttribute("ZoneNo");

				}
				return oidstr;
			}
			catch(Exception e){
				Log.v("e",String.format("%s",e.toString()));
			}
		}
		return oidstr;
	}
	
	
	public static String GetMessageXml(String Str){
		String oidstr="";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		//禁止DOCTYPE，防止外部实体注入
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e1) {
			dbf.setExpandEntityReferences(false);
		}
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		Document doc = null;
		InputStream mis;
		try {
			mis = String2InputStream(Str);
			doc = db.parse(mis);
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(doc != null){
			try{
				NodeList ds = doc.getDocumentElement().getElementsByTagName("MSGInfo");

				for(int i=0;i<ds.getLength();i++){
					Element dss = (Element)ds.item(i);
					// Six fields in the order id, mtitle, mbody, lookvalue, addtime, looktime; as
					// in GetReturnXml, only the last MSGInfo element counts.
					oidstr = dss.getAttribute("id")+"#"+dss.getAttribute("mtitle")+"#"+dss.getAttribute("mbody") +"#"+dss.getAttribute("lookvalue") +"#"
							+dss.getAttribute("addtime") +"#"+dss.getAttribute("looktime");

				}
				return oidstr;
			}
			catch(Exception e){
				Log.v("e",String.format("%s",e.toString()));
			}
		}
		return oidstr;
	}
	
	
	
	private static InputStream String2InputStream(String str) {
		// getBytes encodes with the platform default charset before the parser reads the bytes.
		ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());
		return stream;
	}	
	
	
	public static String bytes2HexString(byte[] b) { 
		  String ret = ""; 
		  	  for (int i = 0; i < b.length; i++) { 
		    // & 0xFF drops the sign extension, so byte -1 gives "ff" rather than "ffffffff";
		    // one-digit results are padded, so 10 becomes "0A". An empty array returns "".
		    String hex = Integer.toHexString(b[i] & 0xFF); 
		    if (hex.length() == 1) { 
			      hex = '0' + hex; 
			    } 
			    ret += hex.toUpperCase(); 
			   } 
			  	  return ret; 
	} 
}
