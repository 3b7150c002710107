/*
 * Hosts the result screen after a search as well as the drawer menu screens, and picks the first
 * fragment from the "do" extra. onCreate styles the status bar, reads the search parameters, wires
 * the back button and the menu buttons, then commits one fragment into R.id.content: history,
 * packages or feedback, or for "search" a full or free result depending on is_payed. Later menu
 * choices go through replaceFragment, which pushes onto the back stack and keeps the previous
 * title in prevTitle so onBackPressed can show it again. The drawer and its menu button are set up
 * only when Profile reports a user id above 0.
 */
package com.renlaria.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.renlaria.android.models.Profile;
import com.renlaria.android.ui.Fonts;
import com.renlaria.android.ui.FragmentFeedback;
import com.renlaria.android.ui.FragmentHistory;
import com.renlaria.android.ui.FragmentPackages;
import com.renlaria.android.ui.FragmentResultFree;
import com.renlaria.android.ui.FragmentResultFull;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

public class SearchActivity extends AppCompatActivity {

    /**
     * Reused for each new transaction; each one is committed right after it is built.
     */
    private FragmentTransaction transaction;
    /**
     * Set only when Profile.getUserId() is above 0; the menu handlers check it for null before
     * closing the drawer.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The "profile" preferences, opened in private mode during onCreate.
     */
    SharedPreferences settings;
    /**
     * Only one title is remembered; it stays null until the first call to replaceFragment or
     * setTopbarTitle.
     */
    private String prevTitle = null;
    private TextSwitcher topbarTitle;
    private TextView topBarSecond;

