package com.melvivik.android.etext.controller;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 *	Book fragment.
 *  Shows one instance of ActiveBook.
 *
 */
public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
		ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
		NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
		LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

	public enum AssetType { IMAGE, AUDIO, VIDEO, TEXT_HTML }

    private ActiveBook activeBook;

    private MultipageAnnotatedScrollView annotationsView;

    private List<ActivePage> activePages;

    private HashMap<ActivePage, BASetBookmarkCompletion> bookmarkTasks;
    
    private boolean bookmarked;

    private View noteViewer;

    private PopupIndicatorTriangle popupTriangle;
    
    private DataStore dataStore;
    private PearsonApplication app;

    private class BADocumentDownloadCompletion extends DocumentDownloadCompletion {
    	int linkTypeId = -1;
    	String contentType = "";

    	public BADocumentDownloadCompletion() {
    		super(FormatPreference.File);
    	}

    	public BADocumentDownloadCompletion(int linkTypeId) {
    		super(FormatPreference.File);
    		this.linkTypeId = linkTypeId;
    	}

    	public BADocumentDownloadCompletion(int linkTypeId, String contentType) {
    		super(FormatPreference.File);
    		this.linkTypeId = linkTypeId;
    		this.contentType = contentType;
    	}

		@Override
		public void documentDownloaded(Uri uri, String filePath) {
			if (uri == null) {
				Log.d("Pearson BookActivity", "Document was not downloaded.");
				Toast.makeText(getActivity() != null ? getActivity() : app, "Document could not be downloaded.", Toast.LENGTH_SHORT).show();
			}
			
			if (filePath != null) {
				switch (linkTypeId) {
				case 4:
					viewAssetInternally(AssetType.AUDIO, filePath);
					break;
				case 7:
					case 9:
					case 15:
						// Choose the viewer by content type
						if (contentType != null) {
							if (contentType.startsWith("video")) {
								viewAssetInternally(AssetType.VIDEO, filePath);
							} else if (contentType.startsWith("audio")) {
								viewAssetInternally(AssetType.AUDIO, filePath);
							} else {
								// Other documents are opened externally
								viewAssetExternally(filePath);
							}
						}
						DialogHelper.hideDialog(getFragmentManager());
						break;
					case 12:
						playFaceLessAudio(filePath);
						break;
					case 13:
				        viewAssetInternally(AssetType.VIDEO, filePath);
						break;
				}
			}
		}
    }
    
    public class BASetBookmarkCompletion implements SetBookmarkCompletion {
    	
    	private ActivePage activePage;
    	
    	public BASetBookmarkCompletion(ActivePage ap) {
    		activePage = ap;
    	}
    	
		@Override
		public void setBookmarkSuccess(Page p) {
			removeBookmarkTask();
			
			ActivePage ap = activeBook.getCachedPage(p.getAbsolutePageNumber());
			if (ap != null) {
				ap.setBookmarked(bookmarked);
			} else {
				Log.e("Pearson BookActivity", "Page " + p.getAbsolutePageNumber() + " not found in active book; skipping bookmark update");
			}
			
			String action;
			if (bookmarked) {
				action = "Adding";
				Bookmark b = new Bookmark();
				b.setPageNumber(p.getPrintedPageNumber());
				b.setPageOrder(p.getAbsolutePageNumber());
				activeBook.addBookmark(b);
			} else {
				action = "Removing";
				activeBook.removeBookmark(p.getAbsolutePageNumber());
			}
			invalidateAnnotations();
			
			Log.d("Pearson BookActivity", action + " bookmark for page " + p.getPrintedPageNumber() + " / " + p.getAbsolutePageNumber());
		}

		@Override
		public void setBookmarkFailure(String errorMessage) {
			removeBookmarkTask();
			
			bookmarked = !bookmarked; // We'll revert to the last state
			Log.e("Pearson BookActivity", "ERRORS! Bookmark unable to be set:\n" + errorMessage);
		}
		
		private void removeBookmarkTask() {
			Log.d("Pearson BookActivity", "bookmark task complete, removing from map");
			bookmarkTasks.remove(activePage);
		}
    }

	private class BookActivityBookmarkCallback extends BookmarkFetchCallback {

        @Override
        public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarks) {
        	if (getActivity() != null) {
            	
            	if (bookmarks != null) {
            		for (ActivePage ap : activePages) {
            			ap.setBookmarked(bookmarks.keySet().contains((long)ap.getAbsolutePageNumber()));
            		}
            	}

            	invalidateAnnotations();
        	}
        }
    }

    public class BookActivityChapterCallback extends ChapterFetchCallback {

        @Override
        public void chaptersFetched(Chapter.ChapterList chapterList) {
        	
            if (getActivity() != null && chapterList != null && chapterList.getChapters() != null && chapterList.getChapters().size() > 0) {

				activeBook.setChapters(chapterList);
            }
            
        }
    }
    
    public class BookActivityDeleteNoteCallback extends DeleteNoteCallback {

		@Override
		public void noteDeleted(Note n) {
			if (n != null) {
				if (n.getNoteId() != 0) {
					n = annotationsView.getNoteById(n.getNoteId());
				} else if (n.getPendingId() != 0) {
					n = annotationsView.getNoteByPendingId(n.getPendingId());
				}

				if (n == null) {
					invalidateAnnotations();					
				}
			}
		}
    	
    }
    
    // Broadcast receiver that reacts to network connectivity changes
    private class BookFragmentConnectivityReceiver extends ConnectivityBroadcastReceiver {
    	
    	private boolean offline = dataStore.isOffline();

    	public BookFragmentConnectivityReceiver() {}

    	@Override
    	protected void onNetworkDisconnected() {
            if (!offline) {
            	offline = true;
            	if (activeBook != null) {
            		enableMenuItems();
					reloadAnnotations();
					setupActionBarLabels(activeBook);
	            	showAudioControls();
            	}
            }
    	}

        @Override
        protected void onNetworkConnected() {

            // On reconnect, sync the personalizations
            if (!isInitialStickyBroadcast()) {
                if (offline) {
                    PearsonApplication mylocalappref = (PearsonApplication)getActivity().getApplication();

                    // If user is not logged in , go to login page
                    if (mylocalappref != null && !mylocalappref.isUserLoggedInOnline()) {

                        // Only in PowerSchool mode does it go to the login page
                        SharedPreferences prefs   = mylocalappref.getSharedPreferences(("POWERSCHOOLPREFERENCES"), Context.MODE_PRIVATE);
                        String  appType = prefs.getString("APPTYPE", "");

                        if (mylocalappref.isRumba() && mylocalappref.isPowerSchoolMode() && mylocalappref.isPowerRumba() && appType!= null &&  appType.equalsIgnoreCase("PowerSchool")) {
                            // PowerRumba
                            // We have lost a session. Put up a toast and return to the login page
                            Intent loginpageintent = new Intent(getActivity(), LoginActivity.class);
                            // Clear the existing task and start the login page in a new one.
                            loginpageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
                            startActivity(loginpageintent);
                        }

                    } else {

                        offline = false;
                        Log.d("Pearson BookActivity", "Regained network connectivity.");

                        SyncPersonalizations syncTask = new SyncPersonalizations();
                        syncTask.execute();
                    }

                }
            }
        }
    }

 	private class BookGlossaryFetchCallback extends BasketEntriesFetchCallback {

		@Override
		public void basketCollectionFetchCompleted(Basket.BasketCollection basketCollection) {
			Log.d("Pearson BookActivity", ">>>>>>>>>>>>>>>>>>>>>>>> Glossary fetched and saved");
		}
 	}

    private class BookInfoCallback extends BookMoreInfoCallback {

        @Override
        public void bookInfoFetchCompleted(UserBook book) {
			// Missing book, book status 6 or subscription status 2: close
            if ((book == null) || (book.getBook().getStatusId() == 6)
                    || (book.getSubscriptionStatus() == 2)) {
            	getActivity().finish();

            } else if (book != null) {  // Active; cache local session id

                PearsonApplication app = (PearsonApplication)getActivity().getApplication();
                PearsonWebService ws = app.getWebService();
                ws.getCurrentSession().addLocalSessionId(book.getBook().getBookId(), book.getLocalSessionId());

            }
        }
    }

 	private class BookLanguagesFetchCallback extends LanguagesFetchCallback {

 		@Override
 		public void glossaryLanguagesFetchCompleted(List<Language> languageList) {
 			if (languageList != null) {
 				Language defaultLang = null;
 				for (Language l : languageList) {
 					if (l.isDefault()) {
 						defaultLang = l;
 						break;
 					}
 				}
 				
 				if (defaultLang != null) {

 	                // basket type 2 is the glossary
 	                Basket glossary = activeBook.getBasketByType(2);
 	                if (glossary != null) {
 	                    dataStore.getBasketEntriesForBasket(new BookGlossaryFetchCallback(), glossary.getId(), defaultLang.getLanguage());
 	                }
 				}
 			}
 		}
 	}
 	
 	private class BookNotesReportCallback extends NotesReportCallback {

 		@Override
 		public void notesReportFetchCompleted(Note.NoteList notesReport) {
			Log.d("Pearson BookActivity", "Notes Report fetched successfully");
 		}
 		
 	}
 	
    public class DeleteHighlight extends AsyncTask<Highlight, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Highlight... params) {

            // only one highlight is passed in
            Highlight highlight = params[0];
            // delete the highlight
            Boolean rc = dataStore.deleteHighlight(activeBook.getUserBook(), highlight);
            return rc;
        }
    }

	private class EditNoteListener implements View.OnClickListener {

		private Note selectedNote;
		
		public EditNoteListener(Note note) {
			selectedNote = note;	
		}
		
		@Override
		public void onClick(View v) {
			String desc = selectedNote.getDesc().toUpperCase();
			if (desc.contains("<B>") || desc.contains("<I>") || desc.contains("<U>") || desc.contains("<A HREF=")) {  // Note contains rich text
	            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setMessage(R.string.notes_alert_message)
	            		.setTitle(R.string.notes_alert_title)
	    	           	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	    	    			@Override
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
	    	    				intent.putExtra("DESCRIPTION", selectedNote.getDesc());
	    	    				intent.putExtra("IS_SHARED", selectedNote.isShared());
	    	    				startActivityForResult(intent, 3);
	    	    				if (noteViewer != null) {
	    	    					noteViewer.setVisibility(View.INVISIBLE);
	    	    				}
	    	    				if (popupTriangle != null) {
	    	    					popupTriangle.setVisibility(View.INVISIBLE);
	    	    				}
	    	    			}
	    	            })
	    	            .setNegativeButton(R.string.no, null);
	            final AlertDialog alert = builder.create();
	            alert.show();
			} else {
				Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
				intent.putExtra("DESCRIPTION", selectedNote.getDesc());
				intent.putExtra("IS_SHARED", selectedNote.isShared());
				startActivityForResult(intent, 3);
				if (noteViewer != null) {
					noteViewer.setVisibility(View.INVISIBLE);
				}
				if (popupTriangle != null) {
					popupTriangle.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

    
    private class HandleLinkTask extends AsyncTask<Void, Void, String> {

		private boolean isProtected = false;
		private Region link;
		private String contentType = "";

		public HandleLinkTask(Region link) {
			this.link = link;
		}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

		@Override
		protected String doInBackground(Void... params) {
            String url = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        	PearsonWebService webService = app.getWebService();
            if (webService == null) {
                url = null;

            } else {

				// get the http cookie store for normal page http retrievals
				BasicCookieStore cookieStore = webService.getCookies();

				// if powerrumba get all the cookies from powerschool cookie store and put in the normal http cookie store
                if (cookieStore != null) {

					if (app.isPowerRumba()) {
						BasicCookieStore powerSchBasicCookieStore = app.getPowerSchoolCookieStore();
                        // Copy the PowerSchool cookies on every link click
                        if (powerSchBasicCookieStore != null && cookieStore != null) {

                            List<Cookie> cookies = powerSchBasicCookieStore.getCookies();

                            for (Cookie c : cookies) {
                                cookieStore.addCookie(c);
                            }
                        }
                    }

                    // hand the cookies to the WebView cookie manager
                    CookieSyncManager.createInstance(getActivity());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);

                    List<Cookie> cookies = cookieStore.getCookies();
                    for (Cookie cookie : cookies) {
                        String domain = cookie.getDomain();
                        String value = cookie.getName() + "=" + cookie.getValue() + ";    domain=" + cookie.getDomain();
                        cookieManager.setCookie(domain, value);
                        CookieSyncManager.getInstance().sync();
                    }
                }
				HttpResponse response = webService.isolatedWebQuery(new HttpHead(url)).response;
				if (response != null) {
					final int statusCode = response.getStatusLine().getStatusCode();
					isProtected = (statusCode >= 300 && statusCode <= 305);
					if (isProtected) {
						response = webService.webQuery(new HttpHead(url)).response;
						if (response != null) {
							contentType = response.getFirstHeader("Content-Type").getValue();
						}
					} else {
						contentType  = response.getFirstHeader("Content-Type").getValue();
					}
				}

				if (contentType.compareTo("") == 0) {
					// get content type from file extension
					String ext = url.substring(url.lastIndexOf(".") + 1);
					String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);		
					contentType = type;
				}
            }
            
            return url;
		}

		@Override
		protected void onPostExecute(String url) {
			int linkTypeId = link.getLinkTypeId();
			if (isProtected) {
				switch (linkTypeId) {
				case 1: {
					viewAssetInternally(AssetType.IMAGE, url); // single image
					break;
				}
				case 4:
				case 12:
				case 13: {
					if ((linkTypeId == 13) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
						viewAssetInternally(AssetType.VIDEO, url);
					} else { 
						dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId));
					}
					break;
				}
				case 7:
				case 9:
				case 15: {
					// Choose the viewer by content type
					if (contentType != null) {
						// the browser view flag sends html links to the web browser
						if ((link.getIsBrowserView()!= null) && link.getIsBrowserView().equals("Y") && contentType.startsWith("text/html")) {
							launchAssetInWebBrowser(url);
						} else if (contentType.startsWith("text/html")) {
							viewAssetInternally(AssetType.TEXT_HTML, url);
						} else if (contentType.startsWith("image")) {
				        	viewAssetInternally(AssetType.IMAGE, url);
				        } else if ((contentType.startsWith("video")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
				        	viewAssetInternally(AssetType.VIDEO, url);
						} else {
							// Other types are downloaded first
							dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId, contentType));
						}
					}
					DialogHelper.hideDialog(getFragmentManager());
					break;
				}
				}
			} else {

				switch (linkTypeId) {
				case 1:
					viewAssetInternally(AssetType.IMAGE, url);
					break;
				case 4:
					viewAssetInternally(AssetType.AUDIO, url);
					break;
				case 12:
					playFaceLessAudio(url);
					break;
				case 13:
			        viewAssetInternally(AssetType.VIDEO, url);
					break;
				case 7:
				case 9:
				case 15:
					// Choose the viewer by content type
					if (contentType != null) {
						// the browser view flag sends html links to the web browser
						if ((link.getIsBrowserView()!= null) && link.getIsBrowserView().equals("Y") && contentType.startsWith("text/html")) {
							launchAssetInWebBrowser(url);
						} else if (contentType.startsWith("text/html")) {
							viewAssetInternally(AssetType.TEXT_HTML, url);
						} else if (contentType.startsWith("image")) {
				        	viewAssetInternally(AssetType.IMAGE, url);
						} else if (contentType.startsWith("video")) {
				        	viewAssetInternally(AssetType.VIDEO, url);
						} else if (contentType.startsWith("audio")) {
				        	viewAssetInternally(AssetType.AUDIO, url);
						} else {
							// Other types are downloaded first
							dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId, contentType));
						}
					}
					DialogHelper.hideDialog(getFragmentManager());
					break;
				}
			}
		}
    }

}
