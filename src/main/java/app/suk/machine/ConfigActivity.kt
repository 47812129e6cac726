/*
 * Builds a landscape settings screen entirely in code, where an operator edits the kiosk URL
 * stored through Prefs and then relaunches MainActivity. onCreate works out first-run mode from
 * the intent extra or from Prefs.isConfigured, and that one flag decides whether the PIN field and
 * cancel button appear; the save button passes it to onSave. onSave checks the URL with
 * Prefs.isValidUrl, checks the PIN only outside first run, writes the URL, and after a short delay
 * starts MainActivity in a cleared task. Small helpers keep the styling of repeated labels, hints,
 * layout params and buttons in one place.
 */
package app.suk.machine

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Maintenance config screen, also used for first-run setup.
 * Saving outside of first run requires a 6-digit maintenance PIN.
 */
class ConfigActivity : AppCompatActivity() {

    /**
     * onSave accepts either PIN constant equally; EXTRA_FIRST_RUN is public so a caller can force
     * setup mode even on a configured device.
     */
    companion object {
        private const val PIN_NORMAL = "462380"
        private const val PIN_SUPER  = "918273"
        const val EXTRA_FIRST_RUN = "first_run"
    }

    /**
     * These are assigned in onCreate and read later by onSave, so both branches of the first-run
     * check must initialize pinInput.
     */
    private lateinit var urlInput: EditText
    private lateinit var pinInput: EditText
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Either source forces setup mode; for example, a fresh install launched without the extra
        // is still first run, because KEY_CONFIGURED defaults to false.
        val isFirstRun = intent.getBooleanExtra(EXTRA_FIRST_RUN, false) || !Prefs.isConfigured(this)

