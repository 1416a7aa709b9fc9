package com.melvivik.android.etext.controller;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.util.Log;

import roboguice.activity.RoboActivity;

/**
 * Activity that shows a stack of FragmentViewControllers with a custom title bar holding a
 * back button, a title, a progress bar and an option button.
 */
public abstract class NavigationController extends RoboActivity {

    private static final String TAG = "Pearson NavigationController";
    
    protected FragmentViewController navInternal;

    private Button backButton;
    private Button optionButton;
    private ProgressBar navControllerProgressBar;
    private TextView navControllerTitle;
    
    private int pushedViewCount;
    
    public static final String ROOT_VIEW_CONTROLLER = "thisisrootviewcontrollerstring";

    /**
     * Sets up Navigation Controller Activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.navigation_activity_view);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.navigation_activity_title);
        navControllerProgressBar = (ProgressBar) findViewById(R.id.navigation_controller_progress_bar);
        navControllerTitle = (TextView) findViewById(R.id.navigation_controller_title);
        
        backButton = (Button) findViewById(R.id.navigation_controller_back_button);
        backButton.setOnClickListener(backButtonClick);
        
        optionButton = (Button) findViewById(R.id.navigation_controller_option_button);
        
        Stash s = (Stash) getLastNonConfigurationInstance();
        if(s != null){
            navInternal    = s.navInternal;
            pushedViewCount = s.pushedViewCount;
        } else {
            addChildFragment();
            pushedViewCount = 0;
        }
        updateBackButton();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance(){
        Stash stash = new Stash();
        stash.pushedViewCount = pushedViewCount;
        stash.navInternal = navInternal;
        return stash;
    }
    
    /**
     * Subclasses should implement this method to inflate whatever initial view they want to use.
     * @return An inflated view that initially will be presented by this NavigationController
     */
    protected abstract FragmentViewController getChildFragment();
    
