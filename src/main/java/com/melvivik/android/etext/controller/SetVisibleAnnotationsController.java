/*
 * Shows three checkboxes that switch the visibility of links, notes and highlights in the page
 * view. Each toggle sends its own broadcast right away. The result Intent sent back on dismissal
 * carries all three states together. On creation, the boxes are set from the flags the host
 * activity received in its launching Intent. The fields are assigned only in onCreateView, so
 * navigationControllerWillDismiss must not run before the view exists.
 */
package com.melvivik.android.etext.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvivik.android.etext.R;

public class SetVisibleAnnotationsController extends FragmentViewController {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The action string and the three extra keys are shared by the live broadcasts, the dismissal
	 * result and the restored bundle, so receivers must use these same names.
	 */
	public static final String ANNOTATION_VISIBILITY_CHANGED = "Annotation Visibility Changed";
	public static final String SHOW_LINKS = "Show Links";
	public static final String SHOW_NOTES = "Show Notes";
	public static final String SHOW_HIGHLIGHTS = "Show Highlights";

	private static final String TAG = "Pearson SelectOverlaidItemsController";
	
	private CheckBox links;
	private CheckBox notes;
	private CheckBox highlights;

    public SetVisibleAnnotationsController(FragmentViewController previousController) {
        super(previousController);
        
    }
    
    public SetVisibleAnnotationsController(){};
    @Override
    public String getViewTitle() {
        return "Select Page Annotations";
    }

    @Override
    public Intent navigationControllerWillDismiss() {
        Intent result = new Intent();
        result.putExtra(SHOW_LINKS, links.isChecked());
        result.putExtra(SHOW_NOTES, notes.isChecked());
        result.putExtra(SHOW_HIGHLIGHTS, highlights.isChecked());
        return result;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        View contentView = inflater.inflate(R.layout.book_toolbar_view_control, container, false);
       
        // The title label belongs to the host activity, which must be a NavigationController or
        // this cast throws ClassCastException.
        TextView titleView = ((NavigationController) getActivity()).getNavTextView();
        titleView.setText(R.string.view_control_title);

        links = (CheckBox) contentView.findViewById(R.id.view_control_links);
        links.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The broadcast holds only this box's key, so a receiver learns which annotation
				// type changed by which extra is present.
				Intent i = new Intent(ANNOTATION_VISIBILITY_CHANGED);
		        i.putExtra(SHOW_LINKS, links.isChecked());
		        getActivity().sendBroadcast(i);
				
			}
		});

        notes = (CheckBox) contentView.findViewById(R.id.view_control_notes);
        notes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent i = new Intent(ANNOTATION_VISIBILITY_CHANGED);
		        i.putExtra(SHOW_NOTES, notes.isChecked());
		        getActivity().sendBroadcast(i);
				
			}
		});

        highlights = (CheckBox) contentView.findViewById(R.id.view_control_highlights);
        highlights.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent i = new Intent(ANNOTATION_VISIBILITY_CHANGED);
		        i.putExtra(SHOW_HIGHLIGHTS, highlights.isChecked());
		        getActivity().sendBroadcast(i);
			}
		});
        
        // The listeners are attached before this point, so restoring a value that differs from the
        // box's current state fires its listener and broadcasts it. A key missing from the bundle
        // reads as false, which leaves that box unchecked.
        Bundle checkboxStates = getActivity().getIntent().getBundleExtra("FragmentViewControllerExtras");
        if (checkboxStates != null) {
	        links.setChecked(checkboxStates.getBoolean(SHOW_LINKS));
	        notes.setChecked(checkboxStates.getBoolean(SHOW_NOTES));
	        highlights.setChecked(checkboxStates.getBoolean(SHOW_HIGHLIGHTS));
        }

        return contentView;
	}

}