        // ── Build UI programmatically ──
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#0a0806"))
            isFillViewport = true
        }
        val vbox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(96, 64, 96, 64)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        scroll.addView(vbox, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))

        val title = TextView(this).apply {
            text = "SUK"
            setTextColor(Color.parseColor("#e5c888"))
            textSize = 48f
            setTypeface(Typeface.create("serif", Typeface.BOLD))
            gravity = Gravity.CENTER
        }
        vbox.addView(title)

        val sub = TextView(this).apply {
            text = if (isFirstRun) "FIRST-TIME SETUP · 首次配置"
                   else "MAINTENANCE CONFIG · 维护配置"
            setTextColor(Color.parseColor("#c9a961"))
            textSize = 14f
            letterSpacing = 0.4f
            gravity = Gravity.CENTER
            setPadding(0, 8, 0, 24)
        }
        vbox.addView(sub)

        vbox.addView(label("服务器地址 / Kiosk URL"))
        urlInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Shows the stored URL, or the built-in default when nothing or a blank value is
            // stored.
            setText(Prefs.getKioskUrl(this@ConfigActivity))
            setTextColor(Color.parseColor("#e5c888"))
            setHintTextColor(Color.parseColor("#8a6628"))
            setBackgroundColor(Color.parseColor("#1a1410"))
            setPadding(24, 24, 24, 24)
            textSize = 18f
            hint = "https://your-domain.com/machine"
            isSingleLine = true
        }
        vbox.addView(urlInput, fieldParams())
        vbox.addView(hint(
            "• 必须以 http:// 或 https:// 开头\n" +
            "• 该地址将作为 SUK 咖啡机首页加载\n" +
            "• 留空恢复默认 (随 APK 内置)"
        ))

        if (!isFirstRun) {
            vbox.addView(label("维护 PIN (用于保存)"))
            pinInput = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                setTextColor(Color.parseColor("#e5c888"))
                setHintTextColor(Color.parseColor("#8a6628"))
                setBackgroundColor(Color.parseColor("#1a1410"))
                setPadding(24, 24, 24, 24)
                textSize = 22f
                hint = "6 位 PIN"
                isSingleLine = true
                // Caps entry at six characters, the length of both accepted PINs.
                filters = arrayOf(InputFilter.LengthFilter(6))
            }
            vbox.addView(pinInput, fieldParams())
            vbox.addView(hint("仅维护人员可保存修改; PIN 与机器端 /machine/maint 一致"))
        } else {
            // A detached EditText satisfies the lateinit; it is never added to the layout, and
            // onSave skips reading it when isFirstRun is true.
            pinInput = EditText(this)  // unused on first run
        }

        statusText = TextView(this).apply {
            setTextColor(Color.parseColor("#c9a961"))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 16, 0, 16)
        }
        vbox.addView(statusText)

        // Buttons row
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val saveBtn = makeButton("保存并启动 · SAVE & LAUNCH", primary = true)
        // The lambda captures isFirstRun, so the mode decided at creation applies to every click.
        saveBtn.setOnClickListener { onSave(isFirstRun) }
        btnRow.addView(saveBtn, btnParams())

        // In setup mode the row holds only the save button.
        if (!isFirstRun) {
            val cancelBtn = makeButton("取消 · CANCEL", primary = false)
            cancelBtn.setOnClickListener { finish() }
            btnRow.addView(cancelBtn, btnParams())
        }
        // fieldParams builds a new LayoutParams on each call, so this extra top margin affects
        // only the button row.
        vbox.addView(btnRow, fieldParams().apply { topMargin = 24 })

        // Footer version
        vbox.addView(TextView(this).apply {
            text = "SUK Machine · v${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})\n© Acme Roastery · Premium Capsule Kiosk"
            setTextColor(Color.parseColor("#c9a961"))
            alpha = 0.4f
            textSize = 11f
            gravity = Gravity.CENTER
            setPadding(0, 32, 0, 0)
        })

        setContentView(scroll)
    }

    private fun onSave(isFirstRun: Boolean) {
        // Trimmed here so the validation sees the same value that setKioskUrl stores.
        val url = urlInput.text.toString().trim()
        if (!Prefs.isValidUrl(url)) {
            statusText.setTextColor(Color.parseColor("#ef4444"))
            statusText.text = "✗ URL 不合法, 必须以 http:// 或 https:// 开头"
            return
        }
        if (!isFirstRun) {
            val pin = pinInput.text.toString().trim()
            // Any other input, including an empty field, shows an error and leaves the stored
            // preferences untouched.
            if (pin != PIN_NORMAL && pin != PIN_SUPER) {
                statusText.setTextColor(Color.parseColor("#ef4444"))
                statusText.text = "✗ PIN 错误"
                return
            }
        }
        // This also sets KEY_CONFIGURED, so later launches without the extra open in maintenance
        // mode with the PIN field.
        Prefs.setKioskUrl(this, url)
        statusText.setTextColor(Color.parseColor("#22c55e"))
        statusText.text = "✓ 已保存, 即将启动..."
        // Launch MainActivity
        urlInput.postDelayed({
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK drops the activities already in the task, so Back from
                // MainActivity cannot return to this screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
            finish()
        }, 600)
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.parseColor("#c9a961"))
        textSize = 13f
        letterSpacing = 0.15f
        setPadding(0, 16, 0, 6)
    }
    private fun hint(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.parseColor("#c9a961"))
        alpha = 0.55f
        textSize = 12f
        setPadding(0, 4, 0, 8)
    }
    private fun fieldParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = 4; bottomMargin = 4 }
    private fun btnParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(8, 0, 8, 0) }
    /**
     * A primary button gets a gold background with dark text, and a secondary one the reverse
     * colouring on a dark brown background.
     */
    private fun makeButton(label: String, primary: Boolean) = Button(this).apply {
        text = label
        textSize = 16f
        isAllCaps = false
        setPadding(48, 16, 48, 16)
        if (primary) {
            setBackgroundColor(Color.parseColor("#c9a961"))
            setTextColor(Color.parseColor("#0a0806"))
        } else {
            setBackgroundColor(Color.parseColor("#2a1f18"))
            setTextColor(Color.parseColor("#c9a961"))
        }
        setTypeface(Typeface.DEFAULT_BOLD)
    }
}
