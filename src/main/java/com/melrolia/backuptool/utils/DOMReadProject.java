/*
 * Reads a note's XML file with the JDK DOM parser. ajustTag only checks that Title, Modifytime,
 * Createtime and Content each appear somewhere. readXml parses the file again and copies content,
 * image URIs, times and title into fields that the getters return. The constructor only stores the
 * file, so getters give null (or an empty list) until readXml has run.
 */
package com.melrolia.backuptool.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DOMReadProject {
	private String TAG = "DOMReadProject";
	private File mFile;
	private String mContent;
	private String mTitle;
    public static final String INFORMATION = "Information";
	private String mCreatTime;
    public static final String CREATETINME = "Createtime";
    public static final String MODIFYTIME = "Modifytime";
    private String mMofifyTime;
    private static final String TITLE = "Title";
	private static final String CONTENTS = "Contents";
	private static final String CONTENT = "Content";
	private static final String IMAGE = "Image";
	private ArrayList<String> mImageUri;

	public DOMReadProject(File xmlFile) {
		mFile = xmlFile;
	
		mImageUri = new ArrayList<String>();
		
				
	}

	/**
	 * Returns true only when all four tags occur at least once anywhere, at any nesting. A parse
	 * failure leaves document null, so getElementsByTagName throws, the catch below swallows it,
	 * and false is returned.
	 */
	public boolean ajustTag (){
	    DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory
                .newInstance();
        Document document = null;
        try {
            DocumentBuilder mDocumentbBuilder = mDocumentBuilderFactory
                    .newDocumentBuilder();

            document = mDocumentbBuilder.parse(mFile);

        } catch (SAXException e) {
        } catch (ParserConfigurationException e) {
            Log.w(TAG, "ParserConfigurationException", e);
        } catch (IOException e) {

        }
        try {
        NodeList nl_title = document.getElementsByTagName("Title");
        NodeList nl_modifyTime = document.getElementsByTagName("Modifytime");
        NodeList nl_createTime = document.getElementsByTagName("Createtime");
        NodeList nl_content = document.getElementsByTagName("Content");
        if(nl_title.getLength() != 0
                && nl_modifyTime.getLength() != 0
                && nl_createTime.getLength() != 0
                && nl_content.getLength() != 0){
            return true;
        }
        } catch (Exception e) {
        }
        
        return false;
	}
	
	/**
	 * Read the note's information from the XML file.
	 * */
	public int readXml() {
		// When external storage is not mounted, returns -1 without opening the file, wherever the
		// file lives.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			Document document = null;
			try {
				DocumentBuilder mDocumentbBuilder = mDocumentBuilderFactory
						.newDocumentBuilder();

				document = mDocumentbBuilder.parse(mFile);

			} catch (ParserConfigurationException e) {
				Log.w(TAG, "ParserConfigurationException", e);
			} catch (SAXException e) {
				Log.w(TAG, "SAXException", e);
			} catch (IOException e) {
				Log.w(TAG, "IOException", e);
			}
			
			// Returns -1 only for a failed parse; once parsing succeeds the result is 1, even if
			// no field could be read.
			if (document == null) {
				return -1;
			}

			// Read the content of the note from the XML (Contents field).
			NodeList contents = document.getElementsByTagName(CONTENTS);
			
			if (contents.getLength() > 0) {
				// Each Contents element overwrites mContent, so the last readable one wins. A
				// missing or empty Content makes item(0) or getFirstChild() null, the exception is
				// swallowed, and the earlier value stays.
				for (int i = 0; i < contents.getLength(); i++) {
					Element contentEle = (Element) contents.item(i);
					try {
					mContent = contentEle
							.getElementsByTagName(CONTENT).item(0)
							.getFirstChild().getNodeValue();
					} catch (Exception e) {
					}
				}
			}
			
			// Image elements are taken from the whole document in order. The list is never
			// cleared, so a second readXml call appends the same URIs again.
			NodeList images = document.getElementsByTagName(IMAGE);
			for (int j = 0; j < images.getLength(); j++) {
				String imageUri = images.item(j).getTextContent();
				mImageUri.add(imageUri);
			}
			
			
		
			NodeList informations = document.getElementsByTagName(INFORMATION);
			if (informations.getLength() > 0) {
				for (int i = 0; i < informations.getLength(); i++) {
					Element informationEle = (Element) informations.item(i);
					// Each field has its own try, so a missing Createtime doesn't stop Modifytime
					// or Title being read. As with Contents, the last Information element holding
					// a value wins.
					try {
					mCreatTime = informationEle
							.getElementsByTagName(CREATETINME).item(0)
							.getFirstChild().getNodeValue();
					} catch (Exception e) {
					}
					try {
					mMofifyTime = informationEle
							.getElementsByTagName(MODIFYTIME).item(0)
							.getFirstChild().getNodeValue();
					} catch (Exception e) {
					}
					try {
					mTitle = informationEle.getElementsByTagName(TITLE)
							.item(0).getFirstChild().getNodeValue();
					} catch (Exception e) {
					}
				
				}

			}
			
			
			return 1;
		} else {
			return -1;
		}

	}

	public String getContent() {
		return mContent;
	}

	/**
	 * Returns the field itself, so the caller's changes to the list show up here.
	 */
	public ArrayList<String> getImageUri() {
		return mImageUri;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getModifyTime() {
		return mMofifyTime;
	}

	public String getCreatTime() {
		return mCreatTime;
	}
}