    /*
     * Call upon the subclass to inflate the child view controller callback and add it to the layout.
     */
    private void addChildFragment() {
        navInternal = getChildFragment();
        if(getFragmentManager().findFragmentById(R.id.navigation_controller_container)==null) {
            Log.d(TAG, "Adding base child fragment");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.navigation_controller_container, navInternal);
            ft.commit();
        } else {
            // Handle case where a fragment is already in the container
            Log.d(TAG, "Adding empty base fragment");
            navInternal = (FragmentViewController) getFragmentManager().findFragmentById(R.id.navigation_controller_container);
        }
    }
    
    /*
     * Nothing beyond the default state is saved here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     * Nothing beyond the default state is restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Method to help implement outside touch of this dialog as causing it to dismiss
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int xToUse = getWindow().getAttributes().x;
            int yToUse = getWindow().getAttributes().y;
            int[] locationInView = {xToUse, yToUse};

            getWindow().getDecorView().getLocationOnScreen(locationInView);
            if (!isPointInsideView(locationInView[0], locationInView[1], getWindow().getDecorView().getWidth(), getWindow()
                    .getDecorView().getHeight(), (int) event.getX(), (int) event.getY())) {
                finish();
            }
        }
        return super.onTouchEvent(event);
    }

    /*
     * Useful method for helping us detect when an outside touch event occurs, so that we can dismiss
     * this dialog
     */
    private boolean isPointInsideView(int viewsX, int viewsY, int viewsWidth, int viewsHeight, int touchX, int touchY) {
        boolean ret = false;
        if (touchX >= 0 && touchX <= viewsWidth + 0 && touchY >= 0 && touchY <= viewsHeight + 0) {
            ret = true;
        }        
        return ret;
    }
    
    /**
     * Removes the current fragment and makes the provided controller current without adding it.
     * @param navController the new current controller
     */
    public void silentPushNavController(FragmentViewController navController){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if(navInternal.isAdded()){
            ft.remove(navInternal);
        }
        ft.commit();        
        navInternal = navController;
        pushedViewCount++;
    }
    
    /**
     * Move forward in the view history. The previous child view will be replaced with the view
     * managed by the provided navigation controller.
     * @param navController The next View to display
     */
    public void pushNavController(FragmentViewController navController) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
        if(navInternal.isAdded()){
            ft.remove(navInternal);
        }
        ft.add(R.id.navigation_controller_container, navController);      
        navInternal = navController;
        ft.commit();
        pushedViewCount++;
        updateBackButton();
    }
    
    /**
     * Navigate backwards in view history, replacing the current view with the previous view managed by the
     * NavigationController.
     */
    public void popNavController() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        if (navInternal.getPreviousController() != null) {
            navInternal.willPop();
            if(navInternal.isAdded()){
                ft.remove(navInternal);
            }
            ft.add(R.id.navigation_controller_container, navInternal.getPreviousController());
            navInternal.getPreviousController().onDisplayFromPopped(navInternal);
            navInternal = navInternal.getPreviousController();
        } else {
            finish();
        }
        ft.commit();
        pushedViewCount--;
        updateBackButton();
        showOptionButton(false);
    }
    
    /**
     * Causes the NavigationController's progress bar to become invisible.
     */
    public void progressEnd() {
        navControllerProgressBar.setVisibility(View.GONE);
    }
    
    /**
     * Causes the NavigationController's progress bar to become visible.
     */
    public void progressStart() {
        navControllerProgressBar.setVisibility(View.VISIBLE);
    }

    private void updateBackButton() {
        backButton.setVisibility(pushedViewCount>0? View.VISIBLE : View.INVISIBLE);
    }

    /*
     * onClickListener that will return us to the previous view
     */
    private View.OnClickListener backButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popNavController();
        }
    };

    public FragmentViewController getNavInternal() {
        return navInternal;
    }

    /**
     * Gets the TextView where the navigation controller's title is displayed.
     * @return the navigation controller's title TextView
     */
    public TextView getNavTextView(){
        return navControllerTitle;
    }
    /**
     * Get the text of the navigation controller's title TextView
     * @return Title text of the nav controller
     */
    public String getNavTitle(){
        return navControllerTitle.getText().toString();
    }
    
    /**
     * Sets the text of the navigation controller's title TextView
     */
    public void setNavTitle(String title){
        navControllerTitle.setText(title);
    }

    /**
     * Updates the text inside the Options button, makes it enabled and visible.
     * @param text The text to set on the Options button.
     */
    public void setOptionButtonTitle(String text) {
        optionButton.setVisibility(View.VISIBLE);
        optionButton.setEnabled(true);
        optionButton.setText(text);
    }
    
    /**
     * Sets the enabled state of the Options button
     */
    public void enableOptionButton(boolean enabled){
        optionButton.setEnabled(enabled);
    }
    
    /**
     * Changes the Visibility of the Options Button to VISIBLE if true, INVISIBLE if false.
     * This method also sets the enabled state of the Options button to the boolean given.
     * @param show whether the Options button is shown and enabled
     */
    public void showOptionButton(boolean show){
        optionButton.setEnabled(show);
        if(show){
            optionButton.setVisibility(View.VISIBLE);
        } else {
            optionButton.setVisibility(View.INVISIBLE);
        }    
    }

    /**
     * Gets the text in the Options button.
     * @return the String representation of the text in the Options Menu button
     */
    public String getOptionButtonText() {
        return (String) optionButton.getText();
    }

    /**
     * This method allows for the setting of a click listener for the Option button.
     * @param ocl An OnClickListener for this Option button
     */
    public void setOptionClickListener(View.OnClickListener ocl) {
        optionButton.setOnClickListener(ocl);
    }
    
    /**
     * This method allows for the setting of a click listener for the Back button.
     * @param ocl An onClickListener for this Back button
     */
    public void setBackButtonListener(View.OnClickListener ocl){
        backButton.setOnClickListener(ocl);
    }
    
    private class Stash {
        private FragmentViewController navInternal;
        private int pushedViewCount;
    }
}
