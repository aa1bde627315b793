/*
 * Shows guide pages in a ViewFlipper that the user moves through with horizontal flings. initPages
 * builds one page for each entry of guideImages. The last page carries a finish button unless
 * finishOnLastPage is set, in which case a left fling on the last page ends the guide instead.
 * Either way, finishing opens LoginActivity, writes isFirst=false to the default_set preferences
 * and closes this screen. currentPosition tracks the visible page and drives the dot indicators,
 * which are built and updated only when dotsHidden is false; on a first run a background-running
 * prompt is shown over the guide.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener {
    /**
     * Index of the page viewFlipper shows; onFling keeps it between 0 and pageViews.size() - 1.
     */
    private int currentPosition;
    /**
     * Pages in the order they were added to viewFlipper; its size bounds fling navigation.
     */
    private List<View> pageViews = new ArrayList<View>();
    private GestureDetector gestureDetector;
    private ViewFlipper viewFlipper;
    private LinearLayout pointsLayout;
    /**
     * One indicator per page, in pageViews order; stays empty while dotsHidden is true.
     */
    private List<ImageView> dotViews = new ArrayList<ImageView>();
    /**
     * While true, no indicators are created and setCurrentDotSelected does nothing.
     */
    private boolean dotsHidden = true;
    /**
     * When false, the last page has a finish button; when true, every page is a plain image and a
     * left fling on the last page ends the guide.
     */
    private boolean finishOnLastPage = false;
    /**
     * Each entry becomes one page in this order, so three entries give three pages.
     */
    private int[] guideImages = {R.mipmap.guide_1, R.mipmap.guide_2, R.mipmap.guide_3};

    /**
     * Guarded by dotsHidden because dotViews is empty then, and get would throw.
     */
    private void setCurrentDotSelected(boolean selected) {
        if (!dotsHidden) {
            dotViews.get(currentPosition).setSelected(selected);
        }
    }

    /**
     * Must run after onCreate has looked up viewFlipper and pointsLayout, because it adds children
     * to both.
     */
    private void initPages() {
        gestureDetector = new GestureDetector(this, this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts 8dp to pixels; at density 2.0 that gives 16 px on each side of a dot.
        int margin = (int) (8.0F * dm.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = margin;
        params.leftMargin = margin;
        for (int i = 0; i < guideImages.length; ++i) {
            // Only the last index gets the button layout, and only when finishOnLastPage is false;
            // with three images this is index 2.
            if (!finishOnLastPage && i == guideImages.length - 1) {
                View view = LayoutInflater.from(this).inflate(R.layout.layout_last_guide_with_button, null);
                ImageView image = (ImageView) view.findViewById(R.id.image);
                // Top padding is 110dp and bottom padding 20dp scaled by density, for example 220
                // and 40 px at density 2.0.
                image.setPadding(0, (int) (110.0F * dm.density), 0, (int) (20.0F * dm.density));
                image.setImageResource(guideImages[i]);
                Button finishButton = (Button) view.findViewById(R.id.finish_guide);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) finishButton.getLayoutParams();
                // Puts the button one sixth of the screen height above the bottom, for example 320
                // px on a 1920 px tall display.
                layoutParams.bottomMargin = dm.heightPixels / 6;
                finishButton.setLayoutParams(layoutParams);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                        // Writes the flag before finish, so later reads of isFirst, such as the
                        // one in onCreate, return false.
                        saveNotFirstLaunch();
                        finish();
                    }
                });
                viewFlipper.addView(view);
                pageViews.add(view);
                if (!dotsHidden) {
                    ImageView dot = new ImageView(this);
                    dot.setImageResource(R.drawable.selector_dot);
                    dot.setLayoutParams(params);
                    pointsLayout.addView(dot);
                    dotViews.add(dot);
                }
            } else {
                ImageView image = (ImageView) LayoutInflater.from(this).inflate(R.layout.layout_imageview, null);
                image.setPadding(0, (int) (110.0F * dm.density), 0, (int) (20.0F * dm.density));
                image.setImageResource(guideImages[i]);
                viewFlipper.addView(image);
                pageViews.add(image);
                if (!dotsHidden) {
                    ImageView dot = new ImageView(this);
                    dot.setImageResource(R.drawable.selector_dot);
                    dot.setLayoutParams(params);
                    pointsLayout.addView(dot);
                    dotViews.add(dot);
                }
            }
        }

        // Selects the first page's dot once all dots exist; currentPosition is still 0 here.
        setCurrentDotSelected(true);
    }

    private void saveNotFirstLaunch() {
        SharedPreferences customerPreference = getSharedPreferences("default_set", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = customerPreference.edit();
        editor.putBoolean("isFirst", false);
        // commit writes synchronously, so the flag is stored before the activity finishes.
        editor.commit();
    }

    /**
     * Shows the prompt in a borderless dialog; tapping i_known dismisses it.
     */
    private void showRunningBackgroundPrompt() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_running_background_prompt, null);
        ((TextView) view.findViewById(R.id.i_known)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // Content is set after show because AlertDialog installs its own layout on first show,
        // which would override an earlier view.
        dialog.show();
        dialog.setContentView(view);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color.navigation_bar_background);
        setContentView(R.layout.activity_guid);
        viewFlipper = (ViewFlipper) findViewById(R.id.guid_viewflipper);
        pointsLayout = (LinearLayout) findViewById(R.id.layout_points);
        initPages();
        // Read after initPages so the guide is built either way. The prompt appears only while
        // isFirst is missing or true, and a missing key defaults to true.
        SharedPreferences customerPreference = getSharedPreferences("default_set", Activity.MODE_PRIVATE);
        boolean isFirstRun = customerPreference.getBoolean("isFirst", true);
        if (isFirstRun) {
            showRunningBackgroundPrompt();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch reaching the activity goes to the detector, which calls the listener methods
        // below; of these, only onFling acts.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A left fling needs more than 100 px of leftward travel and a horizontal speed above 200
        // px/s. For example, a start x of 600, an end x of 450 and a velocity of -800 qualifies
        // and shows the next page.
        if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {
            // Moves forward only when not on the last page. On the last page the fling ends the
            // guide only if finishOnLastPage is true; otherwise the button is the way out.
            if (currentPosition < pageViews.size() - 1) {
                // The old dot is cleared before the index changes, so exactly one dot stays
                // selected.
                setCurrentDotSelected(false);
                ++currentPosition;
                setCurrentDotSelected(true);
                viewFlipper.setInAnimation(this, android.R.anim.fade_in);
                viewFlipper.setOutAnimation(this, android.R.anim.fade_out);
                viewFlipper.showNext();
            } else if (finishOnLastPage) {
                startActivity(new Intent(this, LoginActivity.class));
                saveNotFirstLaunch();
                finish();
            }
        } else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) {
            if (currentPosition > 0 && currentPosition < pageViews.size()) {
                setCurrentDotSelected(false);
                --currentPosition;
                setCurrentDotSelected(true);
                viewFlipper.setInAnimation(this, android.R.anim.fade_in);
                viewFlipper.setOutAnimation(this, android.R.anim.fade_out);
                viewFlipper.showPrevious();
            }
        }
        return false;
    }
}
