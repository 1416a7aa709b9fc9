package com.melvivik.android.etext.datastore;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.google.inject.Singleton;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.AssetDownloadCompletion;
import com.melvivik.android.etext.controller.BookPagePdfFetchCompletion;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.SetBookmarkCompletion;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Page.PageList;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.PearsonWebService.LoginResult;
import com.melvivik.android.etext.webservice.PearsonWebService.StreamRequestResult;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import java.io.File;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

import roboguice.util.RoboAsyncTask;

@Singleton
public class DataStore {

	private PearsonApplication application;

	private static String[] smsMediaServerURLs = { "login.pearsoncmg.com",
			"login.pearsoncanada.ca", "media.navajo.pearsoncanada.ca",
			"media.pearsoncmg.com" };
	
	private class LoginProcess extends RoboAsyncTask<LoginResult> {
		private String username;
		private String password;
		private String appVersion;
		private LoginProcessCallback callback;
		private UserInfo userInfo;
		
		public LoginProcess(String username, String password, String appVersion, LoginProcessCallback callback, UserInfo pocUserInfo) {
			super();
			this.username = username;
			this.password = password;
			this.appVersion = appVersion;
			this.callback = callback;
			this.userInfo = pocUserInfo;
		}

		@Override
		public LoginResult call() throws Exception {
			PearsonWebClient client = new PearsonWebClient();
			client.setRumba(application.isRumba());
			client.setProduction(application.isProduction());
			
			Log.d("Pearson DataStore", "Started login");
			LoginResult result;
			if (application.isRumba() && application.isPowerSchoolMode() && application.isPowerRumba()) {
				result = client.login(this.appVersion, this.userInfo);	
			} else {
				SharedPreferences sPrefs = application.getSharedPreferences("POWERSCHOOLPREFERENCES", Context.MODE_PRIVATE);
				String appType = sPrefs.getString("APPTYPE","");
				if(appType!= null && appType.equalsIgnoreCase("PowerSchool")){
					SharedPreferences.Editor editor = sPrefs.edit();
					editor.remove("APPTYPE");
					editor.commit();					
				}
				
				if (application.isEcollege()) {
					result = client.login(this.username, this.password, this.appVersion,this.userInfo);
				} else {
					result = client.login(this.username, this.password, this.appVersion);
				}
			}
			
			return result;
		}

