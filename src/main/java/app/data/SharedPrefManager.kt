/*
 * Reads and writes the app's flags, counters, timestamps and a cookie string under fixed keys in
 * one private preferences file. Each getter passes its own default, so a fresh install reads
 * false, 0, -1 or null. Each setter saves with apply, which updates the in-memory values at once
 * and writes to disk later.
 */
package app.data

import android.content.Context

/**
 * The app's settings store, kept in SharedPreferences. A value that was never written reads its
 * default.
 */
class SharedPrefManager(context: Context) {

    /**
     * Every instance that opens "settings" in this process shares the same underlying store, so
     * values written through one are seen by all.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun hasShownEventBanner() = prefs.getBoolean("event_banner_shown", false)

    fun isPermissionPromptDisabled() = prefs.getBoolean("permission_prompt_disabled", false)

    fun isAuthorized() = prefs.getBoolean("authorized", false)

    fun getBannerStage() = prefs.getInt("banner_stage", 0)

    fun setBannerStage(stage: Int) = prefs.edit().putInt("banner_stage", stage).apply()

    fun getLastShownTime() = prefs.getLong("last_shown_time", -1L)

    fun setLastShownTime(time: Long) = prefs.edit().putLong("last_shown_time", time).apply()

    fun isNotificationRationaleShown() = prefs.getBoolean("notification_rationale_shown", false)

    fun setNotificationRationaleShown(shown: Boolean) =
        prefs.edit().putBoolean("notification_rationale_shown", shown).apply()

    fun isLocationRationaleShown() = prefs.getBoolean("location_rationale_shown", false)

    fun setLocationRationaleShown(shown: Boolean) =
        prefs.edit().putBoolean("location_rationale_shown", shown).apply()

    fun getCookieIndividualPage(): String? = prefs.getString("cookie_individual_page", null)

    /**
     * Passing null removes the key, so the next read returns null again.
     */
    fun setCookieIndividualPage(cookie: String?) =
        prefs.edit().putString("cookie_individual_page", cookie).apply()

    fun hasSeenLoadBanners() = prefs.getBoolean("load_banners_seen", false)

    fun setLoadBannersSeen(seen: Boolean) = prefs.edit().putBoolean("load_banners_seen", seen).apply()
}
