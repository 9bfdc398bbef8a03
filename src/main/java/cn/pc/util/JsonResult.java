/*
 * Jackson reads and writes the three private fields directly through their @JsonProperty marks,
 * since setMessage takes two arguments and is no bean setter.
 */
package cn.pc.util;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 接口返回结果 {code:0,message:"",result:""}, code非0表示失败
 */
public class JsonResult {
	@JsonProperty
	private int code;
	@JsonProperty
	private String message;
	@JsonProperty
	private String result;

	/**
	 * Sets code and message in one call, leaving result as it was.
	 */
	public void setMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
