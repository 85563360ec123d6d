/*
 * Asks the server about a QR-code login at the authQRCode endpoint and turns its XML reply into a
 * QRCodeResponse. Both request overloads build form parameters and send them through the inherited
 * qrCodePost. Each parses the body with parseXml and copies the trimmed text of the root's id,
 * state, stateDesc and authCode children into the response. The short overload sends reqType and
 * token; the long one also sends mobileToken and userName. Unlike the JSON requests in this
 * package, these return null instead of an empty response when no body arrives or the body is not
 * XML.
 */
package com.torlevel.token.network;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class QRCodeRequest extends Request {
	
	private static final String TAG = "QRCodeRequest";
	
	/**
	 * 二维码登录接口
	 * @param reqType	请求类型
	 * @param token	app/website的唯一标识，由server端生成
	 */
	public QRCodeResponse request(String reqType, String token){
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("reqType", reqType));
		params.add(new BasicNameValuePair("token", token));
		
		String xml = qrCodePost("authQRCode", params);
		// A null body from qrCodePost yields null, so callers must check the result before using
		// it.
		if (xml != null){
			QRCodeResponse response = new QRCodeResponse();
			Document document = null;
			try {
				document = parseXml(xml);
			} catch (DocumentException e) {
				// A body that is not XML counts as no answer.
				e.printStackTrace();
				return null;
			}
			// id, state, stateDesc and authCode must all be direct children of the root element,
			// because element() gives null for a name it does not find and getTextTrim is then
			// called on that result.
			response.setId(document.getRootElement().element("id").getTextTrim());
			response.setState(document.getRootElement().element("state").getTextTrim());
			response.setStateDesc(document.getRootElement().element("stateDesc").getTextTrim());
			response.setAuthCode(document.getRootElement().element("authCode").getTextTrim());
			return response;
		} else {
			return null;
		}
	}
	
	/**
	 * 二维码登录接口
	 * @param reqType	请求类型
	 * @param token	app/website的唯一标识，由server端生成
	 * @param mobileToken	手机的唯一标识
	 * @param userName	账号
	 */
	public QRCodeResponse request(String reqType, String token, String mobileToken, String userName){

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("reqType", reqType));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("mobileToken", mobileToken));
		params.add(new BasicNameValuePair("userName", userName));
		
		Log.d(TAG, "二维码");
		
		String xml = qrCodePost("authQRCode", params);
		if (xml != null){
			QRCodeResponse response = new QRCodeResponse();
			Document document = null;
			try {
				document = parseXml(xml);
			} catch (DocumentException e) {
				// A body that is not XML counts as no answer.
				e.printStackTrace();
				return null;
			}
			// Reads the same four elements as the short overload, so both overloads expect one
			// reply format.
			response.setId(document.getRootElement().element("id").getTextTrim());
			response.setState(document.getRootElement().element("state").getTextTrim());
			response.setStateDesc(document.getRootElement().element("stateDesc").getTextTrim());
			response.setAuthCode(document.getRootElement().element("authCode").getTextTrim());
			return response;
		} else {
			return null;
		}
	}
	
	private static Document parseXml(String xml) throws DocumentException {
		// A fresh reader is built on each call, so no parser state carries over between requests.
		SAXReader reader = new SAXReader();
		// 不加载外部实体
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Any external entity or DTD the document names is answered with an empty stream,
				// so its references resolve to no text and nothing outside the string is read.
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(xml));
	}
	
	/**
	 * This is an inner, non-static class, so an instance can only be made through a QRCodeRequest
	 * object, as request does.
	 */
	public class QRCodeResponse extends Response{
		
		private String id;
		private String state;
		private String stateDesc;
		private String authCode;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		@Override
		public String getState() {
			return state;
		}
		@Override
		public void setState(String state) {
			this.state = state;
		}
		public String getStateDesc() {
			return stateDesc;
		}
		public void setStateDesc(String stateDesc) {
			this.stateDesc = stateDesc;
		}
		public String getAuthCode() {
			return authCode;
		}
		public void setAuthCode(String authCode) {
			this.authCode = authCode;
		}
	}
}
