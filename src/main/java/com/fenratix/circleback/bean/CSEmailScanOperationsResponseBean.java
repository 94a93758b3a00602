/*
 * Lists operation details per context, each pairing a context type with an operation mode string.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CSEmailScanOperationsResponseBean implements Serializable {
	public List<CSOperationsDetailsBean> operationsDetails = new ArrayList<CSOperationsDetailsBean>();

	
	
	public static class CSOperationsDetailsBean implements Serializable{
		public String contextType;
		public OperationMode operationMode;
		
		/**
		 * OperationMode is an inner, non-static class, so creating one in code needs an enclosing
		 * CSOperationsDetailsBean instance.
		 */
		public class OperationMode implements Serializable{
			public String mode;

		}
	}
	

	


}
