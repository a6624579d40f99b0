/*
 * Carries the outcome of a count method: either a failure with a message or a success with a count
 * map. Each factory sets the flag and only one of message or countData, leaving the other null, so
 * callers check isSuccess() before reading either.
 */
package kd.hrmp.hbos.formplugin.web.util;

import java.util.Map;

public class OperationDataCountResult { 
	
	//  统计是否成功
    private Boolean isSuccess;
    
    //  统计的信息
    private Map<String, Integer> countData;
    
    //  错误信息
    private String message; 
    
    // 给失败提示
    public static OperationDataCountResult failture(String message) {
    	OperationDataCountResult operationDataCountResult = new OperationDataCountResult();
    	operationDataCountResult.setIsSuccess(false);
    	operationDataCountResult.setMessage(message);
    	return operationDataCountResult;
    }
    // 给统计结果
    public static OperationDataCountResult success(Map<String, Integer> param) {
    	OperationDataCountResult operationDataCountResult = new OperationDataCountResult(); 
    	operationDataCountResult.setIsSuccess(true);
    	operationDataCountResult.setCountData(param);
    	return operationDataCountResult;
    }

	/**
	 * The field is a boxed Boolean unboxed here; instances built through failture or success
	 * always have it set before they are returned.
	 */
	public boolean isSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public Map<String, Integer> getCountData() {
		return countData;
	}

	public void setCountData(Map<String, Integer> countData) {
		this.countData = countData;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
    
}
