package com.melvivik.android.etext.datastore;

// Left over from the DataStore merge: repeats that differ from the copy kept in DataStore.java. Not part of the build.
@Singleton
public class DataStore {

	private class FetchGlossaryTermProcess extends AsyncTask<Void, Void, GlossaryTerm> {

		private GlossaryActivity.GlossaryTermFetchCallback callback;
		private String glossaryEntryId;
		private String language;
		
		public FetchGlossaryTermProcess(GlossaryActivity.GlossaryTermFetchCallback c, String gei, String lang) {
			callback = c;
			glossaryEntryId = gei;
			language = lang;
		}
		
		@Override
		protected GlossaryTerm doInBackground(Void... unused) {
			GlossaryTerm gt = application.getWebService().fetchGlossaryTerm(application.getCurrentBook(), glossaryEntryId, language);
			if (gt == null) {
				Log.e("Pearson DataStore", "Failed to fetch glossary Term");
			}
			return gt;
		}

		@Override
		protected void onPostExecute(GlossaryTerm gt) {
			callback.glossaryTermFetchCompleted(gt);
		}

	}

	public interface ProgressListener {
		public boolean onProgress(int fileStride);
	}
}