		@Override
		protected void onSuccess(LoginResult result) throws Exception {
			Log.d("Pearson DataStore", "Finished login");
			if (result.success) {
				if (result.client == null) {
					loginOffline(this.username, this.password, this.callback);
				} else {				
					application.setWebService(result.client);
					BasicCookieStore basicCookieStore = application.getWebService().getCookies();

					// Adding pearsoncanada ssosession cookie to all pearsoncmg requests, if it exists
					if (basicCookieStore != null) {						
						List<Cookie> cookies = basicCookieStore.getCookies();
						for (Cookie cook : cookies) {
							String cookieDomain = cook.getDomain();
							
							if (cook.getName() != null
									&& cook.getName().trim()
											.equalsIgnoreCase("ssosession")
									&& cookieDomain != null
									&& cookieDomain
											.trim()
											.equalsIgnoreCase(
													"login.navajo.pearsoncanada.ca")) {
																							
								for(int surlCnt = 0; surlCnt < smsMediaServerURLs.length ; surlCnt++) {
									BasicClientCookie clientCookie = new BasicClientCookie(cook.getName().trim(), cook.getValue().trim());
									clientCookie.setDomain(smsMediaServerURLs[surlCnt]);
									basicCookieStore.addCookie(clientCookie);
								}
								break;
							}
						}
					}
					//Adding the PowerSchool Cookies to the PDF Cookie Store
					BasicCookieStore powerSchBasicCookieStore = application.getPowerSchoolCookieStore();
					if((powerSchBasicCookieStore != null) && (basicCookieStore != null) ) {
						List<Cookie> cookies = powerSchBasicCookieStore.getCookies();
						for (Cookie cook : cookies) {
							basicCookieStore.addCookie(cook);
						}
					}
					
					//To Cache only the Latest powerSchool Login Credentials
					if ((application.isRumba() && application.isPowerSchoolMode()) || application.isPowerRumba()) {
						SharedPreferences sPrefs = application.getSharedPreferences("PREVIOUSLOGINDATA", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sPrefs.edit();
						int flsLoginDataAvailable = sPrefs.getInt("ISLOGINDATAAVAILABLE", 0);
						if ( flsLoginDataAvailable  == 1) {								
							SharedPreferences spsPrefs = application.getSharedPreferences("POWERSCHOOLPREFERENCES", Context.MODE_PRIVATE);
							String appType = spsPrefs.getString("APPTYPE","");
							if (appType.equalsIgnoreCase("") && !appType.equalsIgnoreCase("PowerSchool")) {
								SharedPreferences.Editor spsEditor = spsPrefs.edit();
								spsEditor.remove("APPTYPE");
								spsEditor.commit();					
							}								
							clearCredentials();
						} else {
							editor.putInt("ISLOGINDATAAVAILABLE", 1)	;
							editor.commit();
						}
					}
					
					//For PowerSchool Login, username and password are empty hence we pass SMSuserId as username and password
					if (application.isRumba() && application.isPowerSchoolMode() && application.isPowerRumba())
                    {		
							if (this.username.isEmpty())
								this.username = application.getSMSUserId();

							if (this.password.isEmpty())
								this.password = application.getSMSUserId();
							
							GAManager.sendEvent("PowerSchool Login", "PowerSchool Login clicked", 
									result.client.getCurrentSession().getUser().getFirstName()	+ " "
											+ result.client.getCurrentSession().getUser().getLastName());
                     }
                    else
                     {                    	 
                    	  GAManager.sendEvent("Login", "Login clicked", this.username);
                     }
					
					int userId = application.getUserId();
					setUserId(userId);
					saveCredentials(this.username, this.password, userId, application.getSMSUserId(), application.getContentUrl(), application.getUserRoleId(), result.client.getCurrentSession().getUser().getFirstName(), result.client.getCurrentSession().getUser().getLastName());										
					callback.loginProcessCompleted(result.success);
				}	
				saveLastLogin();
			} else if (result.exception != null) {
				Log.e("Pearson DataStore", "Unable to login, trying offline mode");
				loginOffline(this.username, this.password, this.callback);
			} else {
				saveCredentials("", "", 0, "", "", 0, "", "");
				Log.e("Pearson DataStore", "Login failed: " + result.error);
				callback.loginProcessCompleted(result.success);
			}
		}		
	}
	
	public enum OfflineStatus
	{
		NotDownloaded,
		PartiallyDownloaded,
		FullyDownloaded
	}

	public interface RunningTaskChecker
	{
		public boolean IsTaskCancelled();
	}
	
	public interface ProgressListener
	{
		public boolean onProgress(int percentDone);
	}

	private class SetBookmarkProcess extends AsyncTask<Boolean, Void, SetBookmarkProcess.SetBookmarkResult> {

		private SetBookmarkCompletion callback;
		private Page page;
		private ActiveBook activeBook;
		public SetBookmarkProcess(SetBookmarkCompletion callback,ActiveBook activeBook, Page page) {
			super();
			this.callback = callback;
			this.page = page;
			this.activeBook = activeBook;
		}

