/*
 * Stores signage layout templates as one Gson-encoded JSON list in private SharedPreferences,
 * alongside the id of the active layout. Every read parses the whole list and fills defaults
 * through withDefaults; every edit reads the list, changes a copy and writes the whole list back
 * through persistLayouts. A parse failure sets storedUnreadable, which makes persistLayouts throw
 * rather than replace the unreadable data, until saveLayouts deliberately replaces it. The
 * instance methods other than persistLayouts are synchronized, so one read-modify-write can't
 * interleave with another.
 */
package unnamed

import android.content.Context
import com.draravik.signage.BackgroundSoundConfig
import com.draravik.signage.LayoutTemplate
import com.draravik.signage.LayoutZone
import com.draravik.signage.MainActivity
import com.draravik.signage.OverlayConfig
import com.draravik.signage.OverlayDirection
import com.draravik.signage.OverlayLoopMode
import com.draravik.signage.TextRun
import com.draravik.signage.ZoneFitOverride

class LayoutRepository(activity: MainActivity) {

    companion object {
        // Fills in defaults for values missing from the stored data
        @JvmStatic
        fun withDefaults(template: LayoutTemplate): LayoutTemplate {
            // Missing zones or overlays become empty lists; an overlay whose runs are missing or
            // empty gets a single empty TextRun, so every overlay leaves here with at least one
            // run.
            return template.copy(
                zones = (template.zones ?: emptyList()).map { zone ->
                    zone.copy(
                        fitModeOverride = zone.fitModeOverride ?: ZoneFitOverride.AUTO
                    )
                }.toMutableList(),
                overlays = (template.overlays ?: emptyList()).map { overlay ->
                    overlay.copy(
                        runs = overlay.runs.orEmpty().map { run ->
                            run.copy(
                                text = run.text ?: "",
                                fontFamily = run.fontFamily ?: "sans-serif",
                                color = run.color ?: "#FFFFFF"
                            )
                        }.toMutableList().ifEmpty { mutableListOf(TextRun(text = "")) },
                        direction = overlay.direction ?: OverlayDirection.LEFT_TO_RIGHT,
                        loopMode = overlay.loopMode ?: OverlayLoopMode.CONTINUOUS,
                        bgColor = overlay.bgColor ?: "#000000",
                        textAlign = overlay.textAlign ?: "LEFT"
                    )
                }.toMutableList(),
                backgroundSound = (template.backgroundSound ?: BackgroundSoundConfig()).let { 
                    // A gain of zero or below, such as -0.5f or 0f, is replaced by 1f; a positive
                    // gain such as 0.3f is kept.
                    if (it.volumeGain <= 0f) it.copy(volumeGain = 1f) else it
                }
            )
        }

        /**
         * Comparison ignores case. Example: preferred "Menu" with existing ["menu", "Menu (2)"]
         * tries "Menu" (taken), "Menu (2)" (taken), then returns "Menu (3)". The loop ends because
         * the existing list is finite.
         */
        @JvmStatic
        fun uniqueName(preferred: String, existingNames: List<String>): String {
            val normalized = existingNames.map(String::lowercase)
            if (preferred.lowercase() !in normalized) return preferred
            var index = 2
            while (true) {
                val candidate = "$preferred ($index)"
                if (candidate.lowercase() !in normalized) return candidate
                index++
            }
        }
    }

    private val prefs = activity.getSharedPreferences("signage_layouts", Context.MODE_PRIVATE)
    private val json = com.google.gson.Gson()
    private val layoutsKey = "layouts_json"
    private val activeLayoutKey = "active_layout_id"
    // Set while the stored list fails to parse, so that an edit fails instead of writing over it.
    private var storedUnreadable = false

    @Synchronized
    fun getLayouts(): List<LayoutTemplate> {
        // Cleared on every read, so the flag reflects only the latest parse; each edit reads
        // through here before calling persistLayouts and relies on that.
        storedUnreadable = false
        val raw = prefs.getString(layoutsKey, null) ?: return emptyList()
        return try {
            val type = object : com.google.gson.reflect.TypeToken<List<LayoutTemplate>>() {}.type
            // Gson can return null for empty JSON, which is treated as no layouts.
            val list: List<LayoutTemplate> = json.fromJson(raw, type) ?: emptyList()
            list.map { withDefaults(it) }
        } catch (_: Exception) {
            // Callers see an empty list, but any later edit now fails in persistLayouts.
            storedUnreadable = true
            emptyList()
        }
    }

    @Synchronized
    fun getLayout(id: String): LayoutTemplate? {
        return getLayouts().firstOrNull { it.id == id }
    }

