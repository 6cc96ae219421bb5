/*
 * Wraps the app's default SharedPreferences with typed getters and setters for profile fields,
 * flags, the "live" coin count, the version and the admin flag. Preferences are always fetched
 * through the application context, so keeping a PreferenceProvider does not hold an Activity.
 * Writes use apply(), which updates memory at once and saves to disk asynchronously. Missing keys
 * give defaults: null for strings, false for flags except sound, which is true, 0 for live and
 * "1.0" for version.
 */
package com.mellador.tarixtest.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class PreferenceProvider(context: Context) {
    /**
     * Keeping only the application context stops the passed-in context from being retained.
     */
    private val appContext = context.applicationContext

    // Callers read these three as properties
    @get:JvmName("phone") val phone: String get() = getPhone().orEmpty()
    /**
     * Without JvmName, the property getter would compile to getSound(), clashing with the method
     * of that name below; the same holds for phone and live. phone maps a missing value to an
     * empty string.
     */
    @get:JvmName("sound") val sound: Boolean get() = getSound()
    @get:JvmName("live") val live: Int get() = getLive()

    private fun getPreference(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
    }

    fun saveName(name:String){

        getPreference().edit().putString("name", name).apply()
    }

    fun getName():String?{
        return getPreference().getString("name",null)
    }

    fun saveSurname(surname:String){
        getPreference().edit().putString("surname", surname).apply()
    }

    fun getSurname():String?{
        return getPreference().getString("surname",null)
    }

    fun savePhone(phone:String){
        getPreference().edit().putString("phone", phone).apply()
    }

    fun getRegion():String?{
        return getPreference().getString("region",null)
    }


    fun saveRegion(region:String){
        getPreference().edit().putString("region", region).apply()
    }

    fun getDistrict():String?{
        return getPreference().getString("district",null)
    }


    fun saveDistrict(district:String){
        getPreference().edit().putString("district", district).apply()
    }



    fun getQuarter():String?{
        return getPreference().getString("quarter",null)
    }


    fun saveQuarter(quarter:String){
        getPreference().edit().putString("quarter", quarter).apply()
    }

    fun getPhone():String?{
        return getPreference().getString("phone",null)
    }

    fun saveFirstTime(first:Boolean){
        getPreference().edit().putBoolean("first", first).apply()
    }

    fun getFirst(): Boolean {
        // Stays false until saveFirstTime stores a value.
        return getPreference().getBoolean("first", false)
    }

    fun saveSound(sound:Boolean){
        getPreference().edit().putBoolean("sound", sound).apply()
    }

    fun getSound(): Boolean {
        // Sound is on by default when nothing has been saved.
        return getPreference().getBoolean("sound", true)
    }

    fun saveImageUrl(image:String){
        getPreference().edit().putString("image", image).apply()
    }
    fun getImageUrl():String?{
        return getPreference().getString("image",null)
    }

    fun saveLive(live:Int){
        getPreference().edit().putInt("live",live).apply()
    }

    fun getLive():Int{
        return getPreference().getInt("live",0)
    }

    /**
     * The flag key is day followed by "live". For example, day = "x" uses the key "xlive".
     */
    fun getTodayLive(day:String):Boolean{
        return getPreference().getBoolean(day+"live",false)
    }
    /**
     * Adds 50 to "live" (120 becomes 170) and marks day as claimed. Nothing here checks the flag
     * first, so calling it twice for the same day adds 100. Callers are expected to check
     * getTodayLive beforehand.
     */
    fun setTodayLive(day:String){
        val coins = getPreference().getInt("live",0)
        // The new coin count and the day flag are written in two separate apply calls.
        getPreference().edit().putInt("live",coins+50).apply()
        getPreference().edit().putBoolean(day+"live",true).apply()
    }

    fun getVersion():String?{
        return getPreference().getString("version","1.0")
    }

    fun saveVersion(version:String){
        getPreference().edit().putString("version", version).apply()
    }

    fun isAdmin():Boolean{
        return getPreference().getBoolean("isAdmin",false)
    }

    fun saveAdmin(isAdmin:Boolean){
        getPreference().edit().putBoolean("isAdmin", isAdmin).apply()
    }

    fun clearAllData(){
        // Removes every key, so afterwards all getters return their defaults, for example sound
        // true and live 0.
        getPreference().edit().clear().apply()
    }
}
