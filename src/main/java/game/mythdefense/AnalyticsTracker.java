/*
 * Sends gameplay events to two analytics services, GameAnalytics (only when gaEnabled is set) and
 * Flurry, and keeps the small amount of state those events need. init records the context and
 * country once, and identifyUser turns a login token into a scrambled identifier and restarts both
 * services' sessions under it. Most public log methods return at once until a user key is set.
 * One-time milestones are tracked as bits in the current save slot's stats[10]. Play time is
 * tracked in 8-byte timer records saved through Codec, which logSessionStart, logLevelEnd and
 * logFullVersionClick read and update.
 */
package game.mythdefense;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.android.GameAnalytics;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.input.GameContext;
import game.engine.Codec;
import game.engine.GameState;
import game.tools.Base64Util;

/**
 * All members are static, so the tracker is process-wide and its fields persist across activity
 * restarts within the same process.
 */
public class AnalyticsTracker {
    /**
     * Guards every GameAnalytics call; the Flurry calls never check it, so Flurry events go out
     * whenever a user key is set.
     */
    private static boolean gaEnabled;
    /**
     * Null until identifyUser gets a non-empty token, and most log methods return early while it
     * is null.
     */
    private static String userKey = null;
    /**
     * Set on every init call and passed to the SDK session start and end calls, so init must run
     * before identifyUser or any session method.
     */
    private static Context context;
    /**
     * Resolved once by init and may be null if detection threw; it is added to each event as
     * g_country.
     */
    private static String country;

