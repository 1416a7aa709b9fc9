/*
 * Builds the personal settings screen hosted by SettingsActivity. onCreateView inflates the layout
 * and caches its views and empty lists, and onActivityCreated then fills them from the current
 * web-service session and the application's current book, so it depends on onCreateView having run
 * first. The audio checkbox saves its state to the data store and tells the hosting activity,
 * which records the change in its result intent. The highlight buttons show the book's three
 * configured color names as drawables and mark the current default in light gray. The shared click
 * listener moves that mark and saves the newly chosen default.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.BookSettings;
import com.melvivik.android.etext.model.UserSessionInfo;
import com.melvivik.android.etext.webservice.Session;

import java.util.ArrayList;
import java.util.List;

public class PersonalSettingsFragment extends Fragment {
    
    @SuppressWarnings("unused")
    private static final String TAG = "Personal Settings Fragment";
    
    /**
     * Assigned in onActivityCreated from the current session and read only there to build the
     * displayed name.
     */
    private UserSessionInfo sessionInfo;
    private TextView accountName, accountEmail, settingsLabel, audioLabel, highlightLabel;
    private CheckBox etextAudioCheckbox;
    private ImageButton highlight1, highlight2, highlight3;
    /**
     * Color names kept in button order: index 0, 1 and 2 belong to highlight1, highlight2 and
     * highlight3, and highlightSelected reads them by the same index.
     */
    private List<String> highlightColors;
    /**
     * Drawable ids parallel to highlightColors, with 0 standing in for a null or unrecognised
     * color name.
     */
    private List<Integer> highlightImages;

    public static PersonalSettingsFragment newInstance() {
        PersonalSettingsFragment fragment = new PersonalSettingsFragment();
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the view is not attached here; the fragment manager attaches
        // the returned root itself.
        View root = inflater.inflate(R.layout.settings_personal_fragment, null);
        
        accountName = (TextView) root.findViewById(R.id.name_value);
        accountEmail = (TextView) root.findViewById(R.id.email_value);
        settingsLabel = (TextView) root.findViewById(R.id.etext_settings_header);
        audioLabel = (TextView) root.findViewById(R.id.text_audio_heading);
        etextAudioCheckbox = (CheckBox) root.findViewById(R.id.text_audio_checkbox);
        highlightLabel = (TextView) root.findViewById(R.id.settings_highlight_label);
        highlight1 = (ImageButton) root.findViewById(R.id.settings_highlight_1);
        // Every button starts with a transparent background so that none looks selected until
        // onActivityCreated grays the default.
        highlight1.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        highlight2 = (ImageButton) root.findViewById(R.id.settings_highlight_2);
        highlight2.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        highlight3 = (ImageButton) root.findViewById(R.id.settings_highlight_3);
        highlight3.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Recreated on every onCreateView, so a rebuilt view does not append a second set of three
        // colors after the first.
        highlightColors = new ArrayList<String>();
        highlightImages = new ArrayList<Integer>();
 
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        PearsonApplication app = (PearsonApplication) getActivity().getApplication();
        
        Session session = app.getWebService().getCurrentSession();
        sessionInfo = session.getSessionInfo();
        // Each name part is converted from HTML and joined with a space, and the joined string is
        // parsed by Html.fromHtml once more on the next line.
        String name = Html.fromHtml(sessionInfo.getFirstName()) + " " + Html.fromHtml(sessionInfo.getLastName());
        accountName.setText(Html.fromHtml(name));
        accountEmail.setText(session.getUser().getEmail());
        
        // The saved state is applied before the listener is attached, so this initial setChecked
        // neither writes to the data store nor marks audio as changed.
        etextAudioCheckbox.setChecked(app.getCurrentBook().getUserBook().getBook().isAudioTextEnabled());
        etextAudioCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each toggle saves the flag first and then calls textAudioChanged, which sets
            // TEXT_AUDIO_CHANGED in the activity's result; the cast requires the host to be
            // SettingsActivity.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((PearsonApplication) getActivity().getApplication()).getDataStore().setBookAudioEnabled(isChecked);
                ((SettingsActivity) getActivity()).textAudioChanged();
            }
        
        });
        
        // If this is not an audio book, hide the audio setting section
        if (!app.getCurrentBook().hasAudioSyncButton()) {
            audioLabel.setVisibility(View.GONE);
            etextAudioCheckbox.setVisibility(View.GONE);
            // If user is an instructor, then hide settings label
            if (app.isInstructor()) {
                // Instructors also get the highlight section hidden below, so in this case neither
                // audio nor highlight settings remain under the header.
                settingsLabel.setVisibility(View.GONE);
            }
        }
        
        // If user is instructor, show no highlight colors
        if (app.isInstructor()) {
            showHighlightColors(false);
        } else {
            
            // If current book has highlight setting, show default highlight colors
            BookSettings settings = app.getCurrentBook().getSettings();
            // The buttons are wired only when the book has a default color; otherwise the whole
            // highlight section is hidden.
            if (settings.getDefaultHighlightColor() != null) {
                
                // Add click listeners
                highlight1.setOnClickListener(highlightSelected);
                highlight2.setOnClickListener(highlightSelected);
                highlight3.setOnClickListener(highlightSelected);
                
                // Set highlight colors
                highlightColors.add(settings.getHighlightColor1());
                highlightColors.add(settings.getHighlightColor2());
                highlightColors.add(settings.getHighlightColor3());
                // Names match case-insensitively, so "GREEN" maps to highlight_green, while
                // "Orange" or a null name adds 0 and keeps the two lists aligned.
                for(String color: highlightColors) {
                    if (color != null) {
                        if (color.equalsIgnoreCase("Blue")) {
                            highlightImages.add(R.drawable.highlight_blue); 
                        } else if (color.equalsIgnoreCase("Green")) {
                            highlightImages.add(R.drawable.highlight_green); 
                        } else if (color.equalsIgnoreCase("Magenta")) {
                            highlightImages.add(R.drawable.highlight_magenta);
                        } else if (color.equalsIgnoreCase("Red")) {
                            highlightImages.add(R.drawable.highlight_red);
                        } else if (color.equalsIgnoreCase("Yellow")) {
                            highlightImages.add(R.drawable.highlight_yellow);
                        } else {
                            highlightImages.add(0);
                        }
                    } else {
                        highlightImages.add(0);
                    }
                }
                // Indexes 0 to 2 always exist here, because exactly three colors were added and
                // the loop adds one image for each.
                highlight1.setImageResource(highlightImages.get(0));
                highlight2.setImageResource(highlightImages.get(1));
                highlight3.setImageResource(highlightImages.get(2));
                
                
                // Select color currently in use
                String defaultColor = settings.getDefaultHighlightColor();
                // defaultColor is known to be non-null from the check above. The first matching
                // slot wins, so if two slots share a name only the earlier button turns gray, and
                // if none match no button is marked.
                if (defaultColor.equalsIgnoreCase(highlightColors.get(0))) {
                    highlight1.setBackgroundColor(Color.LTGRAY);
                } else if (defaultColor.equalsIgnoreCase(highlightColors.get(1))) {
                    highlight2.setBackgroundColor(Color.LTGRAY);
                } else if (defaultColor.equalsIgnoreCase(highlightColors.get(2))) {
                    highlight3.setBackgroundColor(Color.LTGRAY);
                }
                
            // If not, show no highlight colors
            } else {
                showHighlightColors(false);
            }
        }
    }
    
    /**
     * Get rid of gray background from highlight image views
     * and update default highlight color
     */
    private View.OnClickListener highlightSelected = new View.OnClickListener() {

        // All three backgrounds are cleared first so that at most one button stays gray after the
        // click.
        @Override
        public void onClick(View v) {
            
            // Make all image views show default background
            highlight1.setBackgroundColor(Color.TRANSPARENT);
            highlight2.setBackgroundColor(Color.TRANSPARENT);
            highlight3.setBackgroundColor(Color.TRANSPARENT);

            // Select highlight color
            PearsonApplication app = (PearsonApplication) getActivity().getApplication();
            BookSettings settings = app.getCurrentBook().getSettings();
            // The view id picks the same index used at setup. If it matches no button, the default
            // is left unchanged and is still saved below.
            if (v.getId() == R.id.settings_highlight_1) {
                highlight1.setBackgroundColor(Color.LTGRAY);
                settings.setDefaultHighlightColor(highlightColors.get(0));
            } else if(v.getId() == R.id.settings_highlight_2){
                highlight2.setBackgroundColor(Color.LTGRAY);
                settings.setDefaultHighlightColor(highlightColors.get(1));
            } else if(v.getId() == R.id.settings_highlight_3) {
                highlight3.setBackgroundColor(Color.LTGRAY);
                settings.setDefaultHighlightColor(highlightColors.get(2));
            }
                     
            // Save highlight
            app.getDataStore().saveUserBookSettings(true, app.getCurrentBook(), settings.getDefaultHighlightColor());
        }
        
    };
    
    /**
     * Toggle visibility of highlight color heading and image views
     * @param show true to show them, false to hide them
     */
    private void showHighlightColors(boolean show) {
        int vis;
        if (show) {
            vis = View.VISIBLE;
        } else {
            // GONE rather than INVISIBLE, so the hidden label and buttons take up no layout space.
            vis = View.GONE;
        }
        highlightLabel.setVisibility(vis);
        highlight1.setVisibility(vis);
        highlight2.setVisibility(vis);
        highlight3.setVisibility(vis);
    }
    
}
