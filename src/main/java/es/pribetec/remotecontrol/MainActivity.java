/*
 * Runs the main remote-control screen: transport buttons forward play/pause, next and volume
 * commands to the inherited api, and a poll shows the current artist, title and channel. The
 * content area switches between a two-column grid of channel tiles and a table of recently played
 * songs, and one toggle button flips between the two views. The channel list is fetched once,
 * saved under "CHANNELS" in shared preferences, and rebuilt from that saved copy when the user
 * switches back. Tapping a tile shows its downloading animation until the polled title changes,
 * which ties the tile click handler and refreshCurrentSong together through
 * currentDownloadingImage. The poll timer is cancelled in onPause and a new one is created in
 * onResume.
 */
package es.pribetec.remotecontrol;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import es.pribetec.remotecontrol.api.APICallbackInterface;
import es.pribetec.remotecontrol.model.Song;
import es.pribetec.remotecontrol.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends BaseActivity {

    /**
     * Poll period in milliseconds for the current-song request, used as the fixed rate of
     * refreshSongTimer.
     */
    private final int REFRESH_CURRENT_SONG = 5000;
    /**
     * Replaced by a new Timer on each start, because a cancelled java.util.Timer cannot be
     * scheduled again.
     */
    private Timer refreshSongTimer;
    /**
     * Remembers the ads checkbox across visits to the historic view; it starts true in init and is
     * written back by the checkbox listener.
     */
    private boolean showAds;
    /**
     * Title shown by the previous successful poll, compared with the new title to detect a song
     * change.
     */
    private String lastSong;
    /**
     * True while the channel grid is shown and false while the historic table is shown;
     * loadChannelsList and loadAndShowHistoric set it, and the toggle button reads it.
     */
    private boolean channelsMode;
    /**
     * Last successfully parsed history, kept so the ads checkbox can redraw the table without a
     * new request.
     */
    private List<Song> currentHistoric;
    /**
     * Animation view of the most recently tapped channel tile, or null before any tap; at most one
     * is made visible at a time.
     */
    private GifImageView currentDownloadingImage;

    @Override
    protected void init() {
        // Ads start visible, so the first historic view opens with the checkbox ticked.
        this.showAds = true;
        //Set view
        this.setContentView(R.layout.activity_main);

    }

    @Override
    protected void buildScreen() {
        //Get config button
        ImageButton btnConfig = (ImageButton) findViewById(R.id.btnConfig);
        btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToConfigActivity();
            }
        });
        //Get the channels
        this.api.getChannels(isCoviranUser(), new APICallbackInterface() {
            @Override
            public void success(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Work runs inside runOnUiThread because the views are rebuilt from the
                        // callback; a null response keeps the previous saved channels.
                        if(response != null){
                            //Save the channels
                            sharedPreferencesUtil.save("CHANNELS", response.trim());
                            //Load the channels
                            loadChannelsList(response);
                        }
                    }
                });
            }

            @Override
            public void failure() {
            }
        });
        //Set user name
        TextView txtName = (TextView) findViewById(R.id.txtName);
        // The user's name is inserted into HTML so it shows in bold after the localized greeting.
        txtName.setText(Html.fromHtml(getString(R.string.hi) + " <b>" + this.name + "</b>"));
        //Show the right image
        ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
        LinearLayout mainBar = (LinearLayout) findViewById(R.id.mainBar);
        // The logo and top bar colour depend on the same user-type flag that every api call is
        // given.
        if(this.isCoviranUser()){
            imgLogo.setImageResource(R.drawable.logo_coviran);
            mainBar.setBackgroundColor(ContextCompat.getColor(this, R.color.green));
        }else{
            imgLogo.setImageResource(R.drawable.logo_pribetec);
            mainBar.setBackgroundColor(ContextCompat.getColor(this, R.color.table_border_bottom));
        }
        //Get play button
        ImageButton btnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.playPause(isCoviranUser());
            }
        });
        //Get next button
        ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.next(isCoviranUser());
            }
        });
        //Get volume_up
        ImageButton btnVolumeUp = (ImageButton) findViewById(R.id.btnVolumeUp);
        btnVolumeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.volumeUp(isCoviranUser());
            }
        });
        //Get volume_down
        ImageButton btnVolumeDown = (ImageButton) findViewById(R.id.btnVolumeDown);
        btnVolumeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.volumeDown(isCoviranUser());
            }
        });
        // Declared final so the click listener can swap its icon to show which view it will switch
        // to next.
        final ImageButton btnHistoric = (ImageButton) findViewById(R.id.btnHistoric);
        btnHistoric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In channel mode the tap shows the historic view; otherwise it rebuilds the grid
                // from the saved "CHANNELS" text, which is null if the first fetch never
                // succeeded, in which case loadChannelsList returns false and shows an empty grid.
                if(channelsMode) {
                    //Load the historic
                    loadAndShowHistoric();
                    //Change the image
                    btnHistoric.setImageResource(R.drawable.channels);
                }else{
                    //Get the saved channels
                    String channels =  sharedPreferencesUtil.load("CHANNELS");
                    //Load the channels
                    loadChannelsList(channels);
                    //Change the image
                    if(isCoviranUser()) {
                        btnHistoric.setImageResource(R.drawable.channels_on);
                    }else{
                        btnHistoric.setImageResource(R.drawable.channels_on_gray);
                    }

                }
            }
        });
        // With no stored user the screen cannot be used, so control moves to the config screen,
        // which also finishes this activity.
        if(this.user == null){
            this.goToConfigActivity();
        }
    }

    /**
     * Fetches once right away, then schedules repeats on the Timer's background thread with zero
     * initial delay and a period of REFRESH_CURRENT_SONG milliseconds.
     */
    private void refreshCurrentSongTimer(){
        this.refreshCurrentSong();
        this.refreshSongTimer = new Timer();
        this.refreshSongTimer.scheduleAtFixedRate(new TimerTask(){
            public void run() {
                refreshCurrentSong();
            }
        }, 0, this.REFRESH_CURRENT_SONG);
    }

    /**
     * The four views are looked up before the request so the callback can update them; the update
     * itself is posted to the UI thread.
     */
    private void refreshCurrentSong(){
        final TextView txtArtist = (TextView) findViewById(R.id.txtArtist);
        final TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        final TextView txtChannel = (TextView) findViewById(R.id.txtChannel);
        final ImageView imgCurrentChannel = (ImageView) findViewById(R.id.imgCurrentChannel);
        this.api.getCurrentSong(this.isCoviranUser(), new APICallbackInterface() {

            @Override
            public void success(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String array[];
                        if(response != null){
                            // The expected body is three lines: artist, title and channel name;
                            // any other line count leaves the current display unchanged.
                            array = response.trim().split("\n");
                            if(array.length == 3){
                                txtArtist.setText(array[0]);
                                txtTitle.setText(array[1]);
                                txtChannel.setText(array[2]);
                                // The channel's tile image comes from the same name-matching rules
                                // as the channel grid.
                                Integer imageId = getImageIdByChannelName(array[2]);
                                if(imageId != null){
                                    imgCurrentChannel.setImageResource(imageId);
                                }
                                //Hide the downloading image when the song changes
                                if(currentDownloadingImage != null && lastSong != null
                                        && !lastSong.equals(txtTitle.getText().toString())){
                                    currentDownloadingImage.setVisibility(View.GONE);
                                }
                                lastSong = txtTitle.getText().toString();
                            }
                        }
                    }
                });
            }

            @Override
            public void failure() {
            }
        });
    }

    /**
     * finish() removes this screen from the back stack, and overridePendingTransition must follow
     * startActivity to apply the slide-in animation to that transition.
     */
    private void goToConfigActivity(){
        Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Returns false when the response cannot be parsed into names, but the channel layout has
     * already been inflated and channelsMode set by then, so the user still sees an empty grid.
     */
    private boolean loadChannelsList(String channelsResponse){
        channelsMode = true;
        // Inflating first puts a fresh R.id.channels container on screen for the lookup below.
        loadChannelsElements();
        boolean res;
        List<String> channels =  getChannelsFromResponse(channelsResponse);
        if(channels == null){
            res = false;
        }else{
            int i = 0;
            int side = this.screenWidth;
            LinearLayout linearLayout = null;
            FrameLayout frameLayout;
            FrameLayout.LayoutParams channel_params;
            FrameLayout.LayoutParams image_params;
            FrameLayout.LayoutParams text_params;
            LinearLayout channels_layout = (LinearLayout) this.findViewById(R.id.channels);
            channels_layout.removeAllViews();
            // Each tile gets half the screen width minus 1.5 margins; for example, with
            // screenWidth 1080 and a margin value of 15, block is (int)(540 - 22.5) = 517, and two
            // tiles with their 15 left margins use 1064 of the 1080.
            int block = (int)((side/2) - (ViewUtil.dp2pixels(this, 5) * 1.5));
            // The same parameter objects are shared by every tile, image and label created in the
            // loop.
            channel_params = new FrameLayout.LayoutParams(block, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            channel_params.setMargins(ViewUtil.dp2pixels(this, 5), 0, 0, 0);
            image_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            image_params.gravity = Gravity.CENTER;
            text_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            text_params.gravity = Gravity.CENTER;
            text_params.setMargins(ViewUtil.dp2pixels(this, 5), 0, ViewUtil.dp2pixels(this, 5), 0);
            // i counts only channels that resolved to an image, so the two-per-row layout is based
            // on tiles actually placed rather than on the position in the list.
            for(final String name : channels){
                Integer image = getImageIdByChannelName(name);
                if(image != null) {
                    // An even count starts a new row; the row before it is added to the container
                    // only at that point, so the last row is still pending when the loop ends.
                    if (i % 2 == 0) {
                        if (linearLayout != null) {
                            channels_layout.addView(linearLayout);
                        }
                        linearLayout = new LinearLayout(this);
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    }
                    frameLayout = new FrameLayout(this);
                    frameLayout.setLayoutParams(channel_params);
                    //Add the image
                    ImageView imgChannel = new ImageView(this);
                    imgChannel.setLayoutParams(image_params);
                    imgChannel.setPadding(ViewUtil.dp2pixels(this, 6), ViewUtil.dp2pixels(this, 6), ViewUtil.dp2pixels(this, 6), ViewUtil.dp2pixels(this, 6));
                    imgChannel.setImageResource(image);
                    imgChannel.setAdjustViewBounds(true);
                    imgChannel.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    frameLayout.addView(imgChannel);
                    //Add the wrapper image
                    ImageView channel_wrapper = new ImageView(this);
                    LinearLayout.LayoutParams linearLayoutImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    channel_wrapper.setLayoutParams(linearLayoutImageParams);
                    channel_wrapper.setImageResource(R.drawable.channel);
                    frameLayout.addView(channel_wrapper);
                    //Add downloading image
                    final GifImageView downloadingImage = new GifImageView(this);
                    LinearLayout.LayoutParams linearLayoutImageParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    downloadingImage.setLayoutParams(linearLayoutImageParams2);
                    downloadingImage.setVisibility(View.GONE);
                    downloadingImage.setAdjustViewBounds(true);
                    downloadingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    frameLayout.addView(downloadingImage);
                    // If the animated drawable cannot be loaded, the stack trace is printed and
                    // the animation view stays empty while the tile still works.
                    try {
                        GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.downloading);
                        downloadingImage.setImageDrawable(gifFromResource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //Add the text
                    TextView txtChannel = new TextView(this);
                    txtChannel.setLayoutParams(text_params);
                    txtChannel.setTextColor(Color.WHITE);
                    txtChannel.setText(name);
                    txtChannel.setTextSize(16);
                    txtChannel.setGravity(Gravity.CENTER);
                    frameLayout.addView(txtChannel);
                    //Set listener
                    frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Hides the previously tapped tile's animation so only the newly
                            // selected channel shows it; refreshCurrentSong hides it again once
                            // the playing title changes.
                            if(currentDownloadingImage != null){
                                currentDownloadingImage.setVisibility(View.GONE);
                            }
                            api.setChannel(isCoviranUser(), name);
                            downloadingImage.setVisibility(View.VISIBLE);
                            currentDownloadingImage = downloadingImage;
                        }
                    });
                    linearLayout.addView(frameLayout);
                    i++;
                }
            }
            // A null row means no channel produced an image, so nothing is added but the method
            // still returns true.
            if(linearLayout != null){
                //Fill the last row with an empty block
                if(i % 2 == 1){
                    frameLayout = new FrameLayout(this);
                    frameLayout.setLayoutParams(channel_params);
                    //Add the image
                    ImageView imgChannel = new ImageView(this);
                    imgChannel.setLayoutParams(image_params);
                    imgChannel.setPadding(ViewUtil.dp2pixels(this, 6), ViewUtil.dp2pixels(this, 6), ViewUtil.dp2pixels(this, 6), ViewUtil.dp2pixels(this, 6));
                    frameLayout.addView(imgChannel);
                    //Add the wrapper image
                    ImageView channel_wrapper = new ImageView(this);
                    LinearLayout.LayoutParams linearLayoutImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    channel_wrapper.setLayoutParams(linearLayoutImageParams);
                    frameLayout.addView(channel_wrapper);
                    linearLayout.addView(frameLayout);
                }
                channels_layout.addView(linearLayout);
            }
            res = true;
        }
        return res;
    }

    /**
     * Replaces whatever the main content area held, including the historic table, with a freshly
     * inflated channel layout.
     */
    private void loadChannelsElements(){
        LinearLayout mainContent = (LinearLayout) findViewById(R.id.mainContent);
        mainContent.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View channelsLayout = layoutInflater.inflate(R.layout.channels_layout, null);
        mainContent.addView(channelsLayout);
    }

    /**
     * Matches a channel name case-insensitively: an exact key returns at once, otherwise the first
     * key contained in the name wins, else the image of the "default" entry. The name must not be
     * null because toLowerCase is called on it.
     */
    private Integer getImageIdByChannelName(String name){
        Integer res = null;
        String channelAux = name.toLowerCase();
        // The map is rebuilt on every call, and its insertion order decides ties between partial
        // matches.
        LinkedHashMap<String, Integer> channelImages = new LinkedHashMap<String, Integer>();
        channelImages.put("default", R.drawable.online);
        channelImages.put("online", R.drawable.classic_pop_rock);
        channelImages.put("comercial", R.drawable.comercial);
        channelImages.put("classic rock", R.drawable.classic_pop_rock);
        channelImages.put("clasica", R.drawable.classical);
        channelImages.put("classical music", R.drawable.classical);
        channelImages.put("comercial dance", R.drawable.commercial_dance);
        channelImages.put("dance house", R.drawable.dance_house);
        channelImages.put("deep house", R.drawable.deep_house);
        channelImages.put("dinner", R.drawable.dinner_music);
        channelImages.put("electro", R.drawable.electro_house);
        channelImages.put("flamenco", R.drawable.flamenco_pop);
        channelImages.put("instrumental", R.drawable.instrumental);
        channelImages.put("jazz", R.drawable.jazz_blues_soul);
        channelImages.put("lounge", R.drawable.lounge);
        channelImages.put("relax", R.drawable.nature);
        channelImages.put("nature", R.drawable.nature);
        channelImages.put("española", R.drawable.pop_espanol);
        channelImages.put("pop español", R.drawable.pop_espanol);
        channelImages.put("pop internacional", R.drawable.pop_international);
        channelImages.put("pop latino", R.drawable.pop_latino);
        channelImages.put("royalty", R.drawable.pop_royalty_free);
        channelImages.put("pop", R.drawable.pop_royalty_free);
        channelImages.put("rnb", R.drawable.rnb);
        channelImages.put("rock", R.drawable.rock);
        channelImages.put("romántica", R.drawable.romantic);
        channelImages.put("romantic", R.drawable.romantic);
        channelImages.put("sevillanas", R.drawable.sevillanas);
        channelImages.put("smooth", R.drawable.vocal);
        channelImages.put("pop suave", R.drawable.soft_pop);
        channelImages.put("españa", R.drawable.top_100_espana);
        channelImages.put("portugal", R.drawable.top_100_portugal);
        channelImages.put("vocal", R.drawable.vocal);
        channelImages.put("xmas", R.drawable.xmas);
        channelImages.put("villancicos variados", R.drawable.villancicos_variados);
        channelImages.put("villancicos", R.drawable.villancicos);
        channelImages.put("villancicos populares", R.drawable.villancicos);
        if(channelImages != null) {
            Integer possibleImage = null;
            //Use this default image if the channel have not one
            Integer defaultImage = null;
            // For "Pop Latino Hits" the first contained key in order is "pop latino", so a later
            // "pop" match does not replace it; for "Classic Rock" the exact key returns right
            // away.
            for (Map.Entry<String, Integer> entry : channelImages.entrySet()) {
                String key = entry.getKey();
                Integer value = entry.getValue();
                if (channelAux.equals(key)) {
                    //The result is the same as the key (best case)
                    return value;
                }
                // A name such as "Rock Vintage" matches no key exactly and ends on the "rock"
                // image through this substring test.
                if (channelAux.contains(key)) {
                    //The result can be the same as the key because contains it (good case)
                    if (possibleImage == null) {
                        possibleImage = value;
                    }
                }
                // The fallback is taken from whichever key contains "default", independent of the
                // channel name.
                if(key.contains("default")){
                    defaultImage = value;
                }
            }
            if (possibleImage == null) {
                res = defaultImage;
            } else {
                res = possibleImage;
            }
        }
        return res;
    }

    /**
     * The body alternates id and name lines, so it needs an even, non-zero number of lines; only
     * names are kept. For example, "3\nRock\n1\nJazz" yields [Jazz, Rock].
     */
    private List<String> getChannelsFromResponse(String channelsResponse){
        List<String> res = null;
        if(channelsResponse != null){
            String array[] = channelsResponse.split("\n");
            // An odd line count returns null rather than a partial list. String.split drops
            // trailing empty strings, so a final newline does not break the pairing.
            if(array.length > 0 && (array.length % 2) == 0){
                String id, name;
                res = new ArrayList<String>();
                for(int i = 0; i < array.length; i+=2){
                    id = array[i];
                    name = array[i+1];
                    res.add(name);
                }
                // Names are sorted in natural String order, which is case-sensitive, so the grid
                // order does not follow the server order.
                Collections.sort(res);
                if(!isCoviranUser()){
                }
            }
        }
        return res;
    }

    /**
     * The table layout is shown and channelsMode cleared before the request, so the toggle button
     * works even while the history is still loading.
     */
    private void loadAndShowHistoric(){
        channelsMode = false;
        loadHistoricElements();
        this.api.getHistoric(isCoviranUser(), new APICallbackInterface() {
            @Override
            public void success(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String array[];
                        // A null response leaves the freshly inflated, empty table as it is.
                        if(response == null){
                            return;
                        }
                        array = response.trim().split("\n");
                        // Lines come in groups of three (artist, title, channel); six lines give
                        // two songs, and a count that is not a multiple of three leaves the table
                        // empty and currentHistoric unchanged.
                        if(array.length > 0 && (array.length % 3) == 0){
                            String artist, title, channel;
                            List<Song> historic = new ArrayList<Song>();
                            for(int i = 0; i < array.length; i+=3){
                                artist = array[i];
                                title = array[i+1];
                                channel = array[i+2];
                                historic.add(new Song(artist, title, channel));
                            }
                            // Stored before drawing so a later change of the checkbox can redraw
                            // the same list.
                            currentHistoric = historic;
                            //Show the ads only if checked
                            CheckBox chkAds = (CheckBox) findViewById(R.id.chkAds);
                            // The checkbox lookup may fail if the grid replaced this view before
                            // the response arrived, in which case nothing is drawn.
                            if(chkAds != null){
                                showHistoric(historic, chkAds.isChecked());
                            }
                        }
                    }
                });
            }

            @Override
            public void failure() {
            }
        });
    }

    /**
     * Inflates the historic layout into the main content area and wires the ads checkbox to redraw
     * the table.
     */
    private void loadHistoricElements(){
        LinearLayout mainContent = (LinearLayout) findViewById(R.id.mainContent);
        mainContent.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View historicLayout = layoutInflater.inflate(R.layout.historic_layout, null);
        mainContent.addView(historicLayout);
        CheckBox chkAds = (CheckBox) findViewById(R.id.chkAds);
        // The listener is attached before setChecked, so the listener fires whenever showAds
        // differs from the layout's initial checkbox state, and the table is redrawn from the
        // previous currentHistoric, or not at all if that is still null.
        chkAds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showAds = isChecked;
                showHistoric(currentHistoric, isChecked);
            }
        });
        chkAds.setChecked(showAds);
    }

    /**
     * Returns false only for a null list. The first song in the list is drawn as current, and each
     * song adds a data row followed by a one-pixel border row.
     */
    private boolean showHistoric(List<Song> historic, boolean showAds){
        boolean res = false;
        if(historic != null){
            final TableLayout table = (TableLayout) findViewById(R.id.historicTable);
            table.removeAllViews();
            boolean current = true;
            for(Song song : historic){
                //Add to the table the song
                addTableRow(table, song, current, showAds);
                // current is cleared after the first song even when addTableRow skipped it as a
                // hidden ad, so in that case no row gets the current-song colour.
                current = false;
            }
            //Resize the columns to fit the header
            final TableLayout header = (TableLayout) findViewById(R.id.historicHeader);
            final TableRow headerRow = (TableRow) header.getChildAt(0);
            //Calculate constraints after the view is rendered
            table.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < table.getChildCount(); i++) {
                        View view = table.getChildAt(i);
                        TableRow row = (TableRow) view;
                        //Skip the border rows
                        if(row.getChildCount() > 1) {
                            for (int j = 0; j < row.getChildCount(); j++) {
                                view = row.getChildAt(j);
                                final View headerView = headerRow.getChildAt(j);
                                final TextView txt = (TextView) view;
                                TableRow.LayoutParams rowParams = new TableRow.LayoutParams(headerView.getMeasuredWidth(), TableRow.LayoutParams.WRAP_CONTENT);
                                txt.setLayoutParams(rowParams);
                            }
                        }
                    }
                }
            });
            res = true;
        }
        return res;
    }

    /**
     * Returns false and adds nothing for an ad when ads are hidden; otherwise it appends the song
     * row and its border row to the table.
     */
    private boolean addTableRow(TableLayout table, Song song, boolean current, boolean showAds){
        boolean res;
        if(!showAds && song.isAd()){
            res = false;
        }else {
            TableRow row = new TableRow(this);
            row.setPadding(0, ViewUtil.dp2pixels(this, 5), 0, ViewUtil.dp2pixels(this, 5));
            //Add artist
            TextView txt_artist = new TextView(this);
            // The three cells share one colour choice: the current-song colour for the first entry
            // and white for the rest.
            if(current) {
                txt_artist.setTextColor(ContextCompat.getColor(this, R.color.current_song));
            }else{
                txt_artist.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            txt_artist.setPadding(ViewUtil.dp2pixels(this, 2), 0, ViewUtil.dp2pixels(this, 2), 0);
            txt_artist.setText(song.getArtist());
            row.addView(txt_artist);
            //Add title
            TextView txt_title = new TextView(this);
            if(current) {
                txt_title.setTextColor(ContextCompat.getColor(this, R.color.current_song));
            }else{
                txt_title.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            txt_title.setPadding(ViewUtil.dp2pixels(this, 2), 0, ViewUtil.dp2pixels(this, 2), 0);
            txt_title.setText(song.getTitle());
            row.addView(txt_title);
            //Add channel
            TextView txt_channel = new TextView(this);
            if(current) {
                txt_channel.setTextColor(ContextCompat.getColor(this, R.color.current_song));
            }else{
                txt_channel.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            // Ad rows leave the channel cell blank but still add it, keeping three cells so the
            // width pass can align them with the header.
            if(!song.isAd()) {
                txt_channel.setText(song.getChannel());
            }
            txt_channel.setPadding(ViewUtil.dp2pixels(this, 2), 0, ViewUtil.dp2pixels(this, 2), 0);
            row.addView(txt_channel);
            if(song.isAd()) {
                row.setBackgroundColor(ContextCompat.getColor(this, R.color.ads_row));
            }
            TableRow borderRow = new TableRow(this);
            LinearLayout border = new LinearLayout(this);
            // The border is one pixel high and spans all three columns so it draws a single line
            // under the whole row.
            TableRow.LayoutParams borderParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            borderParams.span = 3;
            border.setLayoutParams(borderParams);
            border.setBackgroundColor(ContextCompat.getColor(this, R.color.table_border_bottom));
            borderRow.addView(border);
            table.addView(row);
            table.addView(borderRow);
            res = true;
        }
        return res;
    }

    /**
     * Polling starts only when both the inherited name and user are non-null and non-empty;
     * otherwise the timer stays null.
     */
    private void startRefreshSongTimer(){
        if(this.name != null && !this.name.equals("") && this.user != null && !this.user.equals("")) {
            this.refreshCurrentSongTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops the background polling while the screen is not visible; the null check
        // covers the case where the timer was never started.
        if(this.refreshSongTimer != null) {
            this.refreshSongTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a new timer, which pairs with the cancel in onPause.
        this.startRefreshSongTimer();
    }

}