    /**
     * Tries the SIM country first, then the network country, then the device locale, uppercasing
     * with Locale.US so the result does not depend on the user's locale.
     */
    private static String detectCountry(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String countryCodeValue = telephonyManager.getSimCountryIso();
            // A value is accepted only if it is exactly two characters, so a null or empty ISO
            // code falls through to the next source.
            if (countryCodeValue != null && countryCodeValue.length() == 2) return countryCodeValue.toUpperCase(Locale.US);

            // The network country is not read on CDMA phones, which go straight to the locale
            // fallback.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCodeValue = telephonyManager.getNetworkCountryIso();
                if (countryCodeValue != null &&  countryCodeValue.length() == 2) return countryCodeValue.toUpperCase(Locale.US);
            }
            // The locale fallback is returned without a length check, so it may be empty.
            return Locale.getDefault().getCountry().toUpperCase(Locale.US);
        } catch (Exception e) {
        }
        // Reached only when a call above throws, for example when getSystemService returns null
        // and the next line throws NullPointerException.
        return null;
    }

    /**
     * Makes country detection and the automatic login check happen once per process, while context
     * is still refreshed on each init.
     */
    private static boolean countryResolved = false;

    /**
     * Repeat calls after the first only replace context; they do not re-identify a logged-in user.
     */
    public static void init(Context con){
        context = con;

        if(countryResolved ==false){
            countryResolved = true;
            country = detectCountry(con);

            // If a player session exists and is logged in, its token becomes the user key at once,
            // which enables the log methods.
            if(PlayerSession.getInstance() != null) {
                if (PlayerSession.getInstance().isLoggedIn()){
                    identifyUser(PlayerSession.getInstance().getUserToken());
                }
            }

        }

    }

    // Timer records are 8 bytes: last update timestamp, then accumulated seconds.
    private static int readCounter(String str){
            // Appending an empty string turns a null name into the text "null" instead of passing
            // null on.
            byte[] data = Codec.loadBytes(str + "");
            if(data!=null && data.length == 8){
                // Reads the accumulated-seconds half of the record; a missing record or one of any
                // other length gives -1, which callers treat as "no timer yet".
                return Codec.readInt(data, 4);
            }
        return -1;
    }

    /**
     * Starts a timer record from now with zero accumulated seconds, overwriting any existing
     * record under that name.
     */
    private static void resetRecord(String str){
            // Seconds since the epoch cut to int, the same unit updateTimer compares against.
            int timestamp = (int) (System.currentTimeMillis() / 1000L);
            byte[] data = new byte[8];

            Codec.writeInt(timestamp, data, 0);
            Codec.writeInt(0, data, 4);

            Codec.saveBytes(data, str + "");
    }


    /**
     * Changing to a different token restarts both analytics sessions under the new identifier; the
     * same token again only rewrites userKey.
     */
    public static void identifyUser(String user){

        // Null or empty tokens are ignored and the previous user key stays active.
        if(user == null || user.length() == 0) return;

        String prevUserKey = userKey;
        userKey = user;


        // The null check comes first so that the equals call is never made on a null previous key.
        if((prevUserKey==null && userKey!=null) || prevUserKey.equals(userKey) == false){
            // The services receive only the scrambled, Base64-encoded form of the token, never the
            // raw token.
            String identifier = deriveUserId(userKey);

        if(gaEnabled) {
            GameAnalytics.initialise(context, StringDecoder.decodeString(388), StringDecoder.decodeString(387), Codec.getVersionName());
            GameAnalytics.setDebugLogLevel(1);

            // A running GameAnalytics session is stopped first so the new user id applies to a
            // fresh session.
            if(GameAnalytics.isSessionStarted()){
                GameAnalytics.stopSession();
            }
            GameAnalytics.setUserId(identifier);
            GameAnalytics.startSession(context);
        }
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.setVersionName(Codec.getVersionName());

            // Flurry's session is ended before the user id is set and init is called again, and a
            // new session is then started.
            if(FlurryAgent.isSessionActive()){
                FlurryAgent.onEndSession(context);
            }
            FlurryAgent.setUserId(identifier);
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.init(context, StringDecoder.decodeString(389));
            FlurryAgent.onStartSession(context);

            JSONObject obj = new JSONObject();
            try {
                // getInstallTime returns seconds since the epoch, or -1 when the install time
                // cannot be read.
                obj.put("Install timestamp", getInstallTime(GameManager.activity.getPackageManager(), GameManager.activity.getPackageName()));
                obj.put("User country" ,country);
                obj.put("Session Id",UUID.randomUUID().toString());
            } catch(JSONException e){

            }
        }



    }

    /**
     * Caps the value at max before formatting, so every count above the cap lands in one bucket;
     * the callers pass 20, so 35 games played is reported the same as 20.
     */
    private static String formatSmaller(int value, int max){
        if(value <= max){
            return String.format(Locale.US, "", value);
        } else {
            return String.format(Locale.US, "", max);
        }
    }

    /**
     * Rank numbers 0 to 5 that rankName maps to names; callers pass these as plain ints.
     */
    private static final class StatRank{
        static final int Private = 0;
        static final int Sergeant = 1;
        static final int Lieutenant = 2;
        static final int Major = 3;
        static final int Colonel = 4;
        static final int General = 5;
    }
    /**
     * Appends the rank's lowercase name to the text String.format returns for the number; any
     * value outside 0 to 5 gets "unknown".
     */
    public static String rankName(int rank){
        String text = String.format(Locale.US, "", rank);
        switch (rank){
            case StatRank.Private:
                text+="private";
                break;
            case StatRank.Sergeant:
                text+="sergeant";
                break;
            case StatRank.Lieutenant:
                text+="lieutenant";
                break;
            case StatRank.Major:
                text+="major";
                break;
            case StatRank.Colonel:
                text+="colonel";
                break;
            case StatRank.General:
                text+="general";
                break;
            default:
                text+="unknown";
                break;
        }

        return text;
    }

    // One-shot event flags are kept as bits of progress value 10.
    private static boolean isFlagSet(int flag){
        // Reads the current slot's stats, so each save slot keeps its own set of one-time flags.
        return (GameManager.menu.currentSlot().stats[10] & (1 << flag)) != 0;
    }

    private static String getModeTag(){

        // Slot 1 gets one mode tag and every other slot gets the other one, and the tag is placed
        // into event names.
        if(GameManager.menu.getProgress().selectedSlot == 1){
            return "";
        } else {
            return "";
        }
    }

    /**
     * Stops the GameAnalytics session if one is running; it does nothing when gaEnabled is false.
     */
    public static void stopGameSession(){
        if(gaEnabled && GameAnalytics.isSessionStarted()){
            GameAnalytics.stopSession();
        }
    }

    /**
     * Brings two timer records up to date in accumulate mode, adding the time since each was last
     * written; records that don't exist are left alone.
     */
    public static void resetTimers(){
            updateTimer("", false);
            updateTimer("", false);
    }

    /**
     * Only starts a GameAnalytics session once a user is identified, because the identifier was
     * attached in identifyUser.
     */
    public static void startGameSession(){
        if(gaEnabled && userKey!=null){
            GameAnalytics.startSession(context);
        }
    }

    public static void startFlurrySession(){
        if(userKey!=null){
            FlurryAgent.onStartSession(context);
        }
    }

    /**
     * Logs the close event before ending the Flurry session so that the event is still sent within
     * that session.
     */
    public static void closeSession(){
        logCloseEvent();

        if(FlurryAgent.isSessionActive()){
            FlurryAgent.onEndSession(context);
        }
    }

    /**
     * Sorts a duration into a bucket by the first threshold it fits: 5, 30 or 60 minutes, then 5,
     * 10 or 24 hours, then 2, 5 or 10 days. Each unit uses integer division, so 2000 seconds gives
     * 33 minutes and the 60-minute bucket.
     */
    private static String timeBucket(int sec){
        int min = sec/60;
        int hour = sec/3600;
        int day = sec/86400;

        if(min <=5){
            return "";
        } else if(min <=30){
            return "";
        } else if(min <=60){
            return "";
        } else if(hour <=5){
            return "";
        } else if(hour <=10){
            return "";
        } else if(hour <=24){
            return "";
        } else if(day <=2){
            return "";
        } else if(day <=5){
            return "";
        } else if(day <=10){
            return "";
        } else if(day >10){
            // Only durations of 11 whole days or more reach this branch, because the check before
            // it accepts 10.
            return "10 10d plus";
        }

        // Not reachable for any int, since day is either at most 10 or above it, but the compiler
        // still needs a return here.
        return "";
    }

    /**
     * Per-process guard, so the screen size is reported once per run and not once per install.
     */
    private static boolean screenLogged = false;

    public static void logScreenEvent(){
        if(userKey == null) return;

        if(screenLogged) return;
        screenLogged = true;

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

            if(gaEnabled) {
                // The timestamp's int bits are passed as the float value, so a reader must convert
                // the float back to bits to get the seconds. The name packs width and height as
                // four digits each, so 1280 by 720 gives screen:12800720.
                GameAnalytics.newDesignEvent(String.format(Locale.US, "screen:%04d%04d", GameState.surfaceWidth,GameState.surfaceHeight), Float.intBitsToFloat(createdTimestamp), "", (float) GameState.surfaceWidth, (float) GameState.surfaceHeight, (float) 0);
            }

            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_country",country);
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put ("size", String.format(Locale.US, "", GameState.surfaceWidth,GameState.surfaceHeight));
            eventParams.put ("resx", String.format(Locale.US, "", GameState.surfaceWidth));
            eventParams.put ("resy", String.format(Locale.US, "", GameState.surfaceHeight));

            FlurryAgent.logEvent("screen", eventParams);
    }

    /**
     * Reports the first game start of the current slot; the flag is set and saved before sending,
     * so a failed send is never retried.
     */
    private static void logFirstGameStart(int level){
        boolean firstOutcome = false;
        if(isFlagSet(1) == false)
        {
            // setFlag saves the slot at once, so the one-time flag survives a crash right after
            // this point.
            setFlag(1, true);
            firstOutcome = true;
        }


        if(!firstOutcome)
        { return; }

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);


        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":1st_game_start:" + String.format(Locale.US, "", level), Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put("g_country",country);
            eventParams.put("level", String.format(Locale.US, "", level));

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":1st_game_start", eventParams);
        }

        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
                obj.put("level", String.format(Locale.US, "", level));
            } catch(JSONException e){

            }

        }

    }

    /**
     * Runs the first-launch report once per slot, and on that first run it also starts a new timer
     * record from zero.
     */
    private static void logFirstLaunch(){
        boolean firstOutcome = false;
        if(isFlagSet(0) == false)
        {
            setFlag(0,true);
            firstOutcome = true;
        }

        if(!firstOutcome)
        { return; }


        // Creating the record here lets the next logFullVersionClick measure elapsed time from
        // this first launch.
        resetRecord("");

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":1st_launch", Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put("g_country",country);

            FlurryAgent.logEvent(getPrefix() + ":1st_launch", eventParams);
        }

        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            } catch(JSONException e){

            }

        }
    }

    /**
     * Reports a full-version click with time measured two ways: the accumulated timer and the
     * wall-clock time since install.
     */
    public static void logFullVersionClick(){
        if(userKey == null) return;
        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);
        // Adds the time since this record was last written before it is read, so the counter
        // includes the current stretch.
        updateTimer("",false);
        int secondsSinceInstall = createdTimestamp - getInstallTime(GameManager.activity.getPackageManager(), GameManager.activity.getPackageName());
        int secondsSinceStart = readCounter("");
        // A missing record reads as -1 and is reported as zero seconds.
        if(secondsSinceStart < 0){
            secondsSinceStart = 0;
        }

        String timeSinceStart = timeBucket(secondsSinceStart);

        if(gaEnabled) {
            // Both second counts are sent as raw int bits in float slots, in the same way as the
            // timestamp.
            GameAnalytics.newDesignEvent("full_ver_clicked" + ":" + timeSinceStart, Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(secondsSinceStart), Float.intBitsToFloat(secondsSinceInstall), (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_country", country);
            eventParams.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            eventParams.put("time_since_start", timeSinceStart);
            eventParams.put("seconds_since_start", String.format(Locale.US, "", secondsSinceStart));
            eventParams.put("seconds_since_install", String.format(Locale.US, "", secondsSinceInstall));

            FlurryAgent.logEvent("full_ver_clicked", eventParams);
        }

        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
                obj.put("time_since_start", timeSinceStart);
                obj.put("seconds_since_start", String.format(Locale.US, "", secondsSinceStart));
                obj.put("seconds_since_install", String.format(Locale.US, "", secondsSinceInstall));
            } catch(JSONException e){

            }
        }
    }

    /**
     * Turns a token into an identifier by scrambling its bytes with a key made from a fixed string
     * minus its first four characters, then Base64-encoding the result. It returns null when the
     * token cannot be converted to bytes.
     */
    public static String deriveUserId(String id){
        byte[] numData = CryptoUtil.toBytes(id);

        if(numData!=null) {
            byte[] ikey = CryptoUtil.toBytes(new String("smpxg.mythdefense").substring(4));

            // Scrambles numData in place over its full length; the two trailing numbers are
            // parameters passed to Codec.scramble.
            Codec.scramble(numData, ikey, numData.length, 2, 11);

            String identifier = Base64Util.encode(numData);

            return identifier;
        }

        return null;
    }

    /**
     * Reads PackageInfo.firstInstallTime through reflection and converts it from milliseconds to
     * seconds.
     */
    private static int getInstallTime(PackageManager packageManager, String pkgName)  {

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            Field field = PackageInfo.class.getField("firstInstallTime");
            long timestamp = field.getLong(packageInfo);

            // Dividing to seconds before the cast keeps current epoch values within int range;
            // milliseconds would overflow it.
            timestamp /= 1000;
            return (int)(timestamp);
        }
        catch (PackageManager.NameNotFoundException | IllegalAccessException | NoSuchFieldException | IllegalArgumentException | SecurityException ex) { }

        // Returned when the package or the field can't be found or read.
        return -1;
    }

    /**
     * Reports the first help-page view of the slot, with the games-played count capped at 20 in
     * the GameAnalytics name.
     */
    private static void logFirstHelpPage(int gamesPlayed){
        boolean firstOutcome = false;
        if(isFlagSet(8) == false)
        {
            setFlag(8, true);

            firstOutcome = true;
        }

        if(!firstOutcome)
        { return; }

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":1st_help_page:" + formatSmaller(gamesPlayed, 20), Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
        }
        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("games_played", String.format(Locale.US, "", gamesPlayed));
            eventParams.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            eventParams.put("g_country", country);

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":1st_help_page", eventParams);
        }
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("games_played", String.format(Locale.US, "", gamesPlayed));
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            } catch(JSONException e){

            }
        }
    }
    /**
     * Sets or clears one bit of the slot's stats[10] and saves the slot at once, so a flag never
     * stays only in memory.
     */
    private static void setFlag(int flag,boolean value){
        if(value) {
            // The shift allows flag numbers 0 to 31; the tracker uses 0 to 8.
            GameManager.menu.currentSlot().stats[10] |= (1 << flag);
        } else {
            GameManager.menu.currentSlot().stats[10] &= ~(1 << flag);
        }
        GameManager.menu.saveCurrent();
    }

    // When tick is set, only the timestamp moves forward and the elapsed time is not added.
    private static void updateTimer(String name, boolean tick){
            byte[] data = Codec.loadBytes(name+"");
            if(data!=null && data.length == 8){
                int timestamp = Codec.readInt(data, 0);
                int timer = Codec.readInt(data, 4);

                int newTimestamp = (int) (System.currentTimeMillis() / 1000L);
                // A negative delta means the clock now reads earlier than the stored timestamp.
                int timerDelta = newTimestamp - timestamp;


                // Example: stored timestamp 1000 and 50 seconds, now 1120, in accumulate mode; the
                // record becomes timestamp 1120 and 170 seconds.
                if(timerDelta>=0){
                    if(tick == false){
                        timer+= timerDelta;
                    }

                    Codec.writeInt(newTimestamp, data, 0);
                    Codec.writeInt(timer, data, 4);

                    Codec.saveBytes(data, name+"");
                } else {
                    // When the clock has gone backwards, the whole record restarts from now with
                    // zero seconds, so its accumulated time is lost.
                    resetRecord(name);
                }
            }
    }

    /**
     * Reports the first help opening of the slot; it works like logFirstHelpPage but uses flag 7.
     */
    private static void logFirstHelp(int gamesPlayed){

        boolean firstOutcome = false;
        if(isFlagSet(7) == false)
        {
            setFlag(7, true);
            firstOutcome = true;
        }

        if(!firstOutcome)
        { return; }

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":1st_help:" + formatSmaller(gamesPlayed, 20), Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("games_played", String.format(Locale.US, "", gamesPlayed));
            eventParams.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            eventParams.put("g_country", country);

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":1st_help", eventParams);
        }
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("games_played", String.format(Locale.US, "", gamesPlayed));
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            } catch(JSONException e){

            }
        }
    }
    /**
     * Reports the first purchase of the slot, sending the item id as the GameAnalytics value and a
     * formatted item entry to Flurry.
     */
    private static void logFirstPurchase(int itemId,int gamesPlayed){
        boolean firstOutcome = false;
        if(isFlagSet(3) == false)
        {
            setFlag(3,true);
            firstOutcome = true;
        }


        if(!firstOutcome)
        { return; }

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);


        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":1st_purchase:" + formatSmaller(gamesPlayed, 20), Float.intBitsToFloat(createdTimestamp), "", (float) itemId, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("item", String.format(Locale.US, "", itemId, UpgradeTable.getItemName(itemId)));
            eventParams.put("games_played", String.format(Locale.US, "", gamesPlayed));
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put("g_country", country);

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":1st_purchase", eventParams);

        }

        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("item", String.format(Locale.US, "", itemId, UpgradeTable.getItemName(itemId)));
                obj.put("games_played", String.format(Locale.US, "", gamesPlayed));
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            } catch(JSONException e){

            }
        }
    }

    /**
     * Passes the given text to GameContext.instance.store together with the number 16.
     */
    private static void storeValue(String value){
        GameContext.instance.store(value+"", 16);
    }

    /**
     * Reports the first rune application of the slot under flag 4.
     */
    private static void logFirstRuneApply(int runeId,int gamesPlayed){
        boolean firstOutcome = false;
        if(isFlagSet(4) == false)
        {
            setFlag(4,true);
            firstOutcome = true;
        }


        if(!firstOutcome)
        { return; }

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);


        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":1st_rune_apply:" + formatSmaller(gamesPlayed, 20), Float.intBitsToFloat(createdTimestamp), "", (float) runeId, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("rune", String.format(Locale.US, "", runeId));
            eventParams.put("games_played", String.format(Locale.US, "", gamesPlayed));
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put("g_country",country);

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":1st_rune_apply", eventParams);

        }

        {

            JSONObject obj = new JSONObject();
            try {
                obj.put("rune", String.format(Locale.US, "", runeId));
                obj.put("games_played", String.format(Locale.US, "", gamesPlayed));
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            } catch(JSONException e){

            }
        }

    }

    /**
     * Reports the first rune creation of the slot under flag 2, separate from the per-rank counts
     * logRuneCreated sends each time.
     */
    private static void logFirstRune(int runeId,int gamesPlayed){
        boolean firstOutcome = false;
        if(isFlagSet(2) == false)
        {
            setFlag(2,true);
            firstOutcome = true;
        }

        if(!firstOutcome)
        { return; }

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);


        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":1st_rune:" + formatSmaller(gamesPlayed,20), Float.intBitsToFloat(createdTimestamp), "", (float) runeId, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("rune", String.format(Locale.US, "", runeId));
            eventParams.put("games_played", String.format(Locale.US, "", gamesPlayed));
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put("g_country",country);

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":1st_rune", eventParams);

        }

        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("rune", String.format(Locale.US, "", runeId));
                obj.put("games_played", String.format(Locale.US, "", gamesPlayed));
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            } catch(JSONException e){

            }
        }


    }

    /**
     * Starts a stretch of play for the selected slot. An existing timer only moves its timestamp
     * forward, so the time between sessions is not counted; a missing timer is created from zero.
     */
    public static void logSessionStart(int level){
        if(userKey != null) {
            // The first-game-start report needs a user, but the timer below runs even without one,
            // so play time is still counted before login.
            logFirstGameStart(level);
        }

        if(readCounter("" + GameManager.menu.getProgress().selectedSlot)>=0) {
            updateTimer("" + GameManager.menu.getProgress().selectedSlot, true);
        } else {
            resetRecord("" + GameManager.menu.getProgress().selectedSlot);
        }
    }

    /**
     * Sends two events per rune: one split by rank and one summed over all ranks, so they can be
     * compared.
     */
    public static void logRuneCreated(int runeId,int rank){
        if(userKey == null) return;

        // stats[20] is passed as the games-played count wherever a first-time report takes one.
        logFirstRune(runeId, GameManager.menu.currentSlot().stats[20]);

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

        if(gaEnabled) {
            // The rune id is zero-padded to two digits, so rune 7 appears as rune_created:07.
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":" + rankName(rank) + ":" + String.format(Locale.US, "rune_created:%02d", runeId), Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":" + String.format(Locale.US, "rune_created_sum:%02d", runeId), Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_country",country);
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put("rune",String.format(Locale.US, "", runeId));

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":" + rankName(rank) + ":rune_created", eventParams);
            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":rune_created_sum", eventParams);
        }

    }

    /**
     * Like logRuneCreated but for purchases; the GameAnalytics name adds the item name after the
     * padded id, so item 7 gives 07_ followed by its name.
     */
    public static void logPurchase(int itemId, int rank){
        if(userKey == null) return;

        logFirstPurchase(itemId, GameManager.menu.currentSlot().stats[20]);

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);
        if(gaEnabled) {
            // UpgradeTable.getItemName is called again for every event and parameter below instead
            // of once.
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":" + rankName(rank) + ":" + String.format(Locale.US, "purchase:%02d_%s", itemId, UpgradeTable.getItemName(itemId)), Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":" + String.format(Locale.US, "purchase_sum:%02d_%s", itemId, UpgradeTable.getItemName(itemId)), Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_country", country);
            eventParams.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            eventParams.put("item", String.format(Locale.US, "", itemId, UpgradeTable.getItemName(itemId)));

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":" + rankName(rank) + ":purchase", eventParams);
            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":purchase_sum", eventParams);

        }

        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
                obj.put("item", String.format(Locale.US, "", itemId, UpgradeTable.getItemName(itemId)));
                obj.put("rank",rankName(rank));
            } catch(JSONException e){

            }
        }
    }

    /**
     * Only a first-time report exists for help pages, so later views of the page send nothing.
     */
    public static void logHelpPage(){
        if(userKey == null) return;
        logFirstHelpPage(GameManager.menu.currentSlot().stats[20]);
    }

    /**
     * Per-process guard, so each run reports one launch even if logLaunch is called again.
     */
    private static boolean launchLogged= false;
    public static void logLaunch(){
        if(userKey == null) return;
        if(launchLogged) return;
        launchLogged = true;
        // On the slot's first launch this also creates the timer record used by
        // logFullVersionClick.
        logFirstLaunch();

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);
        // Integer division rounds down, so 119 seconds since install counts as 1 minute.
        int minutesSinceInstall = (createdTimestamp - getInstallTime(GameManager.activity.getPackageManager(), GameManager.activity.getPackageName()))/60;

        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":launch:", Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(minutesSinceInstall), (float) 0, (float) 0);
        }
        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_country", country);
            eventParams.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            eventParams.put("minutes_since_install", String.format(Locale.US, "", minutesSinceInstall));

            FlurryAgent.logEvent(getPrefix() + ":launch", eventParams);

        }
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
                obj.put("minutes_since_install", String.format(Locale.US, "", minutesSinceInstall));
                obj.put ("size",String.format(Locale.US, "", GameState.surfaceWidth,GameState.surfaceHeight));
                obj.put ("resx",String.format(Locale.US, "", GameState.surfaceWidth));
                obj.put ("resy",String.format(Locale.US, "", GameState.surfaceHeight));
            } catch(JSONException e){

            }
        }
    }

    /**
     * Only the first help opening per slot sends anything.
     */
    public static void logHelp(){
        if(userKey == null) return;
        logFirstHelp(GameManager.menu.currentSlot().stats[20]);
    }

    /**
     * Reports the first level end of the slot, win or loss. The loss name also carries the wave,
     * so the GameAnalytics name separates losses by wave.
     */
    private static void logFirstFinish(boolean win,int level,int money,int wave,int rank,int timerVal){
        boolean firstOutcome = false;
        if(isFlagSet(5) == false)
        {
            setFlag(5, true);

            firstOutcome = true;
        }


        if(!firstOutcome)
        { return; }

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

        if(gaEnabled) {
            if (win) {
                // Money goes as raw int bits in a float slot, while wave and timerVal are
                // converted to float values.
                GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + String.format(Locale.US, ":1st_finish:win:%03d", level), Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(money), (float) wave, (float) timerVal);
            } else {
                GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + String.format(Locale.US, ":1st_finish:loss:%03d:%03d", level, wave), Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(money), (float) wave, (float) timerVal);
            }
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put("g_country", country);
            eventParams.put("", String.format(Locale.US, "", money));
            eventParams.put("5min_intervals", String.format(Locale.US, "", timerVal));
            eventParams.put("wave", String.format(Locale.US, "", wave));
            eventParams.put("level", String.format(Locale.US, "", level));

            // The Flurry name only tells win from loss; level and wave go in the parameters
            // instead.
            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":1st_finish:" + (win ? "win" : "loss"), eventParams);

        }
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
                obj.put("", String.format(Locale.US, "", money));
                obj.put("5min_intervals", String.format(Locale.US, "", timerVal));
                obj.put("wave", String.format(Locale.US, "", wave));
                obj.put("level", String.format(Locale.US, "", level));
            } catch(JSONException e){

            }
        }
    }

    /**
     * Requires a user; closeSession calls this before ending the Flurry session.
     */
    public static void logCloseEvent(){
        if(userKey == null) return;

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

        if(gaEnabled) {
            GameAnalytics.newDesignEvent(getPrefix() + ":close", Float.intBitsToFloat(createdTimestamp), "", (float) 0, (float) 0, (float) 0);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_country", country);
            eventParams.put("g_current_time", String.format(Locale.US, "", createdTimestamp));

            FlurryAgent.logEvent(getPrefix() + ":close", eventParams);

        }
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            } catch(JSONException e){

            }
        }

    }

    /**
     * Ends a level for the selected slot. It first adds the elapsed play time to that slot's
     * timer, then reports the total as 5-minute steps together with the result.
     */
    public static void logLevelEnd(int level,boolean win,int money,int rank,int waveCount){
        if(userKey == null) return;

        // Accumulate mode here is the counterpart of the tick in logSessionStart: time spent in
        // the level is added, and time spent outside play is not.
        updateTimer("" + GameManager.menu.getProgress().selectedSlot, false);

        // A slot with no timer record reads -1, which divides to 0 steps.
        int timeCounter = readCounter("" + GameManager.menu.getProgress().selectedSlot);

        // Integer division by 300, so 1234 accumulated seconds gives 4 steps.
        int timerVal = timeCounter/(5*60);

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

        // Both first-time reports run before the regular events, and each sends at most once per
        // slot, decided by its own flag.
        logFirstFinish(win,level,money,waveCount,rank,timerVal);

        if(win) {
            logFirstWin(GameManager.menu.currentSlot().stats[20], level, money, waveCount, rank, timerVal);
        }

        if(gaEnabled) {
            if(win) {
                GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":" + rankName(rank) + ":" + String.format(Locale.US, "level_end:%03d:win", level), Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(money), (float) waveCount, (float) timerVal);
                GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":" + String.format(Locale.US, "level_end_sum:%03d:win", level), Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(money), (float) waveCount, (float) timerVal);
            } else {
                // Loss names carry the wave padded to three digits, so level 4 lost at wave 12
                // reads level_end:004:loss:012.
                GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":" + rankName(rank) + ":" + String.format(Locale.US, "level_end:%03d:loss:%03d", level, waveCount), Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(money), (float) waveCount, (float) timerVal);
                GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + ":" + String.format(Locale.US, "level_end_sum:%03d:loss:%03d", level, waveCount), Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(money), (float) waveCount, (float) timerVal);
            }
        }


        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("g_country", country);
            eventParams.put("g_current_time", String.format(Locale.US, "", createdTimestamp));
            eventParams.put("", String.format(Locale.US, "", money));
            eventParams.put("5min_intervals", String.format(Locale.US, "", timerVal));
            eventParams.put("wave", String.format(Locale.US, "", waveCount));

            if(win) {
                FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":" + rankName(rank) + ":" + String.format(Locale.US, "level_end:%03d:win", level), eventParams);
                FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":" + String.format(Locale.US, "level_end_sum:%03d:win", level), eventParams);
            } else {
                // Unlike the GameAnalytics names, the Flurry loss names leave out the wave; it is
                // sent as a parameter instead.
                FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":" + rankName(rank) + ":" + String.format(Locale.US, "level_end:%03d:loss", level), eventParams);
                FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":" + String.format(Locale.US, "level_end_sum:%03d:loss", level), eventParams);
            }
        }
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
                obj.put("", String.format(Locale.US, "", money));
                obj.put("5min_intervals", String.format(Locale.US, "", timerVal));
                obj.put("wave", String.format(Locale.US, "", waveCount));
                obj.put("rank", rankName(rank));
            } catch(JSONException e){

            }
        }

        // Runs after every report above, and only when a user is set, because of the early return
        // at the top.
        storeValue("" + GameManager.menu.getProgress().selectedSlot);
    }

    /**
     * Reports the first win of the slot; only logLevelEnd calls it, and only when the level was
     * won.
     */
    private static void logFirstWin(int gamesPlayed,int level,int money,int wave,int rank,int timerVal) {
        boolean firstOutcome = false;
        if(isFlagSet(6) == false)
        {
            setFlag(6,true);
            firstOutcome = true;
        }


        if(!firstOutcome)
        { return; }

        int createdTimestamp = (int) (System.currentTimeMillis() / 1000L);

        if(gaEnabled) {
            // The capped games-played text and the padded level go into the GameAnalytics name, so
            // 25 games and level 3 give 1st_win followed by the capped text and 003.
            GameAnalytics.newDesignEvent(getPrefix() + ":" + getModeTag() + String.format(Locale.US,":1st_win:%s:%03d",formatSmaller(gamesPlayed, 20),level), Float.intBitsToFloat(createdTimestamp), "", Float.intBitsToFloat(money), (float) wave, (float) timerVal);
        }

        {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("games_played", String.format(Locale.US, "", gamesPlayed));
            eventParams.put("g_country", country);
            eventParams.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
            eventParams.put("", String.format(Locale.US, "", money));
            eventParams.put("5min_intervals", String.format(Locale.US, "", timerVal));
            eventParams.put("wave",String.format(Locale.US, "", wave));
            eventParams.put("level", String.format(Locale.US, "", level));

            FlurryAgent.logEvent(getPrefix() + ":" + getModeTag() + ":1st_win", eventParams);
        }
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("games_played", String.format(Locale.US, "", gamesPlayed));
                obj.put("g_current_time",String.format(Locale.US, "", createdTimestamp));
                obj.put("",String.format(Locale.US, "", money));
                obj.put("5min_intervals", String.format(Locale.US, "", timerVal));
                obj.put("wave", String.format(Locale.US, "", wave));
                obj.put("level", String.format(Locale.US, "", level));
            } catch(JSONException e){

            }
        }

    }

    /**
     * Only the first application per slot sends anything; later applications send nothing.
     */
    public static void logRuneApply(int runeId){
        if(userKey == null) return;

        logFirstRuneApply(runeId, GameManager.menu.currentSlot().stats[20]);
    }

    /**
     * Sends the full throwable description to GameAnalytics when enabled, and the throwable with
     * its message to Flurry.
     */
    public static void logError(Throwable e){
        if(userKey == null) return;
        String detailedException = Codec.describeThrowable(e);

        if(gaEnabled) {
            GameAnalytics.newErrorEvent(detailedException, GameAnalytics.ERROR_SEVERITY);
        }

        FlurryAgent.onError("handler",e.getMessage(),e);
    }

    /**
     * Constant prefix placed at the start of most event names.
     */
    private static  String getPrefix(){
        return "" ;
    }
}