    @Synchronized
    fun getActiveLayout(): LayoutTemplate? {
        // Returns null both when no active id is stored and when the stored id matches no layout.
        val activeId = prefs.getString(activeLayoutKey, null) ?: return null
        return getLayout(activeId)
    }

    @Synchronized
    fun saveLayouts(activeId: String?, list: List<LayoutTemplate>) {
        // The whole list is replaced, so stored data that can't be read goes too.
        storedUnreadable = false
        persistLayouts(list)
        // The active id is written only when it names a layout in the new list; otherwise the
        // previously stored active id stays, even if that layout is gone.
        if (activeId != null && list.isNotEmpty()) {
            if (list.any { it.id == activeId }) {
                prefs.edit().putString(activeLayoutKey, activeId).apply()
            }
        }
    }

    @Synchronized
    fun setActiveLayout(id: String): Boolean {
        if (getLayout(id) == null) return false
        prefs.edit().putString(activeLayoutKey, id).apply()
        return true
    }

    @Synchronized
    fun createLayout(name: String): LayoutTemplate {
        // A blank or whitespace-only name becomes "Untitled Layout", which then gets a suffix if
        // taken.
        val requested = name.trim().ifEmpty { "Untitled Layout" }
        val current = getLayouts()
        val unique = uniqueName(requested, current.map(LayoutTemplate::name))
        val layout = LayoutTemplate(name = unique)
        // If the stored list could not be parsed, current is empty and this call throws
        // IllegalStateException instead of saving a one-item list.
        persistLayouts(current + layout)
        // The first layout created into an empty list also becomes the active one.
        if (current.isEmpty()) {
            prefs.edit().putString(activeLayoutKey, layout.id).apply()
        }
        return layout
    }

    @Synchronized
    fun renameLayout(id: String, newName: String): Boolean {
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return false
        val updated = getLayouts().toMutableList()
        val index = updated.indexOfFirst { it.id == id }
        if (index == -1) return false
        
        // The layout's own name is left out, so renaming "Menu" to "menu" keeps "menu" instead of
        // producing "menu (2)".
        val others = updated.filterIndexed { i, _ -> i != index }.map { it.name }
        updated[index] = updated[index].copy(
            name = uniqueName(trimmed, others),
            updatedAt = System.currentTimeMillis()
        )
        persistLayouts(updated)
        return true
    }

    @Synchronized
    fun deleteLayout(id: String): Boolean {
        val layouts = getLayouts()
        val remaining = layouts.filterNot { it.id == id }
        // Same size means no layout had this id, so nothing is written.
        if (remaining.size == layouts.size) return false
        persistLayouts(remaining)

        // Deleting the active layout moves the active id to the first remaining layout, or removes
        // it when none remain; both changes go through one editor.
        if (prefs.getString(activeLayoutKey, null) == id) {
            val editor = prefs.edit().remove(activeLayoutKey)
            remaining.firstOrNull()?.let { editor.putString(activeLayoutKey, it.id) }
            editor.apply()
        }
        return true
    }

    @Synchronized
    fun updateZones(id: String, zones: List<LayoutZone>): Boolean {
        val updated = getLayouts().toMutableList()
        val index = updated.indexOfFirst { it.id == id }
        if (index == -1) return false
        // Replaces the zone list wholesale and stamps updatedAt; updateOverlays and
        // updateBackgroundSound follow the same find, copy and persist steps.
        updated[index] = updated[index].copy(zones = zones.toMutableList(), updatedAt = System.currentTimeMillis())
        persistLayouts(updated)
        return true
    }

    @Synchronized
    fun updateOverlays(id: String, overlays: List<OverlayConfig>): Boolean {
        val updated = getLayouts().toMutableList()
        val index = updated.indexOfFirst { it.id == id }
        if (index == -1) return false
        updated[index] = updated[index].copy(overlays = overlays.toMutableList(), updatedAt = System.currentTimeMillis())
        persistLayouts(updated)
        return true
    }

    @Synchronized
    fun updateBackgroundSound(id: String, bgSound: BackgroundSoundConfig): Boolean {
        val updated = getLayouts().toMutableList()
        val index = updated.indexOfFirst { it.id == id }
        if (index == -1) return false
        updated[index] = updated[index].copy(backgroundSound = bgSound, updatedAt = System.currentTimeMillis())
        persistLayouts(updated)
        return true
    }

    /**
     * Has no lock of its own and relies on its synchronized callers. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    fun persistLayouts(layouts: List<LayoutTemplate>) {
        check(!storedUnreadable) { "The stored layouts can't be read; they are kept, not overwritten" }
        prefs.edit().putString(layoutsKey, json.toJson(layouts)).apply()
    }
}
