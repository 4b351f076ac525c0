/*
 * Wraps one private SharedPreferences file that holds app settings, playback position and
 * reading-plan state. Each method fetches the preferences from the context again, then either
 * reads one key with a fixed default or writes one or two keys. Every write is saved with apply,
 * which updates memory at once and writes the file in the background. Unset values read as −1 for
 * position, layout, theme and the book and audio indexes, 26 for text size, 1.0 for speed, 0 for
 * duration, false for isinstalled and empty for strings.
 */
package com.BelriTro.AudioBibleEsV2;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private SharedPreferences prefs;
    /**
     * This name, leading space included, identifies the file on disk; any change would start
     * reading from an empty file.
     */
    private final String prefsName = " com.BelriTro.AudioBibleEsV2.STORAGE";
    private Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    public Boolean isInstalled(){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
       // Returns false until setInstalled(true) has been applied.
       return prefs.getBoolean("isinstalled",false);
    }

    public void setPosition(int position){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt("pos",position);
        editor.apply();
    }

    /**
     * Both indexes go in one editor, so a single apply saves them together.
     */
    public void setLastPlayed(int bookIndex, int audioIndex){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt("audioIndex",audioIndex);
        editor.putInt("bookIndex",bookIndex);
        editor.apply();
    }

    public void setPlanStartDate(String startDate){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putString("plan_start_date",startDate);
        editor.apply();
    }

    public void setInstalled(boolean installed) {
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isinstalled",  installed);
        editor.apply();
    }

    public int getPosition(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        // −1 means no position has been stored.
        return prefs.getInt("pos",-1);
    }

    public void setColor(int color) {
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt("color", color);
        editor.apply();
    }

    public void setTodayNotif(String NotificationstartDate){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putString("Today_notif",NotificationstartDate);
        editor.apply();
    }

    public int getLayout(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        return prefs.getInt("Layout", -1);
    }

    public void setLayout(int layoutStyle){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt("Layout", layoutStyle);
        editor.apply();
    }

    /**
     * Stores the comma-separated list of 365 per-day visibility values that ChapterAdapter parses;
     * it stays an empty string until it is first set.
     */
    public void setDaysCompleted(String daysComp){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putString("days_completed",daysComp);
        editor.apply();
    }

    public int getTheme(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        return prefs.getInt("Theme", -1);
    }

    public void setTheme(int theme){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt("Theme", theme);
        editor.apply();
    }

    public void setTime(String userTime){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putString("time",userTime);
        editor.apply();
    }

    public int getTextSize(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        // 26 is returned when no text size has been saved.
        return prefs.getInt("txtsize", 26);
    }

    public void setTextSize(int textSize){
        prefs = context.getSharedPreferences(prefsName,context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt("txtsize", textSize);
        editor.apply();
    }

    public Float getPlaybackSpeed(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        // Returns 1.0f when no speed has been stored under playbackspeed.
        return prefs.getFloat("playbackspeed", 1.0f);
    }

    public void setDuration(int duration){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putInt("dur",duration);
        editor.apply();
    }

    public int getDuration(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        // 0 means no duration has been saved.
        return prefs.getInt("dur",0);
    }

    public int getBookIndex(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        // −1 means nothing has been played yet; setLastPlayed writes this key together with
        // audioIndex.
        return prefs.getInt("bookIndex",-1);
    }

    public int getAudioIndex() {
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        return prefs.getInt("audioIndex", -1);
    }

    public String getPlanStartDate() {
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        // An empty string means no plan start date has been saved.
        return prefs.getString("plan_start_date","");
    }

    public String getTodayNotif(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        return prefs.getString("Today_notif","");
    }

    public String getDaysCompleted(){
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        return prefs.getString("days_completed","");
    }

    public String getTime() {
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
        // Returns the string saved by setTime, or an empty string if none was saved.
        return prefs.getString("time","");
    }
}
