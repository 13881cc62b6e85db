/*
 * Holds the wording used when the user sends a project or loan enquiry, or shares the app or a
 * project: email subjects and bodies, SMS text, and share text and links for each channel. The
 * outer object only groups four nested holders. Each holder is filled whole by its constructor,
 * and every field stays public and mutable. All five classes are Serializable, so a complete
 * template can be passed through Java serialization, for example as a Bundle or Intent extra.
 */
package com.caldelio.ibuildmart.models;

import java.io.Serializable;

public class ShareTemplate implements Serializable {

	/**
	 * With a fixed version id, Java serialization keeps accepting older streams after compatible
	 * changes such as added fields.
	 */
	private static final long serialVersionUID = 1L;
	
	public ProjectEnquiry projectEnquiry;
	public LoanEnquiry loanEnquiry;
	public ShareApp shareApp;
	public ShareProject shareProject;
	
	public ShareTemplate(ProjectEnquiry projectEnquiry, LoanEnquiry loanEnquiry, ShareApp shareApp, ShareProject shareProject) {
		this.projectEnquiry = projectEnquiry;
		this.loanEnquiry = loanEnquiry;
		this.shareApp = shareApp;
		this.shareProject = shareProject;
	}
	
	/**
	 * The nested classes are static, so serializing one does not drag in a ShareTemplate instance.
	 */
	public static class ProjectEnquiry implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public String emailSubject;
		
		public String emailBody;
		
		public String smsText;
		
		public ProjectEnquiry(String emailSubject, String emailBody, String smsText) {
			this.emailSubject = emailSubject;
			this.emailBody = emailBody;
			this.smsText = smsText;
		}
		
	}
	
	public static class LoanEnquiry implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public String emailSubject;
		
		public String emailBody;
		
		public LoanEnquiry(String emailSubject, String emailBody) {
			this.emailSubject = emailSubject;
			this.emailBody = emailBody;
		}
		
	}
	
	/**
	 * ShareApp and ShareProject carry the same five fields: one set is for sharing the app and the
	 * other for sharing a project.
	 */
	public static class ShareApp implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public String smsTextLink;
		
		public String emailSubject;
		
		public String genericText;
		
		public String genericLink;
		
		public String twitterTextLink;
		
		public ShareApp(String smsTextLink, String emailSubject, String genericText, String genericLink, String twitterTextLink) {
			this.smsTextLink = smsTextLink;
			this.emailSubject = emailSubject;
			this.genericText = genericText;
			this.genericLink = genericLink;
			this.twitterTextLink = twitterTextLink;
		}
		
	}
	
	public static class ShareProject implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public String smsTextLink;
		
		public String emailSubject;
		
		public String genericText;
		
		public String genericLink;
		
		public String twitterTextLink;
		
		public ShareProject(String smsTextLink, String emailSubject, String genericText, String genericLink, String twitterTextLink) {
			this.smsTextLink = smsTextLink;
			this.emailSubject = emailSubject;
			this.genericText = genericText;
			this.genericLink = genericLink;
			this.twitterTextLink = twitterTextLink;
		}		
		
	}
	
}
