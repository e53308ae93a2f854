/*
 * Shows one game's details from JSON passed in the launching intent, and drives install, update,
 * play and delete for it. onCreate binds the views, creates an ApkManager and calls ParseIntent.
 * ParseIntent fills GameInformation, the text, the icon and the banner cover flow, and looks up
 * any earlier download key. onResume derives a GameState from ApkManager and sets button labels
 * and visibility from it. Setup, the play button, shows an ad or the membership dialog, starts the
 * game, or installs it. PlayGame sets a flag so the following onResume may offer a one-time rating
 * dialog.
 */
package com.garvavia.gamebershipapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.games.GameInformation;
import com.garvavia.gamebershipapp.managers.ApkManager;
import com.garvavia.gamebershipapp.managers.OfflineGameManager;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.managers.SaveManager;
import com.garvavia.gamebershipapp.managers.SoundManager;
import com.garvavia.gamebershipapp.managers.TrackingManager;
import com.garvavia.gamebershipapp.popups.BuyMembership;
import com.garvavia.gamebershipapp.popups.RateGame;
import com.garvavia.gamebershipapp.popups.ShareGamebership;
import com.garvavia.gamebershipapp.services.GameTimeHandler;
import com.garvavia.gamebershipapp.utils.ConnectionDetector;
import com.garvavia.gamebershipapp.utils.DownloadImageTask;
import com.garvavia.gamebershipapp.utils.LOG;
import com.garvavia.gamebershipapp.utils.MultipleDownloadImageTask;
import com.garvavia.gamebershipapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.polidea.coverflow.CoverFlow;
import pl.polidea.coverflow.ResourceImageAdapter;

public class GamePreviewActivity extends Activity
{
    private static final String TAG = "GamePreview";
    private ImageView m_icon;
    private TextView  m_name;
    private TextView  m_developer;
    private RatingBar m_rating;
    /**
     * Public, static and mutable; it starts from the release flag and, together with ad readiness,
     * decides whether Setup shows an interstitial before playing.
     */
    public static Boolean USE_ADS = Constants.IsRelease;
    private TextView  m_tags;
    private TextView  m_description;
    private Button    m_play;
    private ImageButton m_return;
    private Button    m_delete;
    private Button m_share;
    private Button m_update;
    private ProgressBar    m_progressBar;
    private LinearLayout  m_layoutBanner;

    //Coverflow
    private BaseAdapter coverImageAdapter;
    CoverFlow coverflow;
    private Intent callImageViewer;
    /**
     * Banner download task started in setupCoverFlow; it stays null when the game has no banners.
     */
    AsyncTask downloadMultipleImages;

    private String m_packageName;
    /**
     * Download key from ApkManager. ParseIntent sets it with GetKey, and InstallPackage replaces
     * it when a new download starts. CurrentState and the progress bar use it to find the running
     * download.
     */
    private Long   m_key;

    private GameInformation m_gameInformation = new GameInformation();
    private ApkManager      m_apkManager      = null;

    private String m_identifier;
    /**
     * The intent's JSON with "identifier" added; SaveList stores it in the offline game list.
     */
    JSONObject m_json;

    ShareGamebership shareGM = new ShareGamebership();

    /**
     * DOWNLOAD means the APK file is present but not installed; CurrentState picks the state.
     */
    private enum GameState
    {
        UNINSTALLED,
        DOWNLOADING,
        DOWNLOAD,
        INSTALLED
    }