		@Override
		protected SetBookmarkResult doInBackground(Boolean... params) {
			SetBookmarkResult result = new SetBookmarkResult();
			boolean bookmarked = params[0];
			
			// pending state: 1 = add, 4 = delete
			int pendingState;
			if (bookmarked) {
				pendingState = 1;
			} else {
				pendingState = 4;
			}
			
			long bookId = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			
			Bookmark bookmark = new Bookmark();
			bookmark.setPageNumber(page.getPrintedPageNumber());
			bookmark.setPageOrder(page.getAbsolutePageNumber());
			if(activeBook.getActiveCourse()!=null)
			{
				bookmark.setCourseUserId( activeBook.getActiveCourse().getCourseUserId());
			}
			insertBookmark(bookmark, bookId, bookEditionId,courseId);
			setPageBookmark(bookmarked, bookId, bookEditionId, page.getAbsolutePageNumber(),courseId);
			setBookmarkPendingState(page.getAbsolutePageNumber(), bookId, bookEditionId, pendingState);
			
			if (!isOffline()) {
				result.success = application.getWebService().setBookmark(bookmarked, activeBook, page);
				
				if (result.success) {
					if (bookmarked) {
						setBookmarkPendingState(page.getAbsolutePageNumber(), bookId, bookEditionId, 0);
					} else {
						removeBookmark(page.getAbsolutePageNumber(), bookId, bookEditionId,courseId);
					}
				}
			} else {
				result.success = true;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(SetBookmarkResult result) {			
			if (result.success) {
				callback.setBookmarkSuccess(page);				
			} else {
				callback.setBookmarkFailure(result.error);
			}
		}

		private class SetBookmarkResult {
			public boolean success;
			public String error;
		}
	}
	
	private class PageDownloadBackgroundTasks extends AsyncTask<Void,Void,Void>
	{
		ActiveBook activeBook;
		int noOfPagesToDownload;
		int startPage;
		boolean previousTraversal;
		
		public PageDownloadBackgroundTasks(ActiveBook activeBook,int startPage,int noOfPagesToDownload, boolean previousTraversal)
		{
			this.activeBook = activeBook;
			this.noOfPagesToDownload = noOfPagesToDownload;
			this.startPage = startPage;
			this.previousTraversal = previousTraversal;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Log.d("Pearson DataStore","PageDownloadBackgroundTasks  " + (activeBook == null));

			int userBookId = activeBook.getUserBook().getUserBookId();
			long bookId = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			
			PearsonWebService webService = application.getWebService();
			File cacheDir = application.getDir("pages",Context.MODE_PRIVATE);
			String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";

			if (activeBook != null)
			{
				StringBuffer pageRange = new StringBuffer((startPage)+"");
				
				int endPage = 0;
				for (int i = 1; i < this.noOfPagesToDownload; i++)
				{
					int nextPage = startPage + i;
					
					if (this.previousTraversal && (startPage - i > 0)) {
						nextPage = startPage - i;
					}
					
					pageRange = pageRange.append(",").append(nextPage);
					
					endPage = nextPage;
				}
				
				PageList chapterPages = null;
				if (pageRange != null) {
					chapterPages = webService.fetchPages(activeBook, pageRange.toString());
				}
				
				if (chapterPages != null)
				{
					for (Page page: chapterPages.getPages())
					{
						if (page.getBookId() != 0 && !page.getPdfPath().equalsIgnoreCase("pdfPath")) {
							// Audio availability is fetched in a separate call
							PageList pagelist = application.getWebService().hasAudioOnPage(activeBook.getUserBook(), page);
							if (pagelist != null && pagelist.getPages() != null && pagelist.getPages().size() > 0) {
								page.setHasAudio(pagelist.getPages().get(0).hasAudio());
							}							
							activeBook.getPagesRequested().add(page.getAbsolutePageNumber());
							application.setCurrentBook(activeBook);

							Log.d("Pearson DataStore","PageDownloadBackgroundTasks  savePageToDB started for page " + page.getAbsolutePageNumber());
							savePageToDB(bookId, bookEditionId, courseId, page.getAbsolutePageNumber(), page);
							Log.d("Pearson DataStore","PageDownloadBackgroundTasks  savePageToDB completed for page " + page.getAbsolutePageNumber());
							
							String path = pathPrefix + page.getAbsolutePageNumber();
							File file = new File(path);
							if (!file.exists())
							{
								ActivePage activePage = new ActivePage(page.getAbsolutePageNumber());
								activePage.setPrintedPageNumber(page.getPrintedPageNumber());
								activePage.setPage(page);
								CachePDFandCachePageInBook cachePDFandCachePageInBook = new CachePDFandCachePageInBook(activeBook,activePage);
								cachePDFandCachePageInBook.execute();
							}
						}
					}
				}

				List<Region> links = webService.fetchLinksForChapter(activeBook, pageRange.toString());
				boolean Iss11course = false;
				if (links != null && links.size() > 0)
				{
					if(activeBook.getActiveCourse().getScenario() == 11 || activeBook.getActiveCourse().getScenario() == 88 )
					{
						Iss11course = true;
					}
					saveLinks(links, bookId,bookEditionId, (startPage), endPage, Iss11course);
				}
			}

			Log.d("Pearson DataStore","PageDownloadBackgroundTasks  completed ");
			return null;
		}
	}
	
	private class PageDownloadBackgroundThread extends Thread
	{
		ActiveBook activeBook;
		int noOfPagesToDownload;
		int startPage;
		boolean previousTraversal;
		
		public PageDownloadBackgroundThread(ActiveBook activeBook,int startPage,int noOfPagesToDownload, boolean previousTraversal)
		{
			this.activeBook = activeBook;
			this.noOfPagesToDownload = noOfPagesToDownload;
			this.startPage = startPage;
			this.previousTraversal = previousTraversal;
		}
		
		@Override
		public void run() 
		{
			Log.d("Pearson DataStore","PageDownloadBackgroundThread  " + (activeBook == null));
			int userBookId = activeBook.getUserBook().getUserBookId();
			long bookId = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			
			PearsonWebService webService = application.getWebService();
			File cacheDir = application.getDir("pages",Context.MODE_PRIVATE);
			String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";

			if (activeBook != null)
			{
				StringBuffer pageRange = new StringBuffer((startPage)+"");
				
				int endPage = 0;
				for (int i = 1; i < this.noOfPagesToDownload; i++)
				{
					int nextPage = startPage + i;
					
					if (this.previousTraversal && (startPage - i > 0)) {
						nextPage = startPage - i;
					}
					
					pageRange = pageRange.append(",").append(nextPage);
					
					endPage = nextPage;
				}
				
				PageList chapterPages = null;
				if (pageRange != null) {
					chapterPages = webService.fetchPages(activeBook, pageRange.toString());
				}
				
				if (chapterPages != null)
				{
					for (Page page: chapterPages.getPages())
					{
						if (page.getBookId() != 0 && !page.getPdfPath().equalsIgnoreCase("pdfPath")) {
							// Audio availability is fetched in a separate call
							PageList pagelist = application.getWebService().hasAudioOnPage(activeBook.getUserBook(), page);
							if (pagelist != null && pagelist.getPages() != null && pagelist.getPages().size() > 0) {
								page.setHasAudio(pagelist.getPages().get(0).hasAudio());
							}							
							activeBook.getPagesRequested().add(page.getAbsolutePageNumber());
							application.setCurrentBook(activeBook);
							Log.d("Pearson DataStore","PageDownloadBackgroundThread  savePageToDB started for page " + page.getAbsolutePageNumber());
							savePageToDB(bookId, bookEditionId, courseId, page.getAbsolutePageNumber(), page);
							Log.d("Pearson DataStore","PageDownloadBackgroundThread  savePageToDB completed for page " + page.getAbsolutePageNumber());
							
							String path = pathPrefix + page.getAbsolutePageNumber();
							File file = new File(path);
							if (!file.exists())
							{
								ActivePage activePage = new ActivePage(page.getAbsolutePageNumber());
								activePage.setPrintedPageNumber(page.getPrintedPageNumber());
								activePage.setPage(page);
								Thread cachePDFandCachePageInBookThread = new CachePDFandCachePageInBookThread(activeBook,activePage);
								cachePDFandCachePageInBookThread.setPriority(Thread.MIN_PRIORITY);
								cachePDFandCachePageInBookThread.start();
							}
						}
					}
				}

				List<Region> links = webService.fetchLinksForChapter(activeBook, pageRange.toString());
				boolean Iss11course = false;
				if (links != null && links.size() > 0)
				{
					if(activeBook.getActiveCourse().getScenario() == 11 || activeBook.getActiveCourse().getScenario() == 88 )
					{
						Iss11course = true;
					}
					saveLinks(links, bookId,bookEditionId, (startPage), endPage, Iss11course);
				}
			}

			Log.d("Pearson DataStore","PageDownloadBackgroundThread  completed ");
		}
	}

	private class RefreshPageProcess extends RoboAsyncTask<Page>
	{
		private ActivePage page;
		private BookPagePdfFetchCompletion callback;

		public RefreshPageProcess(ActivePage page, BookPagePdfFetchCompletion callback)
		{
			this.page = page;
			this.callback = callback;
		}

		@Override
		public Page call() throws Exception
		{
			Page p = application.getWebService().fetchPage(application.getCurrentBook(), page.getPrintedPageNumber());
			if (p != null)
			{
				ActiveBook ab = application.getCurrentBook();
				if (ab != null)
				{
					DataStoreBook book = ab.getUserBook().getBook();
					long bookId = book.getBookId();
					int bookEditionId = book.getBookEditionId();
					int courseId = ab.getActiveCourse().getCourseId();
					int pageNumber = page.getAbsolutePageNumber();
					savePageToDB(bookId, bookEditionId, courseId, pageNumber, p);
				}
			}
			return p;
		}

		@Override
		protected void onSuccess(Page p) throws Exception
		{
			if (p != null)
			{
				page.setBookmarked(p.isBookmark());
			}
			callback.pdfFetchCompleted(page, "");
		}
	}

	private class SavePDFStreamThread extends Thread
	{
		StreamRequestResult pdfFetchResult;
		int absolutePageNumber;

		SavePDFStreamThread(StreamRequestResult pdfFetchResult, int absolutePageNumber)
		{
			this.pdfFetchResult = pdfFetchResult;
			this.absolutePageNumber = absolutePageNumber;
		}

		@Override
		public void run()
		{
			try {
				long t1=System.currentTimeMillis();
				cachePagePdf(absolutePageNumber, pdfFetchResult, null, null);
				long t2=System.currentTimeMillis();
				Log.d("Pearson DataStore","SavePDFStreamThread run " + (t2-t1));
				pdfFetchResult = null;
				absolutePageNumber = 0;
			} catch (Exception e) {
				Log.e("Pearson DataStore","SavePDFStreamThread ::: "+e.getMessage());
			}
		}
	}
	
	private class UnknownAssetTask extends AsyncTask<Void, Void, Boolean>
	{
		String url;
		UnknownAssetResult uaar;
		public UnknownAssetTask(String url, UnknownAssetResult uaar)
		{
			this.url = url;
			this.uaar = uaar;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean isProtected = false;
			
			HttpResponse response;
			
			PearsonWebService webService = application.getWebService();
			HttpRequestBase request = new HttpHead(url);
			StreamRequestResult resultObject = webService.isolatedWebQuery(request);
			
			response = resultObject.response;
			
			if(response != null) 
			{ 
				int code = response.getStatusLine().getStatusCode(); 
				
				if(code >= 300 && code <= 305)
				{
					// a redirect marks the asset as protected
					isProtected = true;
				}
				else 
				{
					isProtected = false;
				}
			}
			
			return isProtected;
		}
		
		@Override
		protected void onPostExecute(Boolean isProtected)
		{
			super.onPostExecute(isProtected);
			
			String ext = url.substring(url.lastIndexOf(".") + 1);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			
			
			if(isProtected || (type != null && type.contains("image")))
			{
				// fetch the document first, then hand over its file name
				
				FetchDocumentProcess fdp = new FetchDocumentProcess(new AssetDownloadCompletion()
				{
					@Override
					public void documentDownloaded(Uri uri, String fileName)
					{
						super.documentDownloaded(uri, fileName);
						uaar.processResult(fileName);
					}
				}, isProtected);
				fdp.execute(url);
			}
			else
			{	
				// go directly to url
				uaar.processResult(url);
			}
		}
	}
}