    /**
     * Replaces the current content and pushes it on the back stack. prevTitle is the title being
     * replaced, and onBackPressed puts that text back as the title.
     */
    public void replaceFragment(String title, Fragment newfragment){
        // Reads the text the switcher is showing now, before setText moves to its other child
        // view.
        prevTitle = ((TextView) topbarTitle.getCurrentView()).getText().toString();
        topbarTitle.setText(title);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.content, newfragment);
        // A null name adds an unnamed entry, which the system back press pops.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Pops the back stack, or finishes the activity if the stack is empty; in both cases the
        // title is restored whenever prevTitle is set.
        super.onBackPressed();
        if(prevTitle != null) {
            topbarTitle.setText(prevTitle);
        }
    }

    /**
     * Changes only the title, with no fragment change, yet still overwrites prevTitle, so a later
     * back press shows the title from before this call.
     */
    public void setTopbarTitle(String title){
        prevTitle = ((TextView) topbarTitle.getCurrentView()).getText().toString();
        topbarTitle.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory has to be in place before super.onCreate and setContentView inflate
        // the layout.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        final int id, is_cache, is_payed, index;
        final String phone, operator, region;

        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        View decor = getWindow().getDecorView();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //noinspection deprecation
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }
        settings = getSharedPreferences("profile", Context.MODE_PRIVATE);
        TextView version = (TextView) findViewById(R.id.version);
        // Fills the format from fixed values, which gives the text "Версия: 1.0 (6)".
        version.setText(String.format("Версия: %s (%d)", "1.0", 6));
        Intent intent = getIntent();

        // "do" selects the first fragment in the switch below and must be present, because a
        // switch on a null String throws.
        String screen = intent.getStringExtra("do");
        id = intent.getIntExtra("id", 0);
        phone = intent.getStringExtra("phone");
        operator = intent.getStringExtra("operator");
        region = intent.getStringExtra("region");
        is_cache = intent.getIntExtra("is_cache", 0);
        is_payed = intent.getIntExtra("is_payed", 0);
        // Only the full result fragment receives index.
        index = intent.getIntExtra("index", 0);

        MaterialRippleLayout backButton = (MaterialRippleLayout) findViewById(R.id.buttonBack);
        // The top bar back button goes through onBackPressed, so the title restore runs there too.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        topbarTitle = (TextSwitcher) findViewById(R.id.topbar_title);

        MaterialRippleLayout historyButton = (MaterialRippleLayout) findViewById(R.id.historyButton);
        // The drawer, its menu button and the check count are set up only for a user id above 0;
        // otherwise mDrawerLayout stays null.
        if(Profile.getUserId() > 0) {
            TextView menuTextView = (TextView) findViewById(R.id.menuTextView);
            menuTextView.setTypeface(Fonts.getOswaldDemiBold(this));
            TextView drawerCheckCount = (TextView) findViewById(R.id.drawerCheckCount);
            drawerCheckCount.setText(String.valueOf(Profile.getChecks()));
            mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_search);
            MaterialRippleLayout menuButton = (MaterialRippleLayout) findViewById(R.id.drawerButton);
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDrawerLayout.closeDrawer(GravityCompat.START);
                            FragmentHistory fragment = new FragmentHistory();
                            transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.content, fragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                            topbarTitle.setText(getResources().getString(R.string.history_title));
                        }
                    });
                }
            });
        }
        MaterialRippleLayout blockButton = (MaterialRippleLayout) findViewById(R.id.blockButton);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/block"));
                startActivity(browserIntent);
            }
        });
        // Closes the drawer only if it exists, then shows history through replaceFragment so that
        // back brings the current title back.
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
                FragmentHistory fragment = new FragmentHistory();
                replaceFragment(getResources().getString(R.string.history_title), fragment);
            }
        });
        MaterialRippleLayout packagesButton = (MaterialRippleLayout) findViewById(R.id.packagesButton);
        packagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
                // Each tap builds a new FragmentPackages and pushes another back stack entry, even
                // when packages is already showing.
                FragmentPackages fragment = new FragmentPackages();
                replaceFragment(getResources().getString(R.string.packages_title), fragment);
            }
        });
        MaterialRippleLayout feedbackButton = (MaterialRippleLayout) findViewById(R.id.feedbackButton);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/feedback"));
                startActivity(browserIntent);
            }
        });
        MaterialRippleLayout drawerSearchButton = (MaterialRippleLayout) findViewById(R.id.drawerSearchButton);
        drawerSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
                // Ends this screen; when it was opened from ProgressActivity, that screen has
                // already finished and does not reappear.
                finish();
            }
        });
        // Set before the switch below, so the first title set there fades in as well.
        topbarTitle.setInAnimation(this, R.anim.fade_in);
        topbarTitle.setOutAnimation(this, R.anim.fade_out);
        TextView topbarFirst = (TextView) findViewById(R.id.topbar_first);
        topbarFirst.setTypeface(Fonts.getRobotoCondensed(this));
        topBarSecond = (TextView) findViewById(R.id.topbar_second);
        topBarSecond.setTypeface(Fonts.getRobotoCondensed(this));
        // The first fragment is added without addToBackStack, so pressing back from it finishes
        // the activity instead of leaving an empty container.
        transaction = getSupportFragmentManager().beginTransaction();
        switch (screen){
            case "history":
                topbarTitle.setText(getResources().getString(R.string.history_title));
                FragmentHistory fragmentHistory = FragmentHistory.newInstance();
                transaction.add(R.id.content, fragmentHistory);
                break;
            case "packages":
                topbarTitle.setText(getResources().getString(R.string.packages_title));
                FragmentPackages fragmentPackages = FragmentPackages.newInstance();
                transaction.add(R.id.content, fragmentPackages);
                break;
            case "feedback":
                topbarTitle.setText(getResources().getString(R.string.feedback_title));
                FragmentFeedback fragmentFeedback = FragmentFeedback.newInstance();
                transaction.add(R.id.content, fragmentFeedback);
                break;
            case "search":
                topbarTitle.setText("Идет поиск...");
                Fragment newFragment;
                Bundle bundle = new Bundle();
                // An is_payed above 0 picks the full result, which also gets index; 0 or a missing
                // value picks the free result. For example, is_payed 1 gives FragmentResultFull
                // with the index taken from the complete payload.
                if(is_payed > 0){
                    newFragment = FragmentResultFull.newInstance();
                    bundle.putInt("id", id);
                    bundle.putString("phone", phone);
                    bundle.putString("operator", operator);
                    bundle.putString("region", region);
                    bundle.putInt("is_cache", is_cache);
                    bundle.putInt("index", index);
                    newFragment.setArguments(bundle);
                } else {
                    newFragment = new FragmentResultFree();
                    bundle.putInt("id", id);
                    bundle.putString("phone", phone);
                    bundle.putString("operator", operator);
                    bundle.putString("region", region);
                    bundle.putInt("is_cache", is_cache);
                    newFragment.setArguments(bundle);
                }
                transaction.add(R.id.content, newFragment);
                break;
        }
        // Committed even when "do" matches no case, which leaves the content area empty.
        transaction.commit();
    }
}