    /**
     * Set just before a game is launched and consumed by the next onResume, so the rating prompt
     * appears on returning from the game.
     */
    private Boolean m_playGame = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_preview);
        // Created before ParseIntent because ParseIntent puts the banner list into this intent.
        callImageViewer = new Intent(this, ImageViewerActivity.class);
        m_icon = (ImageView)findViewById(R.id.iconImage);
        m_name = (TextView)findViewById(R.id.txtName);
        m_rating= (RatingBar) findViewById(R.id.ratingBar1);
        m_developer = (TextView)findViewById(R.id.txtDeveloper);
        m_tags = (TextView)findViewById(R.id.txtTags);
        m_play = (Button)findViewById(R.id.btnPlay);
        m_description = (TextView)findViewById(R.id.txtDescription);
        m_delete      = (Button)findViewById(R.id.btnUnInstall);
        m_progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        m_return = (ImageButton)findViewById(R.id.clsButton);
        m_layoutBanner = (LinearLayout)findViewById(R.id.layoutBanners);
        m_share = (Button)findViewById(R.id.btn_share);
        m_update = (Button)findViewById(R.id.btnUpdate);
        m_return.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Must exist before ParseIntent, which calls GetKey on it.
        m_apkManager = new ApkManager(getApplicationContext());
        m_apkManager.SetProgressBar(m_progressBar);

        ParseIntent(getIntent());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        TrackingManager.getInstance().OnStart(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        GameState state = CurrentState();

        if(ConnectionDetector.isOffline())
        {
            m_share.setVisibility(View.GONE);
        }
        else
        {
            m_share.setVisibility(View.VISIBLE);
            // Only shown when the installed version is older than the server's; the downloading
            // case below hides it again.
            m_update.setVisibility(NeedToUpdate() ? View.VISIBLE : View.GONE);
        }

        if(state == GameState.INSTALLED)
        {
            m_play.setText(R.string.s_play);
            m_delete.setVisibility(View.VISIBLE);
        }
        else
        {
            m_play.setText(R.string.s_install);
            m_delete.setVisibility(View.GONE);
        }

        if(state == GameState.DOWNLOADING)
        {
            // Reattaches the progress bar to the running download, whose updates onPause stopped.
            m_apkManager.SetProgressBar(m_key);
            m_play.setVisibility(View.GONE);
            m_progressBar.setVisibility(View.VISIBLE);
            m_update.setVisibility(View.GONE);
        }
        else
        {
            m_progressBar.setVisibility(View.GONE);
            m_play.setVisibility(View.VISIBLE);
        }

        // Sending a request in order to update time to game
        Intent i = new Intent(getApplicationContext(), GameTimeHandler.class);
        getApplicationContext().startService(i);

        if(m_playGame)
        {
            m_playGame = false;
            // NeedToRate returns true only the first time it sees a game id, and it saves that id,
            // so the dialog is offered at most once per game.
            if(NeedToRate())
            {
                if(!ConnectionDetector.isOffline())
                {
                    DialogFragment newFragment = new RateGame();
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops progress updates while the screen is hidden; onResume restarts them if a download
        // is still running.
        m_apkManager.StopProgressBar();
    }

    @Override
    protected void onStop()
    {
        TrackingManager.getInstance().OnStop(this);

        super.onStop();
        MultipleDownloadImageTask.Terminate();
        // Null for a game without banners, whose images were never fetched.
        if(downloadMultipleImages != null)
            downloadMultipleImages.cancel(true);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        MultipleDownloadImageTask.Terminate();
    }

    public void PostFacebook(View v)
    {
        shareGM.SetText(m_gameInformation.GetName());
        shareGM.show(getFragmentManager(), "dialog");
        FlurryAgent.logEvent("FacebookShare");
    }


    private GameState CurrentState()
    {
        // Checks run in order, so a running download wins over an installed app. For example, an
        // update downloading for an installed game reports DOWNLOADING.
        return m_apkManager.isAppDownloading(m_key) ? GameState.DOWNLOADING :
                m_apkManager.isAppInstalled(m_packageName) ? GameState.INSTALLED :
                        m_apkManager.isAppDownloaded(m_packageName) ? GameState.DOWNLOAD :
                                GameState.UNINSTALLED ;
    }

    public void Back(View v)
    {
        finish();
    }

    public void Setup(View v)
    {
        SoundManager.Play(SoundManager.e_sfx.BUTTON_CLICK);
        if(m_apkManager.isAppInstalled(m_packageName))
        {
            // When no ad is shown, users who are not premium get the membership dialog and a toast
            // instead of the game, as long as the offer flag is on.
            if(AppLovinInterstitialAd.isAdReadyToDisplay(this) && USE_ADS)
            {
                AppLovinSdk sdk = AppLovinSdk.getInstance(this);
                AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(sdk, this);
                adDialog.setAdDisplayListener(new AppLovinAdDisplayListener()
                {
                    @Override
                    public void adDisplayed(AppLovinAd ad) {

                    }

                    @Override
                    public void adHidden(AppLovinAd ad)
                    {
                        // The game starts only after the ad is closed.
                        PlayGame();
                    }
                });
                // The ad is shown by the dialog that carries the listener, so adHidden starts the game.
                adDialog.show();

            }
            else
            {
               if(!ProfileManager.mPremium  && Constants.showBuyMembership)
               {
                    DialogFragment newFragment = new BuyMembership();
                    newFragment.show(getFragmentManager(), "dialog");
                    LOG.ToastL(this,getResources().getString(R.string.s_member_offline));
                }
               else
               {
                   PlayGame();
               }
            }
        }
        else
        {
            InstallPackage();
        }
    }

    public void Delete(View v)
    {
        m_apkManager.DeleteGame(m_packageName);
        // When online, the screen stays open after the delete.
        if(ConnectionDetector.isOffline())
        {
            finish();
        }
    }

    public void Update(View v)
    {
        // Installs an already downloaded APK if one exists; otherwise it starts a fresh download.
        InstallPackage();
    }

    private void PlayGame()
    {
        // Set before the game launches so the onResume that follows the player's return sees it.
        m_playGame = true;
        SaveList();
        m_apkManager.StartGame(m_gameInformation.GetPackName(),m_gameInformation.GetIntent());
    }

    private void InstallPackage()
    {
        // If an APK is already downloaded, it is installed and saved to the offline list only when
        // Install reports success. Otherwise a download starts, and the new key makes the next
        // CurrentState report DOWNLOADING.
        if(m_apkManager.isAppDownloaded(m_packageName))
        {
            if(m_apkManager.Install(m_gameInformation.GetPackName()))
            {
                SaveList();
            }
        }
        else
        {
            m_play.setVisibility(View.GONE);
            m_update.setVisibility(View.GONE);
            m_key = m_apkManager.DownloadApk(m_gameInformation.GetUrl(),m_gameInformation.GetPackName(), m_gameInformation.GetName());
            LOG.i(TAG,"DownloadApk");
        }
    }

    private void SaveList()
    {
        OfflineGameManager.AddGame(getApplicationContext(), m_json);
    }

    private Boolean NeedToRate()
    {
        // The saved list is absent on first use, so null is replaced with an empty list.
        List<String> list = (List<String>)SaveManager.Load(getApplicationContext(),"GameRate.gms", true);
        LOG.i(TAG,"PlayGame loading list");
        if(list == null)
        {
            LOG.i(TAG,"null list");
            list = new ArrayList<String>();
        }

        // For example, the first play of game "42" finds no entry, saves "42" and returns true;
        // later plays return false.
        Boolean b = list.contains(m_gameInformation.GetGameId()) ? false : true;
        if(b)
        {
            list.add(m_gameInformation.GetGameId());
            SaveManager.Save(getApplicationContext(),"GameRate.gms",list, true);
        }

        return b;
    }

    private void setupCoverFlow(String json) {
        coverImageAdapter = new ResourceImageAdapter(this);
        // ParseIntent passes the banners as one comma-joined string; this splits them back into
        // separate entries.
        String []jsons = json.split(",");

        // The images load in the background; coverImageAdapter is created here and is filled only
        // when setupImages runs.
        downloadMultipleImages = new MultipleDownloadImageTask(this, jsons, coverflow).execute();

    }

    private void setupListeners(CoverFlow mCoverFlow) {
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is sent as "page", next to the banner list already stored in
                // this intent.
                callImageViewer.putExtra("page", position);
                startActivity(callImageViewer);
            }

        });
        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public void setupImages(Bitmap[] images) {
        ((ResourceImageAdapter) coverImageAdapter).setResources(images);
        coverflow.setAdapter(coverImageAdapter);
        coverflow.setSelection(0, true);
        setupListeners(coverflow);
    }

    Boolean NeedToUpdate()
    {
        int installedVersion = Utils.GetPackageVersionCode(this, m_packageName);
        // -1 means the package is not installed, so no update is offered. For example, installed
        // version 3 and server version 5 gives true, while equal versions give false.
        return  installedVersion == -1 ? false :
                installedVersion < m_gameInformation.GetVersion() ? true :
                        false;
    }

    void ParseIntent(Intent intent)
    {
        m_identifier = intent.getStringExtra("identifier");
        String message= intent.getStringExtra("json");

        if(message != null)
        {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(message);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            try
            {

                // The identifier is written into the JSON so that entries saved to the offline
                // list carry it.
                jsonObj.put("identifier", m_identifier);
                m_json = jsonObj;
                m_gameInformation.ParseJson(jsonObj);
                m_packageName = m_gameInformation.GetPackName();

                String name = jsonObj.getString("name");
                DownloadImageTask b = new DownloadImageTask(getApplicationContext(), m_icon, m_gameInformation.GetIconId());
                b.execute();
                m_name.setText(name);
                m_developer.setText(jsonObj.getString("developerName"));
                m_description.setText(jsonObj.getString("description"));
                // Picks up a download started on an earlier visit, so onResume can show it as
                // still in progress.
                m_key = m_apkManager.GetKey(m_packageName);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                JSONArray arr = (JSONArray) jsonObj.get("banners");
                // Flattens the JSON array text into a comma-separated list, for example ["a","b"]
                // becomes a,b.
                String ban = arr.toString().replace("\"", "").replace("[", "").replace("]", "");
                LOG.e(TAG,ban);
                callImageViewer.putExtra("json", ban);
                // The cover flow is looked up only when banners exist, just before setupCoverFlow
                // uses it.
                coverflow = (CoverFlow) findViewById(R.id.coverflow);
                setupCoverFlow(ban);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }
}
